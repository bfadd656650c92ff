/*
 * Screen where the user enters a pay PIN voucher to top up coins, offering three external links.
 * Submitting runs a chain of three ApiConnect requests: the check listener validates the voucher
 * and stores its amount in topupAmount, then starts the redeem request; the redeem listener starts
 * the record request; the record listener saves the coin count the server returns and shows the
 * new total. The steps share severConnect, topupAmount and the PIN field, and each listener calls
 * loading(false) just before the next step calls loading(true), so window touches stay blocked
 * through the chain. Google Analytics and Facebook app events are logged on every resume and on
 * each completed record step. When the saved language is "myanmar", the labels and the shop-owner
 * dialog switch to Myanmar text and fonts.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReddotActivity extends AppCompatActivity {

    /**
     * Holds the most recent request; each step replaces it, and the check listener's retry path
     * executes whatever instance is stored here again.
     */
    ApiConnect severConnect;
    EditText etPayPin;
    /**
     * Bound in onCreate; changeLanguage rewrites their text and font, so binding must come first.
     */
    TextViewPlus tvSubmit, tvBuyWhat, tvBuyThat, tvWhat, tvWhatIs, tvLocator, tvHow, tvHowIs, tvShopOwner, tvWebSite;
    /**
     * Once this is nulled, loading(true) still blocks touches but shows no spinner.
     */
    LoadingSpinner loadingSpinner;
    /**
     * Facebook app events logger, used for the viewed-content event in onResume and the purchase
     * event in the record listener.
     */
    AppEventsLogger logger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reddot);
        // The cast needs the application object to be a GATrackerApp, or it throws
        // ClassCastException.
        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();
        logger = AppEventsLogger.newLogger(this);

        //Action Bar + Custom Font
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.iconback);
        // The span covers the whole title, from 0 to its length, so the custom typeface applies to
        // every character.
        SpannableString ss = new SpannableString("Red dot");
        ss.setSpan(new TypefaceSpan(this, "bankgothic.ttf"), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(ss);

        etPayPin = (EditText) findViewById(R.id.etpaypin);
        tvSubmit = (TextViewPlus) findViewById(R.id.tvsubmit);
        tvBuyWhat = (TextViewPlus) findViewById(R.id.tvbuywhat);
        tvBuyThat = (TextViewPlus) findViewById(R.id.tvbuythat);
        tvWhat = (TextViewPlus) findViewById(R.id.tvwhat);
        tvWhatIs = (TextViewPlus) findViewById(R.id.tvwhatis);
        tvLocator = (TextViewPlus) findViewById(R.id.tvlocator);
        tvHow = (TextViewPlus) findViewById(R.id.tvhow);
        tvHowIs = (TextViewPlus) findViewById(R.id.tvhowis);
        tvShopOwner = (TextViewPlus) findViewById(R.id.tvshopowner);
        tvWebSite = (TextViewPlus) findViewById(R.id.tvwebsite);

        loadingSpinner = (LoadingSpinner) this.findViewById(R.id.loadingSpinner);
        // The listener fields stay null until this runs, and each request method passes one of
        // them to ApiConnect, so this must happen before the user can submit.
        setUpTaskListener();
        changeLanguage();//last
    }

    /**
     * Builds the three callbacks that form the check, redeem and record chain; each one decides
     * whether the next step runs.
     */
    private void setUpTaskListener(){
        checkPin = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> header) {
                loading(false);
                // String.matches tests the whole string as a regex, so only a body that is exactly
                // "error" counts as a connection failure.
                if (result.matches("error")) {
                    LazyCode.showAlertSimple(ReddotActivity.this, "Connection Error!.\nPlease Try Again.", null, false, false);
                    return;
                }
                JSONObject jsonObject = LazyCode.jsonParsing(result);
                JSONObject jsonResponse = null;
                try {
                    // getJSONObject throws if "Response" is missing, which leaves jsonResponse
                    // null and leads to the alert below.
                    jsonResponse = jsonObject.getJSONObject("Response");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonResponse == null) {
                    LazyCode.showAlertSimple(ReddotActivity.this, "Connection Error!.\nPlease Try Again.", null, false, false);
                    return;
                }
                // A null array here means the response had no usable "Vouchers" element, which is
                // reported as a connection error in the else branch.
                JSONArray jsonArray = LazyCode.jsonDecode(LazyCode.jsonElement(jsonResponse, "Vouchers"));
                if (jsonArray != null) {
                    try {
                        // Only the first voucher is read; on an empty array, get(0) throws
                        // JSONException and control goes to the retry branch.
                        JSONObject voucher = (JSONObject) jsonArray.get(0);
                        String status = LazyCode.jsonElement(voucher, "status");
                        // A status that is null, empty or "error" means the PIN was not
                        // recognised; the chain stops and redeem is never called.
                        if (status == null || status.matches("") || status.matches("error")) {
                            LazyCode.showAlertSimple(ReddotActivity.this, "Invalid Red dot Pay PIN!\nPlease try again.", null, false, false);
                            return;
                        }
                        // "Redeemed" must exactly match the whole status, so any other value,
                        // including a different case, goes on to redemption.
                        if (status.matches("Redeemed")) {
                            LazyCode.showAlertSimple(ReddotActivity.this, "The PIN has already redeemed!\nPlease use another PIN.", null, false, false);
                            return;
                        }
                        // The amount is parsed as a double and truncated toward zero, for example
                        // "1000.00" gives 1000.0 and then "1000", and "999.9" gives "999"; the
                        // record request and the purchase event later read this value.
                        topupAmount = String.valueOf((int)Double.parseDouble(LazyCode.jsonElement(voucher, "amount")));
                        redeemPin();
                    } catch (JSONException e) {
                        // Shows loading again and executes the stored severConnect, which at this
                        // point is the check request.
                        loading(true);
                        severConnect.execute();//tryagain
                    }
                } else {
                    LazyCode.showAlertSimple(ReddotActivity.this, "Connection Error!.\nPlease Try Again.", null, false, false);
                }
            }
        };
        // Only an exact "error" body stops the chain; any other body, whatever its content, moves
        // on to recording.
        redeemPin = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> header) {
                loading(false);
                if (result.matches("error")) {
                    LazyCode.showAlertSimple(ReddotActivity.this, "Connection Error!.\nPlease Try Again.", null, false, false);
                    return;
                }
                recordPin();
            }
        };
        // Final step; its result is taken as the coin count the server credited.
        recordPin = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> header) {
                // Both analytics events are sent before the error check, so they fire even when
                // the record request returns "error".
                gaTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("purchaseWithCoin")
                        .setAction("coin")
                        .setLabel("reddot")
                        .build());
                // Built from the truncated integer string, for example "1000", and logged as a
                // purchase in the MMK currency.
                BigDecimal amount = new BigDecimal(topupAmount);
                Currency currency = Currency.getInstance("MMK");
                logger.logPurchase(amount, currency);

                loading(false);
                if (result.matches("error")) {
                    LazyCode.showAlertSimple(ReddotActivity.this, "Connection Error!.\nPlease Try Again.", null, false, false);
                    return;
                }
                // The raw result is saved under "coin" and must be an integer string, because
                // parseInt reads it below.
                SaveData.getInstance(ReddotActivity.this).add("coin", result);
                int currentCoin = Integer.parseInt(SaveData.getInstance(ReddotActivity.this).get("coinx"));
                int freeCoin = Integer.parseInt(SaveData.getInstance(ReddotActivity.this).get("coinfree"));
                // Sums the stored paid and free coins with the new credit, for example 50 + 10 +
                // 100 gives 160.
                int coin = currentCoin + freeCoin + Integer.parseInt(result);
                LazyCode.showAlertSimple(ReddotActivity.this, "Thank you.\nYou have successfully top up.\nTop Up: " + topupAmount + "\nTotal Coins: " + coin, null, false, false);
            }
        };
    }
    /**
     * Declared here but assigned only in setUpTaskListener.
     */
    ApiConnect.TaskListener checkPin, redeemPin, recordPin;

    /**
     * Stays empty until a check request finds a valid voucher.
     */
    String topupAmount = "";
    private Tracker gaTracker;
    private String screenName = "home/coinstore/reddot";

    /**
     * Takes a View so it can serve as a click handler, and uses that view's window token to hide
     * the keyboard.
     */
    public void checkPin(View view) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // All whitespace is removed first, so "1234 5678" is sent as "12345678", and a field with
        // only spaces counts as empty.
        if (etPayPin.getText().toString().replaceAll("\\s+", "").matches("")) {
            LazyCode.showAlertSimple(this, "Please Enter Red dot Pay Pin.", null, false, false);
            return;
        }
        loading(true);
        Map<String, String> parameter = new HashMap<>();
        parameter.put("providerid", "YOUR_PROVIDER_ID");
        parameter.put("agentid", "YOUR_AGENT_ID");
        parameter.put("secretkey", "YOUR_SECRET_KEY");
        parameter.put("url", "https://payapi.reddotnetwork.com/1.2/voucher");
        parameter.put("vouid", etPayPin.getText().toString().replaceAll("\\s+", ""));
        // "reddotpincheck" selects the action inside ApiConnect; the redeem and record steps pass
        // their own action names with the same kind of parameter map.
        severConnect = new ApiConnect(this, "reddotpincheck", parameter, checkPin);
        severConnect.execute();
    }

    /**
     * Reads the PIN field again instead of reusing a stored value, so it relies on the field
     * staying unchanged; touches are blocked while loading, which keeps the user from editing it.
     */
    public void redeemPin() {
        loading(true);
        Map<String, String> parameter = new HashMap<>();
        parameter.put("providerid", "YOUR_PROVIDER_ID");
        parameter.put("agentid", "YOUR_AGENT_ID");
        parameter.put("secretkey", "YOUR_SECRET_KEY");
        parameter.put("url", "https://payapi.reddotnetwork.com/1.2/voucher");
        parameter.put("vouid", etPayPin.getText().toString().replaceAll("\\s+", ""));
        severConnect = new ApiConnect(this, "reddotpinredeem", parameter, redeemPin);
        severConnect.execute();
    }

    /**
     * Sends the voucher, the truncated amount and the user's stored code and fbid to the app's own
     * server.
     */
    public void recordPin() {
        loading(true);
        Map<String, String> parameter = new HashMap<>();
        parameter.put("voucher", etPayPin.getText().toString().replaceAll("\\s+", ""));
        parameter.put("amount", topupAmount);
        String fbid = SaveData.getInstance(this).get("fbid");
        String code = SaveData.getInstance(this).get("code");
        // An empty saved fbid is sent as "0".
        if (SaveData.getInstance(this).get("fbid").matches("")) {
            fbid = "0";
        }
        parameter.put("code", code);
        parameter.put("fbid", fbid);
        severConnect = new ApiConnect(this, "reddotpinrecord", parameter, recordPin);
        severConnect.execute();
    }

    public void locateStore(View view) {
        Intent goToWebsite = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.reddotnetwork.com/store-locator"));
        startActivity(goToWebsite);
    }

    /**
     * English text and font are the defaults and are replaced only when the saved language is
     * exactly "myanmar"; the same typeface is passed for both title and content.
     */
    public void showInfoForOwner(View view) {
        String title = "How to get Pay PIN from Red dot device?\n(For Red dot Shop Owners)";
        String content = "\u2022\tPress OK\n\u2022\tSelect Red Dot Pay\n\u2022\tSelect Pay PIN then\n\u2022\tChoose the Amount (Denomination) you wants to buy\n\u2022\tType quantity manually and press OK\n\u2022\tEnter Terminal Passcode then OK\n\u2022\tThe Customer receipt will print out\n\u2022\tPress OK for merchant receipt";
        String typeface = "centurygothic.TTF";
        String okmessage = "OK";
        if (SaveData.getInstance(this).get("language").matches("myanmar")) {
            title = "Red dot \u1005\u1000\u1039\u1019\u103d Pay PIN \u1031\u101b\u102c\u1004\u1039\u1038\u1001\u103a\u1015\u1036\u102f\u1021\u1006\u1004\u1039\u1037\u1006\u1004\u1039\u1037\n( Red dot \u1006\u102d\u102f\u1004\u1039\u1040\u1014\u1039\u1011\u1019\u1039\u1038\u1021\u1010\u103c\u1000\u1039\u101e\u102c)";
            content = "\u2022\t OK\u1000\u102d\u102f\u1014\u103d\u102d\u1015\u1039\u1015\u102b\u104b\n\u2022\t Red Dot Pay \u1000\u102d\u102f\u1031\u101b\u103c\u1038\u1015\u102b \u104b\n\u2022\t Pay PIN\u1000\u102d\u102f\u1031\u101b\u103c\u1038\u1015\u102b\u1000\n\u2022  \u1031\u1004\u103c amount (\u1040\u101a\u1039\u101a\u1030\u101e\u1030 \u1031\u1004\u103c\u1015\u1019\u102c\u100f) \u1000\u102d\u102f\u1031\u101b\u103c\u1038\u1015\u102b\u104b\n\u2022\t \u1019\u102d\u1019\u102d\u1040\u101a\u1039\u101a\u1030\u1019\u100a\u1039\u1037 PIN \u1021\u1031\u101b\u1021\u1010\u103c\u1000\u1039 \u1000\u102d\u102f\u101b\u102d\u102f\u1000\u1039\u1011\u100a\u1039\u1037\u1015\u102b\u104b\n\u2022\t \u1005\u1000\u1039\u104f \u101c\u103d\u103a\u102d\u1033\u1095\u101d\u103d\u1000\u1039\u1014\u1036\u1015\u102b\u1010\u1039 \u101b\u102d\u102f\u1000\u1039\u1011\u100a\u1039\u1037\u103b\u1015\u102e\u1038 OK\u1000\u102d\u102f\u1014\u103d\u102d\u1015\u1039\u1015\u102b\u104b\n\u2022\t PAY PIN \u103b\u1016\u1010\u1039\u1015\u102d\u102f\u1004\u1039\u1038\u1015\u101b\u1004\u1039\u1037\u1010\u103c\u1000\u1039\u101c\u102c\u101c\u102d\u1019\u1039\u1037\u1019\u100a\u1039\u104b\n\u2022\t \u1000\u102d\u102f\u101a\u1039\u1005\u102c\u1038\u101c\u103d\u101a\u1039\u103b\u1016\u1010\u1039\u1015\u102d\u102f\u1004\u1039\u1038\u101c\u102d\u102f\u1001\u103a\u1004\u1039\u101b\u1004\u1039 OK\u1000\u102d\u102f\u1014\u103d\u102d\u1015\u1039\u1015\u102b\u104b";
            typeface = "zawgyi.ttf";
            okmessage = "\u1021\u102d\u102f\u1031\u1000";
        }
        new MaterialDialog.Builder(this)
                .title(title)
                .content(content)
                .typeface(typeface, typeface)
                .positiveText(okmessage)
                .backgroundColor(ContextCompat.getColor(this, R.color.blackalmost))
                .contentColor(ContextCompat.getColor(this, R.color.graylight))
                .titleColor(ContextCompat.getColor(this, R.color.graylight))
                .show();
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the window ignore all touches until clearFlags runs in the false
     * branch.
     */
    private void loading(Boolean showOrHide) {
        if (showOrHide) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // the spinner is released after the first request finishes
            if (loadingSpinner != null) {
                loadingSpinner.start();
            }
        } else {
            // The null check keeps a spinner that has already been released from being destroyed a
            // second time, both here and in onDestroy.
            if (loadingSpinner != null) {
                loadingSpinner.destory();
                loadingSpinner = null;
            }
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    public void gotoReddotWebsite(View view) {
        Intent goToWebsite = new Intent(Intent.ACTION_VIEW, Uri.parse("http://reddotnetwork.com/red-dot-pay-consumer"));
        startActivity(goToWebsite);
    }

    /**
     * Does nothing for any other language, so the layout's own text stays; the submit label uses a
     * different font file from the other labels.
     */
    private void changeLanguage() {
        if (SaveData.getInstance(this).get("language").matches("myanmar")) {
            tvSubmit.setCustomFont(this, "fonts/winpinya.ttf");
            tvSubmit.setText("jznfhrnf");

            tvBuyWhat.setCustomFont(this, "fonts/zawgyi.ttf");
            tvBuyWhat.setText("\u1018\u102c\u101d\u101a\u1039\u101b\u1019\u101c\u1032?");

            tvBuyThat.setCustomFont(this, "fonts/zawgyi.ttf");
            tvBuyThat.setText("Red dot Pay Pin \u1021\u102c\u1038 \u1045\u1040\u1040 \u1000\u103a\u1015\u1039\u1019\u103d \u1005\u104d \u101d\u101a\u1039\u101a\u1030\u108f\u102d\u102f\u1004\u1039\u1015\u102b\u101e\u100a\u1039\u104b");

            tvWhat.setCustomFont(this, "fonts/zawgyi.ttf");
            tvWhat.setText("Red dot Pay PIN \u1006\u102d\u102f\u1010\u102c\u1018\u102c\u101c\u1032?");

            tvWhatIs.setCustomFont(this, "fonts/zawgyi.ttf");
            tvWhatIs.setText("Red dot Pay PIN \u101e\u100a\u1039\u107e\u1000\u102d\u1033\u1010\u1004\u1039\u103b\u1016\u100a\u1039\u1037\u101e\u103c\u1004\u1039\u1038\u101b\u1031\u101e\u102c PIN \u1021\u1019\u103a\u102d\u1033\u1038\u1021\u1005\u102c\u1038\u103b\u1016\u1005\u1039\u103b\u1015\u102e\u1038 \u1021\u103c\u1014\u1039\u101c\u102d\u102f\u1004\u1039\u1038\u1031\u1018\u101c\u1039\u1019\u103a\u102c\u1038\u1031\u1015\u1038\u1031\u1001\u103a\u103b\u1001\u1004\u1039\u1038\u104a \u1021\u103c\u1014\u1039\u101c\u102d\u102f\u1004\u1039\u1038\u1002\u102d\u1019\u1039\u1038\u1021\u1010\u103c\u1000\u1039 \u101c\u102d\u102f\u1021\u1015\u1039\u1031\u101e\u102c\u1031\u1004\u103c\u1031\u107e\u1000\u1038\u1019\u103a\u102c\u1038 \u1040\u101a\u1039\u101a\u1030\u103b\u1001\u1004\u1039\u1038\u1021\u103b\u1015\u1004\u1039 \u1021\u103b\u1001\u102c\u1038\u1031\u101e\u102c\u1021\u103c\u1014\u1039\u101c\u102d\u102f\u1004\u1039\u1038\u1031\u1004\u103c\u1031\u1015\u1038\u1031\u1001\u103a\u1019\u103d\u102f\u1031\u1010\u103c\u1015\u102b \u101c\u102f\u1015\u1039\u1031\u1006\u102c\u1004\u1039\u1014\u102d\u102f\u1004\u1039\u103b\u1015\u102e\u1038 Pay PIN \u1000\u102d\u102f\u1014\u102e\u1038\u1005\u1015\u1039\u101b\u102c Red dot \u1005\u1010\u102d\u102f\u1038\u1006\u102d\u102f\u1004\u1039\u1019\u103a\u102c\u1038\u1019\u103d\u1040\u101a\u1039\u101a\u1030\u101b\u101b\u103d\u102d\u1014\u102d\u102f\u1004\u1039\u1015\u102b\u101e\u100a\u1039\u104b");

            tvLocator.setCustomFont(this, "fonts/zawgyi.ttf");
            tvLocator.setText("\u1021\u1014\u102e\u1038\u1006\u1036\u102f\u1038 Red dot \u1006\u102d\u102f\u1004\u1039\u1021\u102c\u1038\u101b\u103d\u102c\u101b\u1014\u1039");

            tvHow.setCustomFont(this, "fonts/zawgyi.ttf");
            tvHow.setText("Pay PIN \u1021\u101e\u1036\u102f\u1038\u103b\u1015\u1033\u1015\u1036\u102f");

            tvHowIs.setCustomFont(this, "fonts/zawgyi.ttf");
            tvHowIs.setText("\u1041\u104b \u1021\u1014\u102e\u1038\u1005\u1015\u1039\u1006\u1036\u102f\u1038 Red dot \u1005\u1010\u102d\u102f\u1038\u1006\u102d\u102f\u1004\u1039\u1000\u102d\u102f\u101e\u103c\u102c\u1038\u1031\u101b\u102c\u1000\u1039\u104d Pay PIN \u1021\u102c\u1038\u1040\u101a\u1039\u101a\u1030\u1015\u102b\u104b\n\u1042\u104b Gold Coins \u1019\u103a\u102c\u1038\u1040\u101a\u1039\u101a\u1030\u101b\u1014\u1039 Application \u1019\u103d Red dot Pay \u1011\u1032\u101e\u102d\u102f\u1094\u101e\u103c\u102c\u1038\u1015\u102b\u104b\n\u1043\u104b \u1031\u1015\u1038\u1011\u102c\u1038\u1031\u101e\u102c Pin Code \u103b\u1016\u100a\u1039\u1037\u101e\u103c\u1004\u1039\u1038\u101b\u1019\u100a\u1039\u1037 \u1021\u1000\u103c\u1000\u1039\u1011\u1032\u101e\u102d\u102f\u1094 Red dot Pay PIN \u1014\u1036\u1015\u102b\u1010\u1039\u1000\u102d\u102f\u103b\u1016\u100a\u1039\u1037\u101e\u103c\u1004\u1039\u1038\u103b\u1015\u102e\u1038 \"\u103b\u1016\u100a\u1039\u1037\u1019\u100a\u1039\" \u1001\u101c\u102f\u1010\u1039 \u1000\u102d\u102f\u1014\u103d\u102d\u1015\u1039\u104d \u1000\u102d\u103c\u1033\u1004\u1039\u1019\u103a\u102c\u1038\u101b\u101a\u1030\u1015\u102b\u104b");

            tvShopOwner.setCustomFont(this, "fonts/zawgyi.ttf");
            tvShopOwner.setText("Red dot \u1006\u102d\u102f\u1004\u1039\u101b\u103d\u1004\u1039\u1019\u103a\u102c\u1038 \u1021\u1010\u103c\u1000\u1039");

            tvWebSite.setCustomFont(this, "fonts/zawgyi.ttf");
            tvWebSite.setText("Red dot \u101d\u1000\u1039\u1018\u1039\u1006\u102d\u102f\u1000\u1039");
        }
    }

    /**
     * Runs on every resume, so returning from the browser or a dialog also sends a new screen view
     * and a new viewed-content event.
     */
    @Override
    protected void onResume() {
        super.onResume();
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "mmk");
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "coin");
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, "reddot");
        logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, params);
    }

    /**
     * Releases the spinner only if loading(false) has not already done so.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingSpinner != null) {
            loadingSpinner.destory();
            loadingSpinner = null;
        }
        // Runtime.gc only asks the JVM to collect; it does not force a collection.
        Runtime.getRuntime().gc();
    }
}
