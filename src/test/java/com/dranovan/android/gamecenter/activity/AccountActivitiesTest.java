/*
 * Drives the account screens in Robolectric against the stub server, which starts before each
 * test, the way a user and the system would. It types into fields, clicks buttons and runs the
 * main looper until replies and status messages arrive. Each finished screen's result is passed
 * back to the screen that started it. The static helpers are public so other tests can reuse the
 * system response, the sign-in flow and this hand-off.
 */
package com.dranovan.android.gamecenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.TestSupport;
import com.dranovan.android.gamecenter.account.KSLAccount;
import com.dranovan.android.gamecenter.account.KSLAccountAuthenticator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Account setup, sign in, create account and forgot password, driven as the system would. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivitiesTest {
    /**
     * The seeded member's address: signing in with it succeeds, a reset for it is sent, and
     * registering it is refused as taken.
     */
    public static final String EMAIL = "pat.fan@example.com";
    /**
     * The register form's fields in the order that fill and the fault test index them: first name,
     * last name, email, password, repeated password.
     */
    private static final int[] FORM = {R.id.first, R.id.last, R.id.email, R.id.password, R.id.passwordRepeat};

    /** The system's end of an authenticator response: keeps the last answer. */
    public static class SystemResponse extends IAccountAuthenticatorResponse.Stub {
        /**
         * Set to null on an error, so a refusal reads as a missing answer.
         */
        public Bundle answer;
        public void onResult(Bundle result) { answer = result; }
        public void onRequestContinued() {}
        public void onError(int code, String message) { answer = null; }
    }

    /** Builds the screen that caller last started for result, which must be of class cls. */
    public static <T extends Activity> T open(Activity caller, Class<T> cls) {
        // Takes the next unread start-for-result from caller, so calls must follow the order in
        // which screens were started.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Building the screen with the started intent keeps its extras, such as the authenticator
        // response.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits until screen finishes, then hands its result to caller. */
    public static void returnResult(Activity caller, Activity screen) throws InterruptedException {
        // A screen finishes only after its server reply arrives, so the looper runs until then.
        TestSupport.waitFor(screen.getLocalClassName() + " to finish", screen::isFinishing);
        // Passing the screen's own intent lets Robolectric find the request code of the matching
        // startActivityForResult call.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static void submitLogin(AccountLoginActivity login, String password) {
        type(login, R.id.email, EMAIL);
        type(login, R.id.password, password);
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Signs in on the setup screen with the seeded member. */
    public static void signIn(AccountSetupActivity setup) throws InterruptedException {
        setup.findViewById(R.id.signInButton).performClick();
        AccountLoginActivity login = open(setup, AccountLoginActivity.class);
        // This is the password the stub server accepts for the seeded member.
        submitLogin(login, "GoUtes2026!");
        returnResult(setup, login);
    }

    private static void waitForStatus(Activity screen, String text) throws InterruptedException {
        TextView status = screen.findViewById(R.id.statusMessage);
        // The whole text is compared, so the status must equal the expected message exactly.
        TestSupport.waitFor(text, () -> text.equals(status.getText().toString()));
    }

    private static void fill(Activity form, String... values) {
        // values must hold one entry per FORM field, in FORM order.
        for (int i = 0; i < FORM.length; i++) type(form, FORM[i], values[i]);
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.startStubServer();
    }

    @Test
    public void setupStartedByAddAccountAnswersCallerAndResponseAfterSignIn() throws Exception {
        SystemResponse system = new SystemResponse();
        // The intent that addAccount returns carries the authenticator response, so a setup screen
        // built from it answers system when it finishes.
        Intent intent = new KSLAccountAuthenticator(RuntimeEnvironment.getApplication())
                .addAccount(new AccountAuthenticatorResponse(system), KSLAccount.ACCOUNT_TYPE, null, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        AccountSetupActivity setup = Robolectric.buildActivity(AccountSetupActivity.class, intent).setup().get();
        signIn(setup);

        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals(EMAIL, shadowOf(setup).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        // Both the caller's result and the system's answer must carry the account name.
        assertEquals(EMAIL, system.answer.getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void signInAfterARefusalStoresTheNewTokenOnAStaleAccountAndMakesItActive() throws Exception {
        AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        AccountManager am = AccountManager.get(login);
        Bundle stale = new Bundle();
        stale.putString("email", EMAIL);
        stale.putString("persistent", "expired");
        // A stored account with an expired token; a successful sign-in must replace that token.
        am.addAccountExplicitly(new Account(EMAIL, KSLAccount.ACCOUNT_TYPE), "expired", stale);
        TextView email = login.findViewById(R.id.email);
        // An address with no dot after the @ is flagged as it is typed, before any submit.
        type(login, R.id.email, "pat.fan@example");
        assertEquals(login.getString(R.string.accountLoginActivityStatusBadEmail), email.getError().toString());

        submitLogin(login, "wrong");
        // Typing a well-formed address clears the field error.
        assertNull(email.getError());
        waitForStatus(login, login.getString(R.string.accountLoginActivityStatusBadCredentials));
        // A refused sign-in re-enables the button for another try and leaves no account active.
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
        assertNull(KSLAccount.getCurrentUser(login));

        submitLogin(login, "GoUtes2026!");
        TestSupport.waitFor("sign-in", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Account account = am.getAccountsByType(KSLAccount.ACCOUNT_TYPE)[0];
        assertEquals(EMAIL, account.name);
        assertNotEquals("expired", am.getPassword(account));
        assertEquals(EMAIL, KSLAccount.getCurrentUser(login).getEmail());
        assertEquals(am.getPassword(account), KSLAccount.getCurrentUser(login).getAuthToken());
        // The current user id is the one the stub server returned for the seeded member, 100 here.
        assertEquals(100, KSLAccount.getCurrentUserId(login));
    }

    @Test
    public void createAccountAfterARefusalAddsTheAccountAndShowsNeedValidation() throws Exception {
        AccountSetupActivity setup = Robolectric.buildActivity(AccountSetupActivity.class).setup().get();
        setup.findViewById(R.id.createAccountButton).performClick();
        AccountRegisterActivity form = open(setup, AccountRegisterActivity.class);
        fill(form, "Sam", "Lee", EMAIL, "secret1", "secret1");
        Button button = form.findViewById(R.id.registerButton);
        button.performClick();
        // The stub refuses the taken address, and the button is enabled again so the form can be
        // retried.
        waitForStatus(form, "That email address is already registered.");
        assertTrue(button.isEnabled());

        // The address is made unique per run, so the stub never sees it as taken.
        String email = "sam" + System.nanoTime() + "@example.com";
        type(form, R.id.email, email);
        button.performClick();
        returnResult(setup, form);
        AccountManager am = AccountManager.get(form);
        Account account = am.getAccountsByType(KSLAccount.ACCOUNT_TYPE)[0];
        assertEquals(email, account.name);
        // A new account is stored with the status unvalidated.
        assertEquals("unvalidated", am.getUserData(account, "status"));

        // Setup starts the need-validation notice only once the register result arrives, and it
        // finishes with the saved registration when the notice returns.
        AccountNeedValidationActivity notice = open(setup, AccountNeedValidationActivity.class);
        notice.findViewById(R.id.okButton).performClick();
        returnResult(setup, notice);
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals(email, shadowOf(setup).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void eachCreateAccountFormFaultDisablesTheButton() {
        AccountRegisterActivity form = Robolectric.buildActivity(AccountRegisterActivity.class).setup().get();
        Button button = form.findViewById(R.id.registerButton);
        String[] good = {"Sam", "Lee", EMAIL, "secret1", "secret1"};
        String[] bad = {" ", " ", "pat.fan@example", "short", "secret2"};
        for (int i = 0; i < FORM.length; i++) {
            String[] values = good.clone();
            values[i] = bad[i];
            // A short password on its own would also break the repeat match; repeating it leaves
            // only the length fault.
            if (i == 3) values[4] = bad[3]; // a short password, repeated
            fill(form, values);
            // A single bad field must disable the button and put an error on that field, and
            // refilling good values must enable the button again, so the checks rerun on every
            // change.
            assertFalse(bad[i], button.isEnabled());
            assertNotNull(bad[i], ((TextView) form.findViewById(FORM[i])).getError());
            fill(form, good);
            assertTrue(button.isEnabled());
        }
    }

    @Test
    public void forgotPasswordRefusesAnUnknownEmailAndShowsResetSentForAKnownOne() throws Exception {
        AccountSetupActivity setup = Robolectric.buildActivity(AccountSetupActivity.class).setup().get();
        setup.findViewById(R.id.forgotPasswordButton).performClick();
        AccountForgotPasswordActivity form = open(setup, AccountForgotPasswordActivity.class);
        // The address is made unique per run, so the stub knows no account for it.
        type(form, R.id.email, "nobody" + System.nanoTime() + "@example.com");
        form.findViewById(R.id.okButton).performClick();
        waitForStatus(form, "No account was found for that email address.");
        assertTrue(form.findViewById(R.id.okButton).isEnabled());

        type(form, R.id.email, EMAIL);
        form.findViewById(R.id.okButton).performClick();
        returnResult(setup, form);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        AccountResetSentActivity sent = open(setup, AccountResetSentActivity.class);
        sent.findViewById(R.id.okButton).performClick();
        returnResult(setup, sent);
        // Setup has no branch for the reset notice's result, so returning from the notice leaves
        // setup open.
        assertFalse(setup.isFinishing());
    }
}
