// Stand-in for Account Kit's AccountKit: the current account is the one last signed in through AccountKitActivity.
package com.facebook.accountkit;

public final class AccountKit {
    private static Account currentAccount;

    private AccountKit() {
    }

    public static void getCurrentAccount(AccountKitCallback<Account> callback) {
        if (currentAccount == null) {
            callback.onError(new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED));
        } else {
            callback.onSuccess(currentAccount);
        }
    }

    // Set by AccountKitActivity.
    public static void setCurrentAccount(Account account) {
        currentAccount = account;
    }
}
