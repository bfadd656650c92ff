// Stand-in for Account Kit's AccountKitActivity: asks for the phone number it signs in, in a plain dialog, and returns an AccountKitLoginResult.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;

import java.util.UUID;

public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public enum ResponseType {
        TOKEN
    }

    /**
     * The configuration extra under ACCOUNT_KIT_ACTIVITY_CONFIGURATION is never read here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText phone = new EditText(this);
        phone.setHint("Phone");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(this)
                .setTitle("Sign in with your phone number")
                .setView(phone)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The number is taken exactly as typed, even when empty, and becomes the
                        // account's id; the real Account Kit first confirms it with an SMS code.
                        AccountKit.setCurrentAccount(new Account(new PhoneNumber(phone.getText().toString().trim())));
                        // The token is a random UUID made on the device, not one issued by a
                        // server as in the real Account Kit.
                        finishWith(RESULT_OK, new AccessToken(UUID.randomUUID().toString()));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWith(RESULT_CANCELED, null);
                    }
                })
                .show();
    }

    // A cancelled sign-in still carries a result, with no token.
    private void finishWith(int resultCode, AccessToken accessToken) {
        setResult(resultCode, new Intent().putExtra(AccountKitLoginResult.RESULT_KEY, new AccountKitLoginResult(accessToken)));
        finish();
    }
}
