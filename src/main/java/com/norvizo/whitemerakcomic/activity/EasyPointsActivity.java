/*
 * Redeems an easyPoints code for coins in two server steps. checkCode sends the
 * whitespace-stripped code to an inquiry endpoint, and the codeInquiry listener reads the amount
 * from the JSON reply. That listener then calls confirmCode, whose confirm reply goes to
 * codeConfirm and then topupSuccess, which stores the coin value and shows the new total. The two
 * steps share the topupAmount field, and loading blocks touches on the window from each request
 * until its reply arrives.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.TypefaceSpan;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps only the latest ApiConnect in severConnect, so onDestroy can cancel whichever request is
 * still pending.
 */
public class EasyPointsActivity extends AppCompatActivity {

    EditText etEasyPoints;
    TextViewPlus tvSubmit, tvWhat, tvThat, tvHow, tvStep1, tvStep2, tvStep3;
    ImageView loadingSpinner;
    ApiConnect.TaskListener codeInquiry, codeConfirm;
    ApiConnect severConnect;
    /**
     * Set only by a successful inquiry and read later by topupSuccess, so it must hold a whole
     * number in text form before the confirm reply arrives.
     */
    String topupAmount = "";
    AppEventsLogger logger;
    private Tracker gaTracker;

    private String screenName = "home/coinstore/easypoints";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_easypoints);

        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();

        logger = AppEventsLogger.newLogger(this);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.iconback);

        // The title span is applied over the full string length, so the whole action bar title
        // uses the custom typeface.
        SpannableString ss = new SpannableString("easyPoints");
        ss.setSpan(new TypefaceSpan(this, "bankgothic.ttf"), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(ss);

        etEasyPoints = (EditText) findViewById(R.id.eteasypoints);
        tvSubmit = (TextViewPlus) findViewById(R.id.tvsubmit);
        tvWhat = (TextViewPlus) findViewById(R.id.tvwhat);
        tvThat = (TextViewPlus) findViewById(R.id.tvthat);
        tvHow = (TextViewPlus) findViewById(R.id.tvhow);
        tvStep1 = (TextViewPlus) findViewById(R.id.tvstep1);
        tvStep2 = (TextViewPlus) findViewById(R.id.tvstep2);
        tvStep3 = (TextViewPlus) findViewById(R.id.tvstep3);

        loadingSpinner = (ImageView) findViewById(R.id.loadingSpinner);

        // Listeners are built before any click can reach checkCode, because checkCode and
        // confirmCode pass them to ApiConnect.
        setUpTaskListener();

        changeLanguage();

    }

    private void setUpTaskListener() {
        // Listener for inquiry code
        codeInquiry = new ApiConnect.TaskListener() {

            @Override
            public void onCompleted(String result, Map<String, String> params) {
                // Touch input is released first, so every branch below leaves the screen usable
                // even when it only shows an alert.
                loading(false);
                // matches needs the whole string to equal the pattern, so only a reply of exactly
                // "error" counts here.
                if (result.matches("error"))
                    LazyCode.showAlertSimple(EasyPointsActivity.this, "Connection Error!.\nPlease Try Again.", null, false, false);
                else {
                    JSONObject toJson = LazyCode.jsonParsing(result);
                    if (toJson != null) {
                        switch (Integer.parseInt(LazyCode.jsonElement(toJson, "ResCode"))) {
                            case 0://success
                                // TranAmount is divided by 100 with integer division, so "150000"
                                // becomes "1500" and "12345" becomes "123", with the remainder
                                // dropped.
                                topupAmount = String.valueOf(Integer.parseInt(LazyCode.jsonElement(toJson, "TranAmount")) / 100);
                                // The confirm request reuses the text still in the field rather
                                // than any value from this reply.
                                confirmCode();
                                break;
                            case 1://invalid EasyPoints
                                LazyCode.showAlertSimple(EasyPointsActivity.this, "Invaild easyPoints!.\nPlease Try Again.", null, false, false);
                                break;
                            case 2://already used
                                LazyCode.showAlertSimple(EasyPointsActivity.this, "easyPoints has already used!.\nPlease use another easyPoints.", null, false, false);
                                break;
                            case 3://expired
                                LazyCode.showAlertSimple(EasyPointsActivity.this, "easyPoints is expired!.\nPlease use another easyPoints.", null, false, false);
                                break;
                            default:
                                LazyCode.showAlertSimple(EasyPointsActivity.this, "Connection Error!.\nPlease Try Again.", null, false, false);
                                break;
                        }
                    } else {
                        // A reply that LazyCode.jsonParsing cannot turn into an object gets the
                        // same alert as a connection failure.
                        LazyCode.showAlertSimple(EasyPointsActivity.this, "Connection Error!.\nPlease Try Again.", null, false, false);
                    }
                }
            }
        };
        // Listener for confirming code
        codeConfirm = new ApiConnect.TaskListener() {

            @Override
            public void onCompleted(String result, Map<String, String> params) {
                // Unlike the inquiry listener, touches are only released here on error, because
                // topupSuccess releases them itself.
                if (result.matches("error")) {
                    loading(false);
                    LazyCode.showAlertSimple(EasyPointsActivity.this, "Connection Error!.\nPlease Try Again.", null, false, false);
                } else {
                    // Any reply other than "error" is treated as the coin value, and topupSuccess
                    // parses it as an integer.
                    topupSuccess(result);
                }
            }
        };
    }

    private void topupSuccess(String coin) {
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("purchaseWithCoin")
                .setAction("coin")
                .setLabel("easypoints")
                .build());
        // Logs the amount from the inquiry step as a purchase in the MMK currency, for example
        // 1500 for a TranAmount of 150000.
        BigDecimal iapAmount = new BigDecimal(topupAmount);
        Currency currency = Currency.getInstance("MMK");
        logger.logPurchase(iapAmount, currency);
        loading(false);

        // The confirm reply is stored under "coin" before the total is computed, and the total
        // also parses it directly.
        SaveData.getInstance(this).add("coin", coin);
        int c1 = Integer.parseInt(SaveData.getInstance(this).get("coinx"));
        int c2 = Integer.parseInt(SaveData.getInstance(this).get("coinfree"));
        // The total shown adds the two stored balances to the new coins, for example 200 + 50 +
        // 1500 = 1750; these values are displayed here and never written back.
        int c = c1 + c2 + Integer.parseInt(coin);
        LazyCode.showAlertSimple(EasyPointsActivity.this, "Thank you.\nYou have successfully top up.\nTop Up: " + topupAmount + "\nTotal Coins: " + c, null, false, false);
    }

    private void confirmCode() {
        loading(true);
        Map<String, String> params = new HashMap<String, String>();
        params.put("msgid", SaveData.getInstance(this).get("id"));
        // Whitespace is stripped the same way as in checkCode, so both requests send the same
        // digital code.
        params.put("digitalcode", etEasyPoints.getText().toString().replaceAll("\\s+", ""));
        String fbid = SaveData.getInstance(this).get("fbid");
        String code = SaveData.getInstance(this).get("code");
        // An empty stored fbid is sent as "0" rather than as an empty parameter.
        if (SaveData.getInstance(this).get("fbid").matches(""))
            fbid = "0";
        params.put("code", code);
        params.put("fbid", fbid);
        // Replaces the inquiry request in severConnect, so onDestroy cancels the confirm request
        // from here on.
        severConnect = new ApiConnect(this, "payment/easypoints/confirm", params, codeConfirm);
        severConnect.execute();
    }

    /**
     * Takes the clicked View and uses its window token to close the soft keyboard before
     * validating.
     */
    public void checkCode(View v) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);

        // A field holding only spaces is rejected, because whitespace is removed before the empty
        // check.
        if (etEasyPoints.getText().toString().replaceAll("\\s+", "").matches("")) {
            LazyCode.showAlertSimple(EasyPointsActivity.this, "Please Enter easyPoints.", null, false, false);
        } else {
            loading(true);
            Map<String, String> params = new HashMap<String, String>();
            params.put("msgid", SaveData.getInstance(this).get("id"));
            params.put("digitalcode", etEasyPoints.getText().toString().replaceAll("\\s+", ""));
            severConnect = new ApiConnect(this, "payment/easypoints/inquiry", params, codeInquiry);
            severConnect.execute();
        }
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the window ignore touches, which stops repeat submits while a
     * request is pending; each true call must be matched by a false one, or the screen stays
     * frozen.
     */
    private void loading(Boolean show) {
        if (show) {
            this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    public void gotoReddotWebsite(View v) {
        // Opens the page in whichever app handles ACTION_VIEW for the link.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://reddotnetwork.com/red-dot-pay-consumer"));
        startActivity(i);
    }

    private void changeLanguage() {
        // Only the "myanmar" setting changes anything; any other value leaves the texts and fonts
        // from the layout as they are.
        if (SaveData.getInstance(this).get("language").matches("myanmar")) {
            // The submit label uses a different font file from the other labels, and its text
            // relies on that font's own glyph mapping.
            tvSubmit.setCustomFont(this, "fonts/winpinya.ttf");
            tvSubmit.setText("jznfhrnf");
            tvWhat.setCustomFont(this, "fonts/zawgyi.ttf");
            tvWhat.setText("easyPoints \u1006\u102d\u102f\u1010\u102c\u1018\u102c\u101c\u1032?");
            tvThat.setCustomFont(this, "fonts/zawgyi.ttf");
            tvThat.setText("easyPoints \u1006\u102d\u102f\u1010\u102c \u1002\u102d\u1019\u1039\u1038 \u108f\u103d\u1004\u1039\u1037 \u1021\u103b\u1001\u102c\u1038 App \u1019\u103a\u102c\u1038\u1021\u1010\u103c\u1000\u1039 \u1012\u1005\u1039\u1002\u103a\u1005\u1039\u1010\u101a\u1039\u1031\u1004\u103c\u103b\u1016\u100a\u1039\u1037 \u103b\u1016\u1005\u1039\u1015\u102b\u101e\u100a\u1039\u104b");
            tvHow.setCustomFont(this, "fonts/zawgyi.ttf");
            tvHow.setText("easyPoints \u1021\u101e\u1036\u102f\u1038\u103b\u1015\u1033\u1015\u1036\u102f");
            tvStep1.setCustomFont(this, "fonts/zawgyi.ttf");
            tvStep1.setText("\u1041\u104b \u1014\u102e\u1038\u1005\u1015\u1039\u101b\u102c \u1031\u1021\u102c\u1000\u1039\u1015\u102b \u1006\u102d\u102f\u1004\u1039\u1019\u103a\u102c\u1038\u1000\u102d\u102f\u101e\u103c\u102c\u1038\u103b\u1015\u102e\u1038 easyPoints \u1000\u102d\u102f\u1040\u101a\u1039\u1015\u102b\u104b");
            tvStep2.setCustomFont(this, "fonts/zawgyi.ttf");
            tvStep2.setText("\u1042\u104b SMS (\u101e\u102d\u102f\u1094\u1094) \u1005\u102c\u101b\u103c\u1000\u1039\u101c\u1000\u1039\u1001\u1036 \u101b\u1015\u102b\u1019\u100a\u1039\u104b");
            tvStep3.setCustomFont(this, "fonts/zawgyi.ttf");
            tvStep3.setText("\u1043\u104b easyPoints \u1000\u102d\u102f\u101a\u1030\u103b\u1015\u102e\u1038 \u1019\u102d\u1019\u102d \u1002\u102d\u1019\u1039\u1038 (\u101e\u102d\u102f\u1094\u1095) \u1021\u103b\u1001\u102c\u1038 App \u1010\u103c\u1004\u1039 \u1031\u1004\u103c\u103b\u1016\u100a\u1039\u1037\u108f\u102d\u102f\u1004\u1039\u101e\u100a\u1039\u104b");
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the pending request keeps a late reply from running a listener on a destroyed
        // activity, and clearing the field drops the reference.
        if (severConnect != null) {
            severConnect.cancel(true);
            severConnect = null;
        }
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen name is set before each screen view hit, so a view is recorded on every
        // resume, not just on first creation.
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
        Bundle parameters = new Bundle();
        parameters.putString("fb_currency", "mmk");
        parameters.putString("fb_content_type", "coin");
        parameters.putString("fb_content_id", "easypoints");
        // A viewed-content event tagged as easypoints coin content is logged on each resume, next
        // to the analytics screen view.
        logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, parameters);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
