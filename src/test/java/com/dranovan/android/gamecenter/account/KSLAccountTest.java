/*
 * Tests KSLAccount's static helpers against accounts added straight to the account manager.
 * listAccounts keeps only the app's type, and each entry's token comes from the account data. No
 * account is current until one is made active. Making one active sends one local
 * ACTION_ACCOUNTS_MODIFIED broadcast, after which the helpers give its email and numeric id.
 */
package com.dranovan.android.gamecenter.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KSLAccountTest {

    /**
     * The token is stored both as the password and as the persistent user data, so either source
     * gives the same value.
     */
    private static void add(Context context, String type, String email, String id) {
        Bundle data = new Bundle();
        data.putString("email", email);
        data.putString("id", id);
        data.putString("persistent", "token-" + id);
        AccountManager.get(context).addAccountExplicitly(new Account(email, type), "token-" + id, data);
    }

    @Test
    public void readsTheAppsAccountsAndTheActiveOneAndBroadcastsAChange() {
        Context context = RuntimeEnvironment.getApplication();
        add(context, KSLAccount.ACCOUNT_TYPE, "a@example.com", "7");
        add(context, KSLAccount.ACCOUNT_TYPE, "b@example.com", "x");
        // An account of another type, which listAccounts must skip; the count of two depends on
        // it.
        add(context, "com.other", "c@example.com", "9");
        int[] broadcasts = {0};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) { broadcasts[0]++; }
        }, new IntentFilter(KSLAccount.ACTION_ACCOUNTS_MODIFIED));

        assertEquals(2, KSLAccount.listAccounts(context).size());
        // Index 1 is the second account added, so the list keeps the order in which accounts were
        // added.
        assertEquals("token-x", KSLAccount.listAccounts(context).get(1).getAuthToken());
        assertNull(KSLAccount.getCurrentUser(context));

        KSLAccount.setActiveAccount(context, "a@example.com");
        // LocalBroadcastManager delivers through the main looper, so the looper must run before
        // the broadcasts are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts[0]);
        assertEquals("a@example.com", KSLAccount.getCurrentUser(context).getEmail());
        assertEquals(7, KSLAccount.getCurrentUserId(context));

        KSLAccount.setActiveAccount(context, "b@example.com");
        assertEquals(0, KSLAccount.getCurrentUserId(context)); // an id that is not a number
    }
}
