package com.dranovan.android.gamecenter.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.analytics.Beacon;

/**
 * Activity telling the user that the KSL Game Center account needs validation.
 * <p>
 * The activity finishes with RESULT_OK when the button is pressed.
 *
 */
public class AccountNeedValidationActivity extends BaseActivity {

	private static final String SCREEN_NAME = "Account / Need validation";
	private static final String TAG = "AccountNeedValidationActivity";
	
	/**
	 * Button used to dismiss the screen.
	 */
	Button okButton;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Inflate the UI form
		this.setContentView(R.layout.account_need_validation_activity);
		
		// Get a reference to the button
		okButton = (Button) this.findViewById(R.id.okButton);
		// Only this button sets RESULT_OK. Leaving with Back finishes with the default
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
