/*
 * Binds the authenticator service as the account manager does: it resolves the authenticator
 * intent in this package and wraps the returned binder in IAccountAuthenticator. It checks that
 * addAccount answers with an intent for the setup screen that carries the response. It also checks
 * that getAuthToken answers with the stored password as the token for an account that has one, and
 * with an intent for the sign-in screen for an account that has none.
 */
package com.dranovan.android.gamecenter.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.dranovan.android.gamecenter.activity.AccountActivitiesTest;
import com.dranovan.android.gamecenter.activity.AccountLoginActivity;
import com.dranovan.android.gamecenter.activity.AccountSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KSLAccountAuthenticatorServiceTest {

    @Test
    public void addAccountHandsBackSetupAndGetAuthTokenTheStoredTokenOrSignIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        assertEquals(KSLAccountAuthenticatorService.class.getName(),
                app.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER); // as the system holds
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(KSLAccountAuthenticatorService.class, bind).create().get().onBind(bind));
        AccountActivitiesTest.SystemResponse system = new AccountActivitiesTest.SystemResponse();

        // SystemResponse keeps only the last answer, so each answer is read before the next call.
        authenticator.addAccount(system, KSLAccount.ACCOUNT_TYPE, null, null, new Bundle());
        Intent setup = system.answer.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AccountSetupActivity.class.getName(), setup.getComponent().getClassName());
        // The response extra lets the setup screen answer the system when it finishes.
        assertNotNull(setup.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));

        Account signedIn = new Account("a@example.com", KSLAccount.ACCOUNT_TYPE);
        Account noToken = new Account("b@example.com", KSLAccount.ACCOUNT_TYPE);
        // An account's password serves as its stored token, as the following getAuthToken check
        // shows.
        AccountManager.get(app).addAccountExplicitly(signedIn, "token-a", null);
        AccountManager.get(app).addAccountExplicitly(noToken, null, null);
        authenticator.getAuthToken(system, signedIn, "persistent", new Bundle());
        assertEquals("token-a", system.answer.getString(AccountManager.KEY_AUTHTOKEN));
        authenticator.getAuthToken(system, noToken, "persistent", new Bundle());
        Intent signIn = system.answer.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AccountLoginActivity.class.getName(), signIn.getComponent().getClassName());
    }
}
