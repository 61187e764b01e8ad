package com.dranovan.android.gamecenter.activity;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.analytics.Beacon;

/**
 * First account screen: sign in, create an account or reset a password. A successful sign-in or
 * registration finishes this screen with RESULT_OK, and reaches the authenticator response when
 * the system's add-account started it.
 */
public class AccountSetupActivity extends AccountAuthenticatorActivity implements View.OnClickListener {

	private static final String SCREEN_NAME = "Account / Setup";

	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_REGISTER = 2;
	private static final int REQUEST_FORGOT_PASSWORD = 3;
	private static final int REQUEST_NEED_VALIDATION = 4;
	private static final int REQUEST_RESET_SENT = 5;

	/**
	 * The registration result, handed on once the need-validation screen is dismissed.
	 */
	Intent registration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_setup_activity);

		findViewById(R.id.signInButton).setOnClickListener(this);
		findViewById(R.id.createAccountButton).setOnClickListener(this);
		findViewById(R.id.forgotPasswordButton).setOnClickListener(this);

		Beacon.trackScreen(getApplication(), SCREEN_NAME);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.signInButton) {
			startActivityForResult(new Intent(this, AccountLoginActivity.class), REQUEST_LOGIN);
		} else if (id == R.id.createAccountButton) {
			startActivityForResult(new Intent(this, AccountRegisterActivity.class), REQUEST_REGISTER);
		} else if (id == R.id.forgotPasswordButton) {
			startActivityForResult(new Intent(this, AccountForgotPasswordActivity.class), REQUEST_FORGOT_PASSWORD);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_NEED_VALIDATION) {
			finishWithAccount(registration);
		} else if (resultCode != RESULT_OK) {
			// A cancelled screen or a dismissed reset notice leaves this screen in place.
			return;
		} else if (requestCode == REQUEST_LOGIN) {
			finishWithAccount(data);
		} else if (requestCode == REQUEST_REGISTER) {
			registration = data;
			startActivityForResult(new Intent(this, AccountNeedValidationActivity.class), REQUEST_NEED_VALIDATION);
		} else if (requestCode == REQUEST_FORGOT_PASSWORD) {
			startActivityForResult(new Intent(this, AccountResetSentActivity.class), REQUEST_RESET_SENT);
		}
	}

	private void finishWithAccount(Intent data) {
		setAccountAuthenticatorResult(data.getExtras());
		setResult(RESULT_OK, data);
		finish();
	}
}
