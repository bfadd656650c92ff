/*
 * Runs a phone-number login through the Facebook Account Kit screen as soon as this activity is
 * created, then reports the outcome to its caller as an activity result. onActivityResult reads
 * the login result: an error or a cancel ends the activity with RESULT_CANCELED, and a login
 * carrying an access token goes on to the asynchronous account lookup. When that lookup succeeds,
 * the phone number is stored through SaveData and the activity finishes with RESULT_OK. Every
 * outcome ends in verificationDone, which sets the result and finishes.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.accountkit.ui.SkinManager;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.SaveData;

public class PhoneVerificationAcitivity extends AppCompatActivity {

    /**
     * Tags the Account Kit launch so onActivityResult can recognise its reply; results with any
     * other request code are ignored.
     */
    int APP_REQUEST_CODE = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phoneverification);

        initAccountKitSmsFlow();
    }

    public void initAccountKitSmsFlow() {
        final Intent intent = new Intent(this, AccountKitActivity.class);
        // The TOKEN response type means a successful login carries an access token, which is the
        // only case that continues to getAccount.
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(
                LoginType.PHONE,
                AccountKitActivity.ResponseType.TOKEN);
        configurationBuilder.setDefaultCountryCode("MM");
        // SMS sending is limited to the same country code that is set as the default above.
        configurationBuilder.setSMSWhitelist(new String[]{"MM"});
        // Translucent skin with the colour from resources, the background drawable and a black
        // tint at 0.8.
        configurationBuilder.setUIManager(new SkinManager(SkinManager.Skin.TRANSLUCENT, ContextCompat.getColor(this, R.color.telenor), R.drawable.comicbgblackandwhite, SkinManager.Tint.BLACK, 0.8));

        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        startActivityForResult(intent, APP_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == APP_REQUEST_CODE) {
            AccountKitLoginResult loginResult = data.getParcelableExtra(AccountKitLoginResult.RESULT_KEY);
            // Errors are checked before cancellation. An error toasts its type's message, while a
            // plain cancel passes an empty message and so finishes without a toast.
            if (loginResult.getError() != null) {
                verificationDone(RESULT_CANCELED,loginResult.getError().getErrorType().getMessage());
            } else if (loginResult.wasCancelled()) {
                verificationDone(RESULT_CANCELED,"");
            } else {
                // A login without an access token is treated as a failure, so the caller gets
                // RESULT_CANCELED.
                if (loginResult.getAccessToken() != null) {

                    getAccount();

                } else {
                    String toastMessage = String.format( "Success:%s...", loginResult.getAuthorizationCode().substring(0, 10) );
                    Intent newAct = new Intent();
                    verificationDone(RESULT_CANCELED, "Error! Please Try Again.");
                }
            }

        }
    }

    /**
     * Shared exit for every outcome: it toasts only a non-empty message, returns an empty intent
     * with the given code and finishes. The caller learns only success or failure from the code,
     * and the phone number reaches it through SaveData.
     */
    private void verificationDone(int resultCode, String dialogError){
        if(!dialogError.isEmpty()){
            Toast.makeText(this, dialogError, Toast.LENGTH_LONG).show();
        }

        Intent resultIntent = new Intent();
        setResult(resultCode, resultIntent);
        finish();
    }

    private void getAccount(){
        // The lookup is asynchronous, so the activity stays open until one of the two callbacks
        // calls verificationDone.
        AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
            @Override
            public void onSuccess(final Account account) {
                // Get Account Kit ID
                String accountKitId = account.getId();

                // Get phone number
                PhoneNumber phoneNumber = account.getPhoneNumber();
                String phoneNumberString = phoneNumber.getRawPhoneNumber();
                // Only the leading "959" is removed. For example, "959421234567" becomes
                // "421234567".
                phoneNumberString = phoneNumberString.replaceFirst("^959","");

                // The number is stored before finishing, so it is already in SaveData when the
                // caller receives RESULT_OK.
                SaveData.getInstance(PhoneVerificationAcitivity.this).add("telenorphone", phoneNumberString);

                verificationDone(RESULT_OK,"");

            }

            @Override
            public void onError(final AccountKitError error) {
                verificationDone(RESULT_CANCELED, "Error! Please Try Again.");
            }
        });
    }


}
