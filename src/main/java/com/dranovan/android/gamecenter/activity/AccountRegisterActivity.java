package com.dranovan.android.gamecenter.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.analytics.Beacon;
import com.dranovan.android.gamecenter.util.VolleyManager;
import com.dranovan.android.gamecenter.volley.KSLApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for creating a new KSL Game Center account. Once this form is
 * completed an account is created on the device's {@link AccountManager}.
 * 
 */
public class AccountRegisterActivity extends AccountAuthenticatorActivity implements View.OnClickListener {
	
	private static final String TAG = "AccountRegisterActivity";
	private static final String SCREEN_NAME = "Account / Create account";
	
	/**
	 * Constant values used for error checking in the register form. Each bit of
	 * a 4-byte integer maps to an error condition. The {@link #errorFlags}
	 * field uses bitwise operations to keep track of different errors in the
	 * current form inputs. Every error field must be cleared to a value of zero
	 * in order to enable the "create account" button.
	 */
	private static final int ERROR_UNKNOWN = 0x1;
	/**
	 * Each error owns a distinct bit so several can be held at once. For example, a blank first
	 * name plus a bad email gives 0x04 | 0x10 = 0x14.
	 */
	private static final int ERROR_PASSWORD_MISMATCH = 0x2;
	private static final int ERROR_BLANK_FIRST = 0x4;
	private static final int ERROR_BLANK_LAST = 0x8;
	private static final int ERROR_BAD_EMAIL = 0x10;
	private static final int ERROR_BAD_PASSWORD = 0x20;
	private static final int ERROR_BAD_PASSWORD_LENGTH = 0x40;
	
	
	/**
	 * References to system services used by this activity.
	 */
	RequestQueue requestQueue;
	AccountManager mAccountManager;
	AccountAuthenticatorResponse authResponse;
	
	// Submitted credentials
	String mEmail;
	String mPassword;
	
	/**
	 * Composite and modifiable representation of the current error conditions
	 * of the form. Each individual error state is assigned to a unique bit of a
	 * 4-byte integer.
	 */
	int errorFlags = 0;
	
	/**
	 * True while a registration request waits for its reply, which keeps the button disabled.
	 */
	boolean registering = false;
	
	Drawable okDrawable;
	
	Drawable alertDrawable;
	
	/**
	 * Text field for user entry of an email address. The contents of this field
	 * must contain a properly formatted email address or the form is considered
	 * invalid.
	 */
	TextView emailText;
	
	/**
	 * Text field for user entry of a password string. The contents of this field
	 * must be at least 6 characters long after surrounding whitespace is removed.
	 */
	TextView passwordText;
	
	/**
	 * Text field for user entry of a password string. Used to double check the
	 * user has typed their password correctly. The contents of this field must
	 * match {@link #passwordText}.
	 */
	TextView passwordRepeatText;
	
	/**
	 * Text field for user entry of a first name string. The contents of this
	 * field must not be blank (e.g. it's length is greater than zero after
	 * whitespace has been removed) or the form is considered invalid.
	 */
	TextView firstText;
	
	/**
	 * Text field for user entry of a last name string. The contents of this
	 * field must not be blank (e.g. it's length is greater than zero after
	 * whitespace has been removed) or the form is considered invalid.
	 */
	TextView lastText;
	
	/**
	 * Button used to submit the form.
	 */
	Button registerButton;
	
	/**
	 * Textview for displaying status messages initiated by network requests and
	 * form validation.
	 */
	TextView statusText;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get the Volley request queue to use later on
		requestQueue = VolleyManager.getRequestQueue(this);
		
		// Inflate the UI form
		this.setContentView(R.layout.account_register_activity);

		// Get a reference to the Android Account Manager
		mAccountManager = AccountManager.get(this);
		
		// Get the authentication response info from the previous activity
		Intent i = this.getIntent();
		// This is null when the intent carries no authenticator response.
		authResponse = i.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		
		// Get references to the input fields
		emailText = (EditText) this.findViewById(R.id.email);
		passwordText = (EditText) this.findViewById(R.id.password);
		passwordRepeatText = (EditText) this.findViewById(R.id.passwordRepeat);
		firstText = (EditText) this.findViewById(R.id.first);
		lastText = (EditText) this.findViewById(R.id.last);
		registerButton = (Button) this.findViewById(R.id.registerButton);
		statusText = (TextView) this.findViewById(R.id.statusMessage);
		
		// Add listeners for form validation and to enable the register button
		emailText.addTextChangedListener(emailWatcher);
		// Both password fields share one watcher because it reads both fields rather than the
		// changed text s. Editing either field re-checks length and match.
		passwordText.addTextChangedListener(passwordWatcher);
		passwordRepeatText.addTextChangedListener(passwordWatcher);
		firstText.addTextChangedListener(firstWatcher);
		lastText.addTextChangedListener(lastWatcher);	
		
		// Set the register button listener (this class)
		registerButton.setOnClickListener(this);
		
		// Track as a screen view
		Beacon.trackScreen(this.getApplication(), SCREEN_NAME);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Unlike the login form, validity here feeds errorFlags, and errorFlags gates the register
	 * button through setFlag.
	 */
	private TextWatcher emailWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Verify the field contains a properly formatted email address
			boolean valid = s.toString().matches("\\S+@\\S+\\.\\S+");
			setFlag(ERROR_BAD_EMAIL, !valid);
			emailText.setError(valid ? null : getString(R.string.accountRegisterActivityStatusBadEmail));
		}
		public void afterTextChanged(Editable s) {}
	};
	
	private TextWatcher firstWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Whitespace-only input such as "   " trims to "" and counts as blank.
			boolean valid = s.toString().trim().compareTo("") != 0;
			setFlag(ERROR_BLANK_FIRST, !valid);
			firstText.setError(valid ? null : getString(R.string.accountRegisterActivityStatusBlankFirst));
		}
		public void afterTextChanged(Editable s) {}
	};
	
	private TextWatcher lastWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			boolean valid = s.toString().trim().compareTo("") != 0;
			setFlag(ERROR_BLANK_LAST, !valid);
			lastText.setError(valid ? null : getString(R.string.accountRegisterActivityStatusBlankLast));
		}
		public void afterTextChanged(Editable s) {}
	};
	
	private TextWatcher passwordWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The length rule uses the trimmed text, so "  abc  " counts as 3 characters and
			// fails. onClick still sends the untrimmed text.
			boolean match = false;
			boolean valid = false;
			boolean length = false;
			
			// The match check below compares the raw strings case-sensitively, so "abc123" and
			// "abc123 " mismatch.
			String a = passwordText.getText().toString();
			String b = passwordRepeatText.getText().toString();
			
			// Verify password is at least six characters long
			length = a.trim().length() >= 6;
			
			// Verify password is not blank
			valid = a.trim().compareTo("") != 0;
			
			// Match verification
			match = a.compareTo(b) == 0;
			
			// Update form flags
			setFlag(ERROR_BAD_PASSWORD_LENGTH, !length);
			setFlag(ERROR_BAD_PASSWORD, !valid);
			setFlag(ERROR_PASSWORD_MISMATCH, !match);
			
			// Give feedback on error
			if (!length)
				passwordText.setError(length ? null : getString(R.string.accountRegisterActivityStatusShortPassword));
			else
				passwordText.setError(valid ? null : getString(R.string.accountRegisterActivityStatusBadPassword));
			// The repeat field's error is set on every change, independently of the length and
			// blank errors shown on the first field.
			passwordRepeatText.setError(match ? null : getString(R.string.accountRegisterActivityStatusPasswordMismatch));
		}
		public void afterTextChanged(Editable s) {}
	};
		
	/**
	 * Sets or unsets an error condition in the form referenced by the given bit
	 * flag value. After updating the error bit field the activity enables or
	 * disables the "create account" button depending on the form's validity.
	 * 
	 * @param flag  a single bit integer value that is bitwise or-ed together
	 * 				with the existing {@link #errorFlags} field
	 * @param set  if true, bitwise ors the flag with the errorFlags; if false,
	 * 			   removes the flag bit from the errorFlags field
	 */
	private void setFlag(int flag, boolean set) {
		// Clearing masks out one bit and leaves the rest. For example, 0x14 & ~0x10 = 0x04.
		if (set)
			errorFlags |= flag;
		else
			errorFlags &= ~flag;
		
		// Every flag change hides the status line and re-evaluates the button, so
		// passwordWatcher's three calls run this three times. errorFlags starts at zero before any
		// typing, so the length checks in checkFields are what block fields whose watchers have
		// not fired yet. An empty repeat field with a filled password is caught by the mismatch
		// flag.
		checkFields();
	}
	
	/**
	 * Checks the fields of the current register form, checking for empty fields
	 * and updating the enabled state of the {@link #registerButton} field based
	 * on the contents and validity of the form's contents.
	 */
	private void checkFields() {
		// Hide the error message label when form contents change
		statusText.setVisibility(View.GONE);
		
		// The form must have no error flags set and non-zero string lengths to continue
		if (errorFlags != 0 || registering)
			registerButton.setEnabled(false);
		else if (emailText.getText().length() > 0
				&& passwordText.getText().length() > 0
				&& firstText.getText().length() > 0
				&& lastText.getText().length() > 0)
			registerButton.setEnabled(true);
		else
			registerButton.setEnabled(false);
	}
	
	/**
	 * The button stays disabled until a reply arrives. Every failure path re-enables it, and
	 * success finishes the activity.
	 */
	public void onClick(View v) {
		// Disable the register button until the request is complete
		registering = true;
		registerButton.setEnabled(false);
		
		// The submitted values are captured here, so edits made while the request is pending do
		// not change what was sent.
		mEmail = emailText.getText().toString();
		mPassword = passwordText.getText().toString();
		
		// Package the data for the request
		Bundle data = new Bundle();
		data.putString("data[email]", mEmail);
		data.putString("data[password]", mPassword);
		data.putString("data[first]", firstText.getText().toString());
		data.putString("data[last]", lastText.getText().toString());
		
		// Register a new user!
		KSLApiRequest request =	new KSLApiRequest("/members/members/member/register",
				data,
				new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						try {
							int r = response.getInt("status");
							// "response" is read before the status branch, so it must be present
							// on both success and failure. A reply without it goes to the
							// server-error path.
							JSONObject responseObj = response.getJSONObject("response");
							if (r == 1) {
								// Pick out member properties to save in the account settings
								Bundle userData = new Bundle();
								String email = responseObj.getString("email");
								String authToken = responseObj.getString("persistent");
								userData.putString("id", responseObj.getString("id"));
								userData.putString("persistent", authToken);
								userData.putString("email", email);
								userData.putString("first", responseObj.getString("first"));
								userData.putString("last", responseObj.getString("last"));
								userData.putString("status", responseObj.getString("status"));
								// Finish the account creation process
								statusText.setTextColor(0xFF00AA00);
								statusText.setText(R.string.accountRegisterActivityStatusSuccess);
								statusText.setVisibility(View.VISIBLE);
								onSuccessfulRegistration(email, authToken, userData);
							}
							else {
								// Update and show the first error message
								statusText.setTextColor(0xFFAA0000);
								// Only the first server message, m_0, is shown. Any missing level
								// falls through to the generic server error.
								JSONObject messageObj = responseObj.getJSONObject("message");
								String errorString = messageObj.getString("m_0");
								statusText.setText(errorString);
								statusText.setVisibility(View.VISIBLE);
								registering = false;
								registerButton.setEnabled(true);
							}
							
						} catch (JSONException e) {
							Log.e(TAG, "couldn't get response data: " + e);
							statusText.setTextColor(0xFFAA0000);
							statusText.setText(R.string.accountRegisterActivityStatusServerError);
							statusText.setVisibility(View.VISIBLE);
							registering = false;
							registerButton.setEnabled(true);
						}
					}
				},
				new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						statusText.setTextColor(0xFFAA0000);
						statusText.setText(R.string.accountRegisterActivityStatusServerError);
						statusText.setVisibility(View.VISIBLE);
						registering = false;
						registerButton.setEnabled(true);
					}
				}
		);
		
		// Update UI while waiting for response
		statusText.setTextColor(0xFF000000);
		// The pending message is set before the request is queued, so the response callbacks
		// always overwrite it.
		statusText.setText(R.string.accountRegisterActivityStatusCreatingAccount);
		statusText.setVisibility(View.VISIBLE);
		
		// Add the request to the queue
		requestQueue.add(request);
	}
	
	/**
	 * Builds and configures a new KSL Game Center account.
	 * <p>
	 * After the account is created this activity is finished.
	 *
	 * @param email  the email address that uniquely identifies this account
	 * @param authToken  the authentication token we will be storing on the device
	 * @param userData  member properties saved with the account
	 */
	private void onSuccessfulRegistration(String email, String authToken, Bundle userData) {
		// Add the new account to the system account manager
		Account account = new Account(email, "com.dranovan.android.gamecenter");
		// The boolean result is not checked, so the authenticator result below is sent even if no
		// account was added.
		mAccountManager.addAccountExplicitly(account, authToken, userData);
		
		// Indicate to the account authenticator that the registration was successful
		final Intent intent = new Intent();
	    intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
	    intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.dranovan.android.gamecenter");
	    // AccountAuthenticatorActivity's finish() delivers this bundle to the authenticator
	    // response, so it must be set before finish().
	    this.setAccountAuthenticatorResult(intent.getExtras());
	    this.setResult(RESULT_OK, intent);
	    this.finish();
	}
}
