/*
 * Stand-in for Google Play services' account chooser, which no registry serves: it builds the
 * intent that asks for an account; the one who starts it answers with KEY_ACCOUNT_NAME.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {

	public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

	private AccountPicker() {
	}

	public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
			String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
			String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
		// Only three of the arguments reach the intent; the rest are ignored.
		Intent intent = new Intent(ACTION_CHOOSE_ACCOUNT);
		intent.putExtra("selectedAccount", selectedAccount);
		intent.putExtra("allowableAccountTypes", allowableAccountTypes);
		intent.putExtra("alwaysPromptForAccount", alwaysPromptForAccount);
		return intent;
	}
}
