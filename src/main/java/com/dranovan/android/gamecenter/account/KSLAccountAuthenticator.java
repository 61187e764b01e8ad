/*
 * Plugs this app's account type into the Android AccountManager framework. Adding an account is
 * handed to AccountSetupActivity through a returned intent. Token requests are answered from the
 * account's stored password, falling back to AccountLoginActivity when none is stored. The
 * AccountAuthenticatorResponse is placed in each intent so the launched activity can report its
 * result back to the original caller.
 */
package com.dranovan.android.gamecenter.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dranovan.android.gamecenter.activity.AccountLoginActivity;
import com.dranovan.android.gamecenter.activity.AccountSetupActivity;

public class KSLAccountAuthenticator extends AbstractAccountAuthenticator {
  
  /**
   * Used both to build the activity intents and to obtain the AccountManager in getAuthToken.
   */
  Context mContext;

  public KSLAccountAuthenticator(Context context) {
    super(context);
    mContext = context;
  }

  @Override
  public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
    return null;
  }

  @Override
  public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
      String authTokenType, String[] requiredFeatures, Bundle options)
      throws NetworkErrorException {
    // Returning a KEY_INTENT bundle instead of account data makes AccountManager launch the setup
    // screen; putting the response in the intent lets that activity deliver the final result.
    Bundle retval = new Bundle();
    Intent setupActivity = new Intent(mContext, AccountSetupActivity.class);
    setupActivity.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
    retval.putParcelable(AccountManager.KEY_INTENT, setupActivity);
    retval.putParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
    return retval;
  }

  @Override
  public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
      Bundle options) throws NetworkErrorException {
    return null;
  }

  @Override
  public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
      String authTokenType, Bundle options) throws NetworkErrorException {
    AccountManager am = AccountManager.get(mContext);
    // The stored password serves directly as the auth token; authTokenType and options are not
    // consulted, so every token type gets the same value.
    String authToken = am.getPassword(account);
    Bundle retval = new Bundle();
    if (authToken == null) {
      // With no password stored, the login activity is returned for AccountManager to launch in
      // place of a token.
      Intent loginActivity = new Intent(mContext, AccountLoginActivity.class);
      loginActivity.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
      retval.putParcelable(AccountManager.KEY_INTENT, loginActivity);
      return retval;
    } else {
      retval.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
      // The type reported is always this app's ACCOUNT_TYPE, whatever the type of the account
      // passed in.
      retval.putString(AccountManager.KEY_ACCOUNT_TYPE, KSLAccount.ACCOUNT_TYPE);
      retval.putString(AccountManager.KEY_AUTHTOKEN, authToken);
      return retval;
    }
  }

  @Override
  public String getAuthTokenLabel(String authTokenType) {
    // Unimplemented
    return null;
  }

  @Override
  public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
      String[] features) throws NetworkErrorException {
    // Unimplemented
    return null;
  }

  @Override
  public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
      String authTokenType, Bundle options) throws NetworkErrorException {
    // Unimplemented
    return null;
  }

}
