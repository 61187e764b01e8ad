/*
 * A bound service that creates the account authenticator once in onCreate and hands that one
 * authenticator's binder to every bind.
 */
package com.dranovan.android.gamecenter.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Registers KSLAccountAuthenticator with the system's account manager.
 */
public class KSLAccountAuthenticatorService extends Service {

	private KSLAccountAuthenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		authenticator = new KSLAccountAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}
}
