/*
 * Wraps accounts of this app's type stored in the Android AccountManager, rebuilding each
 * KSLAccount from the account's user data entries keyed by the DATA_ constants. Which account
 * counts as active is kept separately, as an email in the default SharedPreferences.
 * getCurrentUser and getCurrentUserId look that email up among the stored accounts, while
 * setActiveAccount rewrites it and then sends a local ACTION_ACCOUNTS_MODIFIED broadcast so
 * listeners can refresh. Each static entry point tolerates a null Context by returning an empty
 * list, null or 0, or by doing nothing.
 */
package com.dranovan.android.gamecenter.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class KSLAccount {
  private static final String TAG = "KSLAccount";

  public static final String ACCOUNT_TYPE = "com.dranovan.android.gamecenter";
  /**
   * Action of the broadcast sent after the active account changes; it goes through
   * LocalBroadcastManager, so only receivers registered there in this process will see it.
   */
  public static final String ACTION_ACCOUNTS_MODIFIED = "com.dranovan.android.gamecenter.account.KSLAccount.ACCOUNTS_MODIFIED";
  private static final String PREF_ACTIVE_ACCOUNT = "activeAccountEmail";

  private static final String DATA_FIRST_NAME = "first";
  private static final String DATA_LAST_NAME = "last";
  private static final String DATA_EMAIL = "email";
  /**
   * Key of the user data entry whose value is handed to the constructor as the auth token.
   */
  private static final String DATA_PERSISTENT = "persistent";
  private static final String DATA_ID = "id";

  private String first;
  private String last;
  private String email;
  private String authToken;
  private String id;

  public KSLAccount(String email, String authToken, String id, String first, String last) {
    super();
    this.email = email;
    this.authToken = authToken;
    this.id = id;
    this.first = first;
    this.last = last;
  }

  public static List<KSLAccount> listAccounts(Context context) {
    List<KSLAccount> accounts = new ArrayList<KSLAccount>();
    if (context == null) {
      return accounts;
    }

    AccountManager accountManager = AccountManager.get(context);
    Account[] authAccounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
    if (authAccounts == null || authAccounts.length == 0) {
      return accounts;
    }

    for (Account account : authAccounts) {
      // The auth token is read from the DATA_PERSISTENT user data entry, not from the
      // AccountManager password, and each field is null if that entry was never set on the
      // account.
      accounts.add(new KSLAccount(accountManager.getUserData(account, DATA_EMAIL),
          accountManager.getUserData(account, DATA_PERSISTENT),
          accountManager.getUserData(account, DATA_ID),
          accountManager.getUserData(account, DATA_FIRST_NAME),
          accountManager.getUserData(account, DATA_LAST_NAME)));
    }

    return accounts;
  }

  public static KSLAccount getCurrentUser(Context context) {
    if (context == null) {
      return null;
    }
    AccountManager accountManager = AccountManager.get(context);
    Account[] authAccounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
    KSLAccount currentUser = null;
    if (authAccounts == null || authAccounts.length == 0) {
      return currentUser;
    }

    // Matching is by exact, case-sensitive email string; if no active email has been stored this
    // is null, nothing matches, and the method returns null.
    String currentUserEmail = getActiveAccountEmail(context);
    for (Account account : authAccounts) {
      String userEmail = accountManager.getUserData(account, DATA_EMAIL);
      if (userEmail.equals(currentUserEmail)) {
        currentUser = new KSLAccount(accountManager.getUserData(account, DATA_EMAIL),
            accountManager.getUserData(account, DATA_PERSISTENT),
            accountManager.getUserData(account, DATA_ID),
            accountManager.getUserData(account, DATA_FIRST_NAME),
            accountManager.getUserData(account, DATA_LAST_NAME));
        // Stops at the first match, so if two stored accounts share an email, the one
        // AccountManager lists first is returned.
        break;
      }
    }
    return currentUser;
  }

  /**
   * Returns the user's current id. If anything is invalid, this method
   * returns 0, which is an invalid user id.
   * @param context
   * @return the current user's id (numerical), or 0 if the user id cannot be
   * determined
   */
  public static int getCurrentUserId(Context context) {
    if (context == null) return 0;
    KSLAccount account = getCurrentUser(context);
    if (account == null) return 0;
    String id = account.getId();
    try {
      // Integer.parseInt also throws NumberFormatException for a null id, so a missing DATA_ID
      // entry returns 0 here as well.
      return Integer.parseInt(id);
    } catch (NumberFormatException nfe) {
      return 0; // id should always be numerical, but avoid crash here anyway
    }
  }

  public static void setActiveAccount(Context context, String email) {
    setActiveAccountEmail(context, email);
  }

  public String getEmail() {
    return email;
  }

  public String getAuthToken() {
    return authToken;
  }

  public String getId() {
    return id;
  }

  public String getFirst() {
    return first;
  }

  public String getLast() {
    return last;
  }

  private static String getActiveAccountEmail(Context context) {
    if (context == null) {
      return null;
    }
    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(context);
    String activeAccountEmail = prefs.getString(PREF_ACTIVE_ACCOUNT, null);
    return activeAccountEmail;
  }

  private static void setActiveAccountEmail(Context context, String email) {
    if (context == null) {
      return;
    }
    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(context);
    // apply() writes to disk asynchronously, but the in-memory preferences change at once, so a
    // getCurrentUser call made right after this already sees the new email.
    prefs.edit().putString(PREF_ACTIVE_ACCOUNT, email).apply();
    // Notify changes to the account list
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
    // The broadcast carries no extras; receivers must call getCurrentUser or listAccounts to learn
    // the new state.
    Intent accountsModifiedIntent = new Intent(ACTION_ACCOUNTS_MODIFIED);
    lbm.sendBroadcast(accountsModifiedIntent);
  }
}
