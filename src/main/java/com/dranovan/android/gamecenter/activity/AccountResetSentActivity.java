package com.dranovan.android.gamecenter.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.analytics.Beacon;

/**
 * Activity displayed after a reset email has been sent.
 * <p>
 * This activity essentially just displays status text and an "OK" button.
 *
 */
public class AccountResetSentActivity extends BaseActivity {
	
	private static final String SCREEN_NAME = "Account / Send reset email";
	private static final String TAG = "AccountResetSentActivity";
	
	/**
	 * Button used to dismiss the form.
	 */
	Button okButton;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Inflate the UI form
		this.setContentView(R.layout.account_reset_sent_activity);
		
		// Get a reference to the button
		okButton = (Button) this.findViewById(R.id.okButton);
		// Only this button sets RESULT_OK. Pressing Back finishes with the default
		// RESULT_CANCELED, so a caller started for result can tell the two apart.
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finish with RESULT_OK
				setResult(RESULT_OK);
				finish();
			}
		});
		
		// Track as a screen view
		Beacon.trackScreen(this.getApplication(), SCREEN_NAME);
	}
}
