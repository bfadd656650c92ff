/*
 * Runs a mobile-wallet coin top-up: the user picks an amount, enters a wallet account and confirms
 * it in a dialog, and the screen then chains backend calls. The chain fetches a countdown length,
 * requests a token, submits the payment and, on success, records the wallet and credits coins.
 * Each ApiConnect listener starts the next request, and the shared fields progressDialog,
 * requestDialog, ctTimer and phpConnect hold whatever step is in flight. killRequest and
 * blockInteraction(false) end every failure path, so touches on the window are blocked from the
 * first call until the flow finishes.
 */
package com.norvizo.whitemerakcomic.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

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
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class WaveMoneyActivity extends AppCompatActivity {

    /**
     * Amount in MMK, starting at 1000 and changed in steps of 500; minusAmount keeps it at 1000 or
     * above, and it is sent as the amount for every request and purchase log.
     */
    private int amount = 1000;
    private TextViewPlus waveAmount;
    private EditText wave_acc;
    ImageButton btnPlus, btnMinus;
    /**
     * A non-null handler means its button is held; the touch listeners use it to ignore a second
     * ACTION_DOWN and to know there is a repeat to stop.
     */
    private Handler plusHandler;
    private Handler minusHandler;
    /**
     * Delay in milliseconds before the next repeat; both buttons share it, each press resets it to
     * 500, and each runnable lowers it to 100 after reposting.
     */
    int numberSpeed = 0;
    /**
     * Set only while the countdown request runs; onDestroy treats a non-null value as a request
     * that can still be cancelled.
     */
    ProgressDialog progressDialog;
    Dialog requestDialog = null;
    TextViewPlus tvCountDown = null, tvAlert = null;
    CountDownTimer ctTimer;
    /**
     * Holds only the latest request, so killRequest cancels whichever step was started last.
     */
    ApiConnect phpConnect;
    ApiConnect.TaskListener getCountDown, getToken, getPayment, walletRecorded;
    private Tracker gaTracker; //Ga
    private String screenName = "home/coinstore/wavemoney";
    AppEventsLogger logger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wavemoney_home);

        wave_acc = (EditText) findViewById(R.id.wav_account);
        waveAmount = (TextViewPlus) findViewById(R.id.wav_amount);
        // US grouping shows 1000 as "1,000".
        waveAmount.setText(NumberFormat.getNumberInstance(Locale.US).format(amount));
        btnPlus = (ImageButton) findViewById(R.id.btnplus);
        btnMinus = (ImageButton) findViewById(R.id.btnminus);
        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker(); //Ga Tracking
        logger = AppEventsLogger.newLogger(this);
        SpannableString title = null; //Wavemoney Custom Font
        // matches is a whole-string regex test; when the stored language is "myanmar", title stays
        // null and is passed to setTitle as is.
        if (!SaveData.getInstance(this).get("language").matches("myanmar")) {
            title = new SpannableString("Wave Money");
            title.setSpan(new TypefaceSpan(this, "bankgothic.ttf"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        getSupportActionBar().setTitle(title);
        // Holding plus first adds 500 at once and reposts with the 500 ms delay, then lowers the
        // delay, so later steps come every 100 ms: from 1000 the value reads 1,500, then 2,000 at
        // 0.5 s, then 2,500 at 0.6 s.
        final Runnable plusRunnable = new Runnable() {
            public void run() {
                addAmount(null);
                plusHandler.postDelayed(this, numberSpeed);
                if (numberSpeed > 100) {
                    numberSpeed = 100;
                }
            }
        };
        final Runnable minusRunnable = new Runnable() {
            @Override
            public void run() {
                minusAmount(null);
                minusHandler.postDelayed(this, numberSpeed);
                if (numberSpeed > 100) {
                    numberSpeed = 100;
                }
            }
        };
        // Both touch listeners return false after starting or stopping a repeat, so the event
        // still reaches the button's own handling; a duplicate down or an up with no repeat
        // running is consumed with true instead.
        btnPlus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (plusHandler != null) return true;
                        numberSpeed = 500;
                        plusHandler = new Handler();
                        plusHandler.postDelayed(plusRunnable, 0);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The delay is reset before the null check, so the next press always
                        // starts slow.
                        numberSpeed = 500;
                        if (plusHandler == null) return true;
                        plusHandler.removeCallbacks(plusRunnable);
                        plusHandler = null;
                        break;
                }
                return false;
            }
        });
        btnMinus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (minusHandler != null) return true;
                        numberSpeed = 500;
                        minusHandler = new Handler();
                        minusHandler.postDelayed(minusRunnable, 0);
                        break;
                    case MotionEvent.ACTION_UP:
                        numberSpeed = 500;
                        if (minusHandler == null) return true;
                        minusHandler.removeCallbacks(minusRunnable);
                        minusHandler = null;
                        break;
                }
                return false;
            }
        });
        // The response is the countdown length in seconds as text, or "error"; the progress dialog
        // is closed in both cases, before the result is checked.
        getCountDown = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String response, Map<String, String> param) {
                progressDialog.dismiss();
                progressDialog = null;
                if (response.matches("error")) {
                    blockInteraction(false);
                    LazyCode.showAlertSimple(WaveMoneyActivity.this, "Connection Error!\nPlease Try Again", null, false, false);
                    return;
                }
                startRequest(response);
            }
        };
        // A successful token reply is forwarded to the payment call with the same amount and
        // invoice that startRequest sent.
        getToken = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String response, Map<String, String> param) {
                if (response.matches("error")) {
                    getResponse("error");
                    return;
                }
                Map<String, String> param1 = new HashMap<>();
                param1.put("token", response);
                param1.put("amount", String.valueOf(amount));
                String invoice = SaveData.getInstance(WaveMoneyActivity.this).get("fbid");
                // The invoice is the stored fbid, or the stored code when fbid is empty.
                param1.put("invoice", invoice.matches("") ? SaveData.getInstance(WaveMoneyActivity.this).get("code") : invoice);
                phpConnect = new ApiConnect(WaveMoneyActivity.this, "paysbuy/wavemoney_payment", param1, getPayment);
                phpConnect.execute();
            }
        };
        // The payment reply and a token "error" both go through getResponse, so one place decides
        // success or failure.
        getPayment = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String response, Map<String, String> param) {
                getResponse(response);
            }
        };
        // The GA and Facebook purchase events are sent before the reply is parsed, so they fire
        // for any reply to the record request.
        walletRecorded = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String response, Map<String, String> param) {
                gaTracker.send(new HitBuilders.EventBuilder().setCategory("purchaseWithCoin").setAction("coin").setLabel("wavemoney").build()); //GA Purchase
                BigDecimal valProvide = new BigDecimal(amount);
                Currency currencyUnit = Currency.getInstance("MMK");
                logger.logPurchase(valProvide, currencyUnit); //FB Purchase
                if (requestDialog != null) {
                    requestDialog.dismiss();
                    requestDialog = null;
                }
                blockInteraction(false);
                JSONObject coinSuccess = LazyCode.jsonParsing(response);
                if (coinSuccess == null) { //No json response
                    LazyCode.showAlertSimple(WaveMoneyActivity.this, "Connection Error!\nPlease Try Again", null, false, false);
                    return;
                }
                String coinBank = LazyCode.jsonElement(coinSuccess, "bank");
                String coinBankX = LazyCode.jsonElement(coinSuccess, "bankx");
                String coinPromo = LazyCode.jsonElement(coinSuccess, "promo");
                // bank, promo, bankx and the stored coinfree must be integer strings; with bank
                // 100, promo 20, bankx 50 and coinfree 10, coinPurchased is 120 and
                // coinTotalPurchased is 180.
                int coinPurchased = Integer.parseInt(coinBank) + Integer.parseInt(coinPromo);
                int coinHere = Integer.parseInt(SaveData.getInstance(WaveMoneyActivity.this).get("coinfree"));
                int coinTotalPurchased = Integer.parseInt(coinBankX) + coinPurchased + coinHere;
                SaveData.getInstance(WaveMoneyActivity.this).add("coin", String.valueOf(coinPurchased));
                SaveData.getInstance(WaveMoneyActivity.this).add("coinx", coinBankX);
                // A promo of exactly "0" leaves the Bonus line out of the message.
                if (coinPromo.matches("0")) {
                    LazyCode.showAlertSimple(WaveMoneyActivity.this, "Thank you.\nYou have successfully top up." + "\nTop Up: " + String.valueOf(amount) + "\nTotal Coins: " + coinTotalPurchased, null, false, false);
                } else {
                    LazyCode.showAlertSimple(WaveMoneyActivity.this, "Thank you.\nYou have successfully top up." + "\nTop Up: " + String.valueOf(amount) + "\nBonus: " + coinPromo + "\nTotal Coins: " + coinTotalPurchased, null, false, false);
                }
            }
        };
    }

    /**
     * An empty account gets an inline error, and input longer than 20 characters gets an alert;
     * only other input opens the confirmation dialog.
     */
    public void wave_buy(View view) {
        if (wave_acc.getText().toString().equals("") || wave_acc.getText().toString().equals(null)) {
            wave_acc.setError("Please Enter Wave Money Account!");
            wave_acc.setFocusable(true);
        } else if (wave_acc.getText().length() > 20) {
            LazyCode.showAlertSimple(this, "Invaild Wave Money Account Number!\nPlease Try Again.", null, false, false);
        } else {
            callConfirmDialog();
        }
    }

    /**
     * There is no upper bound on the amount.
     */
    public void addAmount(View view) {
        amount = amount + 500;
        waveAmount.setText(NumberFormat.getNumberInstance(Locale.US).format(amount));
    }

    public void minusAmount(View view) {
        // At 1500 this steps down to 1000, and at 1000 it leaves the amount and the text as they
        // are.
        if (amount > 1000) {
            amount = amount - 500;
            waveAmount.setText(NumberFormat.getNumberInstance(Locale.US).format(amount));
        }
    }

    /**
     * Shows the account with a "09" prefix and the same formatted amount as both coins and price;
     * nothing is sent until the request button is pressed.
     */
    private void callConfirmDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_wave_pinrequest);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextViewPlus accText = (TextViewPlus) dialog.findViewById(R.id.wave_acc);
        TextViewPlus coinText = (TextViewPlus) dialog.findViewById(R.id.wave_coin);
        TextViewPlus priceText = (TextViewPlus) dialog.findViewById(R.id.wave_price);
        TextViewPlus phonealert = (TextViewPlus) dialog.findViewById(R.id.tvphalert);
        phonealert.setText("A message will be sent to 09" + wave_acc.getText() + ".\nYou must have this phone to confirm.");
        Button requestBtn = (Button) dialog.findViewById(R.id.btn_request);
        accText.setText("09" + wave_acc.getText().toString());
        coinText.setText(NumberFormat.getNumberInstance(Locale.US).format(amount));
        priceText.setText(NumberFormat.getNumberInstance(Locale.US).format(amount));
        requestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog is closed before requests start, so only the progress
                // dialog and later the loading dialog cover the screen.
                dialog.dismiss();
                requestCountDown();
            }
        });
        dialog.show();
    }

    /**
     * Blocks touches and starts the countdown call; getCountDown dismisses progressDialog, so the
     * dialog has to be assigned before that listener runs.
     */
    private void requestCountDown() { //Start Connecting to API
        blockInteraction(true);
        phpConnect = new ApiConnect(this, "payment/wavemoney/countdown", null, getCountDown);
        phpConnect.execute();
        progressDialog = ProgressDialog.show(this, "Connecting", "Please wait...", true, false);
    }

    /**
     * Starts the token request and, in parallel, a full-screen loading dialog that the user cannot
     * cancel, with a timer of the given length; if the timer runs out first, the request is
     * cancelled and the user is told to retry.
     */
    private void startRequest(String countDown) { //Start Counting Down for Payment Response (From Wave Money)
        Map<String, String> param = new HashMap<>();
        // The wallet id is sent as "9" plus the typed digits, matching the "09" shown in the
        // dialog without its leading zero.
        param.put("walletid", "9" + wave_acc.getText().toString());
        param.put("amount", String.valueOf(amount));
        String invoice = SaveData.getInstance(this).get("fbid");
        param.put("invoice", invoice.matches("") ? SaveData.getInstance(this).get("code") : invoice);
        phpConnect = new ApiConnect(this, "paysbuy/wavemoney_token", param, getToken);
        phpConnect.execute();
        // The countdown reply must be an integer string; for "60" the timer runs 60000 ms and
        // ticks each second, so the text shows "60 sec" and then "59 sec" (59999 / 1000).
        int seconds = Integer.parseInt(countDown);
        requestDialog = new Dialog(this);
        requestDialog.setContentView(R.layout.dialog_wave_loading);
        requestDialog.setCancelable(false);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = requestDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tvAlert = (TextViewPlus) requestDialog.findViewById(R.id.tvalert); //Find "Processing Message"
        tvCountDown = (TextViewPlus) requestDialog.findViewById(R.id.tvcounddown); //Find "Count Down Message"
        tvCountDown.setText(seconds + " sec");
        ctTimer = new CountDownTimer(seconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                tvCountDown.setText(millisUntilFinished / 1000 + " sec");
            }
            public void onFinish() {
                killRequest();
                blockInteraction(false);
                LazyCode.showAlertSimple(WaveMoneyActivity.this, "Response Too Long!\nPlease Try Again.", null, false, false);
            }
        };
        ctTimer.start();
        requestDialog.show();
    }

    /**
     * Handles a token failure ("error") and every payment reply; each failure branch alerts, tears
     * the request down and unblocks touches, while success moves on to recordWallet.
     */
    private void getResponse(String data) { //Response From API Backend
        if (data.matches("error")) {
            LazyCode.showAlertSimple(this, "Connection Error!\nPlease Try Again", null, false, false);
            killRequest();
            blockInteraction(false);
            return;
        }
        JSONObject response = LazyCode.jsonParsing(data);
        if (response == null) { //No json response
            LazyCode.showAlertSimple(this, "Connection Error!\nPlease Try Again", null, false, false);
            killRequest();
            blockInteraction(false);
            return;
        }
        String sucess = LazyCode.jsonElement(response, "success"); //Payment Sucess / Fail
        if ("true".equals(sucess)) {
            // Only the timer is stopped here, so its onFinish cannot kill the wallet record; the
            // loading dialog stays open as the updating screen until walletRecorded dismisses it.
            if (ctTimer != null) { //Reset Count Down
                ctTimer.cancel();
                ctTimer = null;
            }
            tvAlert.setText("Please Wait..."); //Make Alert Text is correct
            tvCountDown.setText("Updating Coins..."); //Use tvCountDown to show coin updating alert
            recordWallet();
        } else { //If Connected but Payment Fails
            // The "object" field holds JSON text that is parsed again, and its "error" field is
            // parsed a third time to reach the message.
            JSONObject object = LazyCode.jsonParsing(LazyCode.jsonElement(response, "object"));
            JSONObject error = LazyCode.jsonParsing(LazyCode.jsonElement(object, "error"));
            killRequest();
            blockInteraction(false);
            if (object == null || error == null)
                LazyCode.showAlertSimple(this, "Payment Fail!\nPlease Try Again", null, false, false);
            else
                LazyCode.showAlertSimple(this, LazyCode.jsonElement(error, "message") + "\nPlease Try Again", null, false, false);
        }
    }

    /**
     * Unlike the payment calls, this sends the typed account without the "9" prefix, both code and
     * fbid, and "0" when fbid is empty.
     */
    private void recordWallet() { //Record Wallet Information
        Map<String, String> param = new HashMap<>();
        param.put("wallet_id", wave_acc.getText().toString());
        param.put("amount", String.valueOf(amount));
        String fbid = SaveData.getInstance(this).get("fbid");
        String code = SaveData.getInstance(this).get("code");
        param.put("code", code);
        param.put("fbid", fbid.matches("") ? "0" : fbid);
        phpConnect = new ApiConnect(this, "payment/wavemoney/record", param, walletRecorded);
        phpConnect.execute();
    }

    /**
     * Each part is null-checked and cleared, so calling this again, or after a step has already
     * finished, does nothing more.
     */
    private void killRequest() {
        if (requestDialog != null) {
            requestDialog.dismiss();
            requestDialog = null;
        }
        if (ctTimer != null) {
            ctTimer.cancel();
            ctTimer = null;
        }
        if (phpConnect != null) {
            phpConnect.cancel(true);
            phpConnect = null;
        }
    }

    /**
     * FLAG_NOT_TOUCHABLE makes this window ignore touches.
     */
    private void blockInteraction(Boolean block) { //Block User Interaction "True/False"
        if (block)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Screen and view events are sent on every resume, not just on creation.
        gaTracker.setScreenName(screenName); //GA Screen Tracking
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build()); //GA Screen Tracking
        Bundle params = new Bundle();
        params.putString("fb_currency", "mmk");
        params.putString("fb_content_type", "coin");
        params.putString("fb_content_id", "wavemoney");
        logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, params); //FB Content View
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Before the payment is confirmed, stop the count down and the request; a wallet record is left to finish
        if (ctTimer != null || progressDialog != null) killRequest();
        // Only asks the runtime for a collection; the JVM may ignore it.
        Runtime.getRuntime().gc();
    }
}
