/*
 * Takes a phone top-up pin code for one of two carrier sections, picked by the "telecom" intent
 * extra, and posts it with a user id to the server. onCreate builds the shared listener
 * codeInsert. The View-taking handlers sunmittelenor and submitmpt check the pin, log analytics
 * events, then call insertData or insertMptData, which each start an ApiConnect request kept in
 * loadSerie. The listener reports the outcome in an alert, and onBackPressed and onDestroy cancel
 * whatever request loadSerie still holds.
 */
package com.norvizo.whitemerakcomic.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.EditText;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;
import com.norvizo.whitemerakcomic.lib.TypefaceSpan;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class TelecomActivity extends AppCompatActivity {

    private Tracker gaTracker;
    /**
     * Sent to the Google Analytics tracker as the screen name each time onResume runs.
     */
    private String screenName="home/coinstore/telecom";
    AppEventsLogger logger;
    /**
     * Holds only the most recent request, since each submit replaces it, so back and destroy can
     * cancel just that one.
     */
    ApiConnect loadSerie;
    TextViewPlus title, submitText,telenorHow,telenorDesc,mpt_title, mpt_submitText,mptHow,mptDesc;
    private EditText pin,mpt_pin;
    LoadingSpinner loadingSpinner;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telecom);

        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();
        logger = AppEventsLogger.newLogger(this);

        title = (TextViewPlus) findViewById(R.id.title_telenor);
        submitText = (TextViewPlus) findViewById(R.id.telenorsubmit);
        telenorHow = (TextViewPlus) findViewById(R.id.telenorbuywhat);
        telenorDesc = (TextViewPlus) findViewById(R.id.telenorbuythat);
        pin = (EditText) findViewById(R.id.telenorpaypin);

        mpt_title = (TextViewPlus) findViewById(R.id.title_mpt);
        mpt_submitText = (TextViewPlus) findViewById(R.id.submit_mpt);
        mptHow = (TextViewPlus) findViewById(R.id.mptbuywhat);
        mptDesc = (TextViewPlus) findViewById(R.id.mptbuythat);
        mpt_pin = (EditText) findViewById(R.id.mptpaypin);
        loadingSpinner = (LoadingSpinner) findViewById(R.id.loadingSpinner);

        // Only the exact value "telenor" shows the lltelenor block; any other value shows the
        // llmpt block instead.
        if (getIntent().getStringExtra("telecom").equals("telenor")){
            findViewById(R.id.lltelenor).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.llmpt).setVisibility(View.VISIBLE);
        }


        // s stays null when the saved language is "myanmar", so the action bar title is then set
        // to null rather than the styled English text.
        SpannableString s = null;
        if(!SaveData.getInstance(this).get("language").matches("myanmar")) {
            s = new SpannableString("Telecom Payment");
            s.setSpan(new TypefaceSpan(this, "bankgothic.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        getSupportActionBar().setTitle(s);

        // Needs the views found above, because it sets fonts and texts on them.
        changeLanguage();

        // Shared by both submit paths. It must be set before either submit handler can fire. It
        // stops the spinner; a result of "error" asks the user to retry, and any other result is
        // treated as a successful send.
        codeInsert = new ApiConnect.TaskListener(){

            @Override
            public void onCompleted(String result, Map<String, String> data) {
                loadingSpinner.destory();
                switch (result){
                    case "error":
                        LazyCode.showAlertSimple(TelecomActivity.this, "Connection Error!\nPlease Try Again.", null, false, false);
                        break;
                    default:
                        LazyCode.showAlertSimple(TelecomActivity.this, "Successfully send Phone Pin code!\nWe will reply you within 24 hours.", null, false, false);
                        break;
                }
            }
        };
    }

    /**
     * Checks run in order: an empty pin gets one error, a pin of the wrong length gets another,
     * and only a pin passing both is sent.
     */
    public void sunmittelenor(View v) {
        if (pin.getText().toString().equals(null) || pin.getText().toString().equals("")){
            pin.setError("Please Enter Pin Code ! ");
            pin.setFocusable(true);
        }
        else if (pin.getText().length() != 18){
            pin.setError("Wrong Pin Code! Please check the pin code again.");
            pin.setFocusable(true);
        }
        else {

            gaTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("purchaseWithCoin")
                    .setAction("coin")
                    .setLabel("telenor")
                    .build());

            // The Facebook purchase event carries an amount of 0 in MMK, so it counts an attempt
            // but adds no revenue.
            BigDecimal price = BigDecimal.valueOf(0.0);
            Currency mCurrency= Currency.getInstance("MMK");
            logger.logPurchase(price, mCurrency);

            // A non-empty saved "fbid" is used as the user id, and the saved "code" is used
            // otherwise. The field is cleared after the request starts in either branch.
            if (!SaveData.getInstance(TelecomActivity.this).get("fbid").toString().equals("") && !SaveData.getInstance(TelecomActivity.this).get("fbid").toString().equals(null)) {
                insertData(pin.getText().toString(), SaveData.getInstance(TelecomActivity.this).get("fbid"));
                pin.setText("");
            }
            else {
                insertData(pin.getText().toString(), SaveData.getInstance(TelecomActivity.this).get("code"));
                pin.setText("");
            }
        }

    }

    public void submitmpt(View v){
        // Same two checks as the other submit path, applied to mpt_pin.
        if (mpt_pin.getText().toString().equals(null) || mpt_pin.getText().toString().equals("")){
            mpt_pin.setError("Please Enter Pin Code ! ");
            mpt_pin.setFocusable(true);
        }
        else if (mpt_pin.getText().length() != 18){
            mpt_pin.setError("Wrong Pin Code! Please check the pin code again.");
            mpt_pin.setFocusable(true);
        }
        else {
            gaTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("purchaseWithCoin")
                    .setAction("coin")
                    .setLabel("mpt")
                    .build());

            BigDecimal price = BigDecimal.valueOf(0.0);
            Currency mCurrency= Currency.getInstance("MMK");
            logger.logPurchase(price, mCurrency);

            // Same user-id choice as sunmittelenor with the branches swapped: an empty "fbid"
            // falls back to the saved "code".
            if (SaveData.getInstance(TelecomActivity.this).get("fbid").toString().equals("")) {
                insertMptData(mpt_pin.getText().toString(), SaveData.getInstance(TelecomActivity.this).get("code"));
                mpt_pin.setText("");
            }
            else {
                insertMptData(mpt_pin.getText().toString(), SaveData.getInstance(TelecomActivity.this).get("fbid"));
                mpt_pin.setText("");
            }
        }

    }
    /**
     * The first argument is sent as "code" and the second as "user_id". Callers pass the entered
     * pin first and the chosen user id second, and the status always starts as "pending". The
     * spinner started here is stopped by codeInsert when the result arrives.
     */
    private void insertData(final String fbid,final String fbUserName) {
        loadingSpinner.start();
        Map<String, String> dataInsert = new HashMap<>();
        dataInsert.put("code", fbid);
        dataInsert.put("user_id", fbUserName);
        dataInsert.put("status", "pending");
        loadSerie = new ApiConnect(TelecomActivity.this, "payment/telenor/insert", dataInsert, codeInsert);
        loadSerie.execute();
    }
    /**
     * Acts only when the saved language matches "myanmar"; that pattern has no regex
     * metacharacters, so it needs the whole value to equal it. Otherwise the layout's own texts
     * are left as they are.
     */
    private void changeLanguage(){
        if(SaveData.getInstance(this).get("language").matches("myanmar")) {
            // Each view gets the winpinya font before its text so the strings below are drawn in
            // that font.
            telenorDesc.setCustomFont(this, "fonts/winpinya.ttf");
            telenorDesc.setText("- w,fvDaem zkef;abu'ftm; 0,f,lyg/\n" +
                    "- vSsdKU0Sufuk'f eHygwftm; tay:tuGufxJ odkY jznfhyg/\n" +
                    "- jznfhrnf cvkwftm;Edkyfí '*Fg;0,f,lEdkifygonf/");
            title.setCustomFont(this, "fonts/winpinya.ttf");
            title.setText("w,fvDaem vSdsKU0Sufuk'f");
            telenorHow.setCustomFont(this, "fonts/winpinya.ttf");
            telenorHow.setText("toHk;jyKyHk");
            submitText.setCustomFont(this, "fonts/winpinya.ttf");
            submitText.setText("jznfhrnf");

            mpt_title.setCustomFont(this, "fonts/winpinya.ttf");
            mpt_title.setText("trfyDwD vSdsKU0Sufuk'f");
            mpt_submitText.setCustomFont(this, "fonts/winpinya.ttf");
            mpt_submitText.setText("jznfhrnf");
            mptHow.setCustomFont(this, "fonts/winpinya.ttf");
            mptHow.setText("toHk;jyKyHk");
            mptDesc.setCustomFont(this, "fonts/winpinya.ttf");
            mptDesc.setText("- trfyDwD zkef;abu'ftm; 0,f,lyg/\n" +
                    "- vSsdKU0Sufuk'f eHygwftm; tay:tuGufxJ odkY jznfhyg/\n" +
                    "- jznfhrnf cvkwftm;Edkyfí '*Fg;0,f,lEdkifygonf/");
        }

    }
    /**
     * Builds the same three fields as insertData but posts to the mpt endpoint, and reports to the
     * same codeInsert listener.
     */
    private void insertMptData(final String fbid,final String fbUserName) {
        Map<String, String> dataInsert = new HashMap<>();
        dataInsert.put("code", fbid);
        dataInsert.put("user_id", fbUserName);
        dataInsert.put("status", "pending");
        loadSerie = new ApiConnect(TelecomActivity.this, "payment/mpt/insert", dataInsert, codeInsert);
        loadSerie.execute();
    }
    /**
     * Assigned in onCreate, before any submit handler can use it.
     */
    ApiConnect.TaskListener codeInsert;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The reference is cleared after cancelling so that onDestroy, which runs later as
        // finish() proceeds, finds null and skips a second cancel.
        if (loadSerie != null) {
            loadSerie.cancel(true);
            loadSerie = null;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a request still in flight when the activity goes away by another route than
        // back. The spinner is destroyed and nulled so its views are not touched after teardown.
        if (loadSerie != null) loadSerie.cancel(true);
        if (loadingSpinner != null) {
            loadingSpinner.destory();
            loadingSpinner = null;
        }
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
        Bundle mparams = new Bundle();
        mparams.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "mmk");
        mparams.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "coin");
        mparams.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, "telecom");
        logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, mparams);
    }
}
