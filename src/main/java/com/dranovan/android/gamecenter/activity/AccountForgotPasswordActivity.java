package com.dranovan.android.gamecenter.activity;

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
 * Activity for user entry of email address.
 * 
 * <p>
 * Displays a UI form with an email entry field and submit button. On form
 * submission the data is passed to the forgotPassword member API. When the
 * server responds a message is displayed indicating success or failure as
 * well as the reason for failure.
 * 
 */
public class AccountForgotPasswordActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The status colours below are ARGB ints: 0xFF00AA00 is opaque green for success and
	 * 0xFFAA0000 is opaque red for failure.
	 */
	private static final String SCREEN_NAME = "Account / Forgot password";
	private static final String TAG = "AccountForgotPasswordAc";
	
	/**
	 * Reference to the {@link RequestQueue}. This queue is used to manage
	 * outbound network requests to the server.
	 */
	RequestQueue requestQueue;
	
	/**
	 * Text field for user entry of an email address. The contents of this field
	 * must contain a properly formatted email address or the form is considered
	 * invalid.
	 */
	EditText emailText;
	
	/**
	 * Textview for displaying status messages initiated by network requests.
	 */
	TextView statusText;
	
	/**
	 * Button used to submit the form.
	 */
	Button okButton;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get the Volley request queue to use later on
		requestQueue = VolleyManager.getRequestQueue(this);
		
		// Inflate the UI form
		this.setContentView(R.layout.account_forgot_password_activity);
		
		// Get references to the input fields
		emailText = (EditText) this.findViewById(R.id.email);
		statusText = (TextView) this.findViewById(R.id.statusMessage);
		okButton = (Button) this.findViewById(R.id.okButton);
		
		// Add listener for changes to the text of the email field
		emailText.addTextChangedListener(emailWatcher);
		
		// Set the OK button listener (this class)
		okButton.setOnClickListener(this);
		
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
	 * This watcher only sets the inline error. It never disables the OK button, so a malformed
	 * address can still be submitted and the server's reply decides.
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
			emailText.setError(valid ? null : getString(R.string.accountForgotPasswordActivityStatusBadEmail));
		}

		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * The button is disabled first so a double tap cannot queue two reset requests. Every failure
	 * path below re-enables it, and success finishes the activity instead.
	 */
	public void onClick(View v) {
		// Disable button unless the request fails
		okButton.setEnabled(false);
		
		// Package the data for the request
		Bundle data = new Bundle();
		// This endpoint takes the bracketed "data[email]" key, while login sends a plain "email"
		// key, so keys must follow each endpoint.
		data.putString("data[email]", emailText.getText().toString());
		
		// Set up the request
		KSLApiRequest request =	new KSLApiRequest("/members/members/member/forgotPassword",
				data,
				new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						try {
							int r = response.getInt("status");
							if (r == 1) { // A status of 1 means success
								statusText.setTextColor(0xFF00AA00);
								statusText.setText(R.string.accountForgotPasswordActivityStatusSuccess);
								onSuccess();
							}
							else {
								// A non-1 status must carry response.message.m_0. If any of these
								// levels is missing, the JSONException path shows the generic
								// server error instead.
								JSONObject responseObj = response.getJSONObject("response");
								JSONObject messageObj = responseObj.getJSONObject("message");
								String errorString = messageObj.getString("m_0");
								statusText.setTextColor(0xFFAA0000);
								statusText.setText(errorString);
								okButton.setEnabled(true);
							}
							
						} catch (JSONException e) {
							Log.e(TAG, "couldn't get response data: " + e);
							statusText.setTextColor(0xFFAA0000);
							statusText.setText(R.string.accountForgotPasswordActivityStatusServerError);
							okButton.setEnabled(true);
						}
					}
				},
				new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						statusText.setTextColor(0xFFAA0000);
						statusText.setText(R.string.accountForgotPasswordActivityStatusServerError);
						okButton.setEnabled(true);
					}
				}
		);
		
		// Add the request to the queue
		requestQueue.add(request);
	}
	
	/**
	 * setResult must run before finish() for the caller to receive RESULT_OK.
	 */
	private void onSuccess() {
		this.setResult(RESULT_OK);
		finish();
	}
}
