package com.norvizo.whitemerakcomic.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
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

import io.fabric.sdk.android.Fabric;

import java.util.Map;

public class CoinStoreActivity extends AppCompatActivity {

    private Tracker gaTracker;
    /**
     * Sent to the analytics tracker as the screen name on every onResume.
     */
    private String screenName = "home/coinstore";

    /**
     * Only made visible, never hidden, in this class: a payment button appears only when the reply
     * names its type, and btnCall appears after any reply that is not "error".
     */
    ImageButton btnTelenor, btnMpt, btnVisa, btnEasyPoints, btnReddot, btnCall, btnWaveMoney;
    TextViewPlus tvError, tvTitle;
    Button btnRetry;
    LoadingSpinner loadingSpinner;
    ApiConnect phpConnect;
    ImageView block;

    String deepLinkAction = "";

    /**
     * Both are built by setUpTaskListener, which must run before any ApiConnect is created with
     * them, or the request would get a null listener.
     */
    ApiConnect.TaskListener getPaymentType, getHotline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coin_store);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.iconback);

        Uri deepLink = getIntent().getData();

        if (deepLink != null && deepLink.isHierarchical()) {

            String userCode = SaveData.getInstance(this).get("code");
            // With no saved user code, a deep link goes to the splash screen instead; the return
            // stops the rest of onCreate from setting up an activity that is finishing.
            if (userCode.matches("")) {
                startActivity(new Intent(this, SplashActivity.class));
                finish();
                return;
            } else {
                // Only deep-link launches with a saved code start Facebook app events and
                // Crashlytics here.
                AppEventsLogger.activateApp(this.getApplication());
                Fabric.with(this, new Crashlytics());
                deepLinkAction = getIntent().getDataString().replace("ads://store/", "");
            }
        }

        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();

        SpannableString s;
        // String.matches anchors the pattern, so the stored language must be exactly "myanmar" to
        // get this title text and font.
        if (SaveData.getInstance(this).get("language").matches("myanmar")) {
            s = new SpannableString("'*Fg;qdkif");
            s.setSpan(new TypefaceSpan(this, "winsittway.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            s = new SpannableString("Coin Store");
            s.setSpan(new TypefaceSpan(this, "bankgothic.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        getSupportActionBar().setTitle(s);

        btnTelenor = (ImageButton) findViewById(R.id.btntelenor);
        btnMpt = (ImageButton) findViewById(R.id.btnmpt);
        btnVisa = (ImageButton) findViewById(R.id.btnvisa);
        btnReddot = (ImageButton) findViewById(R.id.btnreddot);
        btnEasyPoints = (ImageButton) findViewById(R.id.btneasypoints);
        btnWaveMoney = (ImageButton) findViewById(R.id.btnwavemoney);
        btnCall = (ImageButton) findViewById(R.id.btncall);

        tvError = (TextViewPlus) findViewById(R.id.tverror);
        btnRetry = (Button) findViewById(R.id.btnretry);
        tvTitle = (TextViewPlus) findViewById(R.id.tvtitle);
        block = (ImageView) findViewById(R.id.block);
        loadingSpinner = (LoadingSpinner) findViewById(R.id.loadingSpinner);

        if (SaveData.getInstance(this).get("language").matches("myanmar")) {
            tvTitle.setCustomFont(this, "fonts/winsittway.ttf");
            tvTitle.setText("aiGay;acsrI a&G;&ef");
        }

        // Must come before loadPaymentType, which passes getPaymentType to ApiConnect.
        setUpTaskListener();

        loadPaymentType();

        // Runs right after the load request starts, without waiting for its reply, so a deep link
        // opens its payment screen even if the server does not list that type. Passing null is
        // fine because these handlers ignore their View. Any other action, including empty, does
        // nothing.
        switch (deepLinkAction) {
            case "telecom":
                goToTelenor(null);
                break;
            case "easypoints":
                gotoEasyPoints(null);
                break;
            case "visa":
                gotoStripe(null);
                break;
            case "reddot":
                gotoReddot(null);
                break;
            case "wavemoney":
                gotoWaveMoney(null);
                break;
        }

    }

    private void loadPaymentType() {
        // Stored in phpConnect so back, up and onDestroy can cancel it; loading(true) then blocks
        // input until getPaymentType calls loading(false).
        phpConnect = new ApiConnect(this, "payment/type", null, getPaymentType);
        phpConnect.execute();
        loading(true);
    }

    private void setUpTaskListener() {
        getPaymentType = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                // Every completion first unblocks the screen and drops the finished request, so a
                // later back press does not cancel a task that is already done.
                loading(false);
                if (phpConnect != null) {
                    phpConnect.cancel(true);
                    phpConnect = null;
                }
                switch (result) {
                    case "error":
                        // On "error" the retry button hides the message and itself and sends the
                        // request again; this can repeat any number of times.
                        tvError.setVisibility(View.VISIBLE);
                        btnRetry.setVisibility(View.VISIBLE);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tvError.setVisibility(View.INVISIBLE);
                                btnRetry.setVisibility(View.INVISIBLE);
                                loadPaymentType();
                            }
                        });
                        break;
                    default:
                        // Example: "visa,reddot" shows those two buttons plus btnCall. Names not
                        // listed in the switch are ignored, and buttons shown by an earlier reply
                        // stay visible.
                        String[] payments = result.split(",");
                        for (String payment : payments) {
                            switch (payment) {
                                case "telenor":
                                    btnTelenor.setVisibility(View.VISIBLE);
                                    break;
                                case "mpt":
                                    btnMpt.setVisibility(View.VISIBLE);
                                    break;
                                case "visa":
                                    btnVisa.setVisibility(View.VISIBLE);
                                    break;
                                case "reddot":
                                    btnReddot.setVisibility(View.VISIBLE);
                                    break;
                                case "easypoints":
                                    btnEasyPoints.setVisibility(View.VISIBLE);
                                    break;
                                case "wavemoney":
                                    btnWaveMoney.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }
                        btnCall.setVisibility(View.VISIBLE);
                        break;
                }
            }
        };

        getHotline = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                loading(false);
                if (phpConnect != null) {
                    phpConnect.cancel(true);
                    phpConnect = null;
                }
                // Any reply other than "error" is taken as the phone number to call.
                switch (result) {
                    case "error":
                        LazyCode.showAlertSimple(CoinStoreActivity.this, "Connection Error!\nPlease Try Again.", null, false, false);
                        break;
                    default:
                        makePhoneCall(result);
                        break;
                }
            }
        };
    }

    public void makePhoneCall(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // Without the CALL_PHONE permission, it opens the dialer with the number filled in, since
        // ACTION_DIAL needs no permission. With the permission, it places the call at once.
        // Example: "123" becomes "tel:123".
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            intent.setData(Uri.parse("tel:" + number));
            startActivity(intent);
        } else {
            intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + number));
            intent.setData(Uri.parse("tel:" + number));
            startActivity(intent);
        }
    }

    public void callHotLine(View v) {
        // Logs the event before the request, so a tap counts even if the lookup fails.
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("purchaseWithCoin")
                .setAction("coin")
                .setLabel("directcall")
                .build());
        loading(true);
        // Replaces any reference already in phpConnect; getHotline gets the number and passes it
        // to makePhoneCall.
        phpConnect = new ApiConnect(this, "hotline", null, getHotline);
        phpConnect.execute();
    }

    public void gotoStripe(View v) {
        startActivity(new Intent(this, StripeActivity.class));
    }

    /**
     * Both carriers share TelecomActivity; the "telecom" extra tells it which one to use.
     */
    public void goToTelenor(View v) {
        Intent intent = new Intent(this, TelecomActivity.class);
        intent.putExtra("telecom", "telenor");
        startActivity(intent);
    }

    public void goToMpt(View v) {
        Intent intent = new Intent(this, TelecomActivity.class);
        intent.putExtra("telecom", "mpt");
        startActivity(intent);
    }

    public void gotoEasyPoints(View v) {
        startActivity(new Intent(this, EasyPointsActivity.class));
    }

    public void gotoReddot(View v) {
        startActivity(new Intent(this, ReddotActivity.class));
    }

    public void gotoWaveMoney(View v) {
        // Only this handler and callHotLine send analytics events in this class.
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("purchaseWithCoin")
                .setAction("coin")
                .setLabel("wavemoney")
                .build());
        startActivity(new Intent(this, WaveMoneyActivity.class));
    }

    /**
     * opt must not be null, because it is unboxed. true sets FLAG_NOT_TOUCHABLE so the window
     * ignores touches and shows the block overlay over the buttons; false reverses each step.
     */
    private void loading(Boolean opt) {
        if (opt) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loadingSpinner.start();
            block.setVisibility(View.VISIBLE);
        } else {
            loadingSpinner.destory();
            block.setVisibility(View.INVISIBLE);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // Cancels any pending request so its listener does not act after the activity finishes.
        // When this is the task root, as after a deep link, it starts HomeActivity so back does
        // not leave the app.
        super.onBackPressed();
        if (phpConnect != null) {
            phpConnect.cancel(true);
        }
        if (isTaskRoot()) {
            startActivity(new Intent(CoinStoreActivity.this, HomeActivity.class));
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the up button the same way as back, except that it leaves finishing to the
        // superclass.
        if (phpConnect != null) {
            phpConnect.cancel(true);
        }
        if (isTaskRoot()) {
            startActivity(new Intent(CoinStoreActivity.this, HomeActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels and clears the pending request and releases the spinner when the activity is
        // destroyed.
        if (phpConnect != null) {
            phpConnect.cancel(true);
            phpConnect = null;
        }
        // Destory loading spinner
        if (loadingSpinner != null) {
            loadingSpinner.destory();
            loadingSpinner = null;
        }
        // Release in memory data
        Runtime.getRuntime().gc();
    }
}
