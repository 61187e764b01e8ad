package com.dranovan.android.gamecenter.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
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
import com.dranovan.android.gamecenter.account.KSLAccount;
import com.dranovan.android.gamecenter.analytics.Beacon;
import com.dranovan.android.gamecenter.util.VolleyManager;
import com.dranovan.android.gamecenter.volley.KSLApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for acquiring user credentials used to authenticate against the KSL
 * server.
 * <p>
 * The credentials captured by this activity are added to the system's
 * {@link AccountManager}. The entered email address is used as the account name
 * value. The persistent authentication token is set as the account password
 * value.
 * 
 */
public class AccountLoginActivity extends AccountAuthenticatorActivity implements View.OnClickListener {
	
	/**
	 * Extra key for confirming credentials.
	 */
	public static final String EXTRA_CONFIRM_CREDENTIALS = "confirmCredentials";
	
	private static final String TAG = "AccountLoginActivity";
	private static final String SCREEN_NAME = "Account / Login";
	
	/**
	 * References to system services used by this activity.
	 */
	RequestQueue requestQueue;
	AccountManager mAccountManager;
	AccountAuthenticatorResponse authResponse;
	
	/**
	 * Text field for user entry of an email address. The contents of this field
	 * must contain a properly formatted email address or the form is considered
	 * invalid.
	 */
	EditText emailText;
	
	/**
	 * Text field for user entry of a password string.
	 */
	EditText passwordText;
	
	/**
	 * Button used to submit the form.
	 */
	Button loginButton;
	
	/**
	 * Textview for displaying status messages initiated by network requests.
	 */
	TextView statusText;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get the Volley request queue to use later on
		requestQueue = VolleyManager.getRequestQueue(this);
		
		// Inflate the UI form
		this.setContentView(R.layout.account_login_activity);

		// Get a reference to the Android Account Manager
		mAccountManager = AccountManager.get(this);
		
		// Get the authentication response info from the previous activity
		Intent i = this.getIntent();
		// This is null when the intent carries no authenticator response.
		authResponse = i.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		
		// Get references to the input fields
		emailText = (EditText) this.findViewById(R.id.email);
		passwordText = (EditText) this.findViewById(R.id.password);
		loginButton = (Button) this.findViewById(R.id.loginButton);
		statusText = (TextView) this.findViewById(R.id.statusMessage);
		
		// Add a listener for form validation
		emailText.addTextChangedListener(emailWatcher);
		
		// Set the login button listener (this class)
		loginButton.setOnClickListener(this);
		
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
	 * As on the forgot-password form, this only marks the field. The login button is never
	 * disabled by it.
	 */
	private TextWatcher emailWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			boolean valid = false;
			
			// Verify the field contains a properly formatted email address
			valid = s.toString().matches("\\S+@\\S+\\.\\S+");

			// Provide inline feedback
			emailText.setError(valid ? null : getString(R.string.accountLoginActivityStatusBadEmail));
		}

		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * The button stays disabled until a reply arrives. Failure paths re-enable it, and success
	 * finishes the activity.
	 */
	@Override
	public void onClick(View v) {
		// Disable the login button until the request is complete
		loginButton.setEnabled(false);
		
		// Package the data for the request
		Bundle data = new Bundle();
		// Login uses plain keys, unlike the "data[...]" keys used by the register and
		// forgot-password requests.
		data.putString("email", emailText.getText().toString());
		data.putString("password", passwordText.getText().toString());
		
		// Log in!
		KSLApiRequest request =	new KSLApiRequest("/members/members/member/login",
				data,
				new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						try {
							int r = response.getInt("status");
							if (r == 1) { // A status of 1 means success
								// Every field is read before onSuccessfulLogin, so a missing key
								// throws here before any account is added. The user then sees the
								// server error instead.
								JSONObject responseObj = response.getJSONObject("response");
								// Get the authentication token and email address
								Bundle userData = new Bundle();
								// The account name is the email the server returns, not the text
								// typed into the field.
								String email = responseObj.getString("email");
								String authToken = responseObj.getString("persistent");
								// Add other member properties to be saved with the account
								userData.putString("id", responseObj.getString("id"));
								userData.putString("persistent", authToken);
								userData.putString("email", email);
								userData.putString("first", responseObj.getString("first"));
								userData.putString("last", responseObj.getString("last"));
								// This "status" is a member property inside "response", separate
								// from the top-level request status checked above.
								userData.putString("status", responseObj.getString("status"));
								statusText.setTextColor(0xFF00AA00);
								statusText.setText(R.string.accountLoginActivityStatusSuccess);
								onSuccessfulLogin(email, authToken, userData);
							}
							else {
								// Any status other than 1 is reported as bad credentials. The
								// server's message is not read on this path.
								statusText.setTextColor(0xFFAA0000);
								statusText.setText(R.string.accountLoginActivityStatusBadCredentials);
								loginButton.setEnabled(true);
							}
							
						} catch (JSONException e) {
							Log.e(TAG, "couldn't get response data: " + e);
							statusText.setTextColor(0xFFAA0000);
							statusText.setText(R.string.accountLoginActivityStatusServerError);
							loginButton.setEnabled(true);
						}
					}
				},
				new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						statusText.setTextColor(0xFFAA0000);
						statusText.setText(R.string.accountLoginActivityStatusServerError);
						loginButton.setEnabled(true);
					}
				}
		);
		
		// Update UI while waiting for response
		statusText.setTextColor(0xFF000000);
		// The pending message is set before the request is queued, so the response callbacks
		// always overwrite it.
		statusText.setText(R.string.accountLoginActivityStatusAuthenticating);
		statusText.setVisibility(View.VISIBLE);
		
		// Add the request to the queue
		requestQueue.add(request);
	}
	
	/**
	 * Builds and configures a new KSL Game Center account, then sets the account as the active
	 * account.
	 * <p>
	 * After the account is created this activity is finished.
	 *
	 * @param email  the email address that uniquely identifies this account
	 * @param authToken  the authentication token we will be storing on the device
	 * @param userData  member properties saved with the account
	 */
	protected void onSuccessfulLogin(String email, String authToken, Bundle userData) {
		// Add the new account to the system account manager
		Account account = new Account(email, "com.dranovan.android.gamecenter");
		// addAccountExplicitly returns false without adding anything when the account already
		// exists. The new token and member properties are then stored on that account.
		if (!mAccountManager.addAccountExplicitly(account, authToken, userData)) {
			mAccountManager.setPassword(account, authToken);
			for (String key : userData.keySet())
				mAccountManager.setUserData(account, key, userData.getString(key));
		}
		
		// Set the new account as active
		KSLAccount.setActiveAccount(this, email);
		
		// Indicate to the account authenticator that the login was successful
		final Intent intent = new Intent();
	    intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
	    // This must be the same type string used for the Account above.
	    intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.dranovan.android.gamecenter");
	    // AccountAuthenticatorActivity's finish() passes this bundle to the authenticator
	    // response. Setting it before finish() is what makes the caller see success rather than a
	    // cancellation.
	    this.setAccountAuthenticatorResult(intent.getExtras());
	    this.setResult(RESULT_OK, intent);
	    this.finish();
	}
}
