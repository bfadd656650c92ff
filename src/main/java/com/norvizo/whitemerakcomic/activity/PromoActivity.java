/*
 * Lets the user redeem a typed coupon with the server and shows any cached discount with its
 * expiry date. couponTopup sends a "couponclaim" request, and the couponTopup listener maps the
 * reply either to an error dialog or to a JSON payload. A payload carrying coins goes through a
 * second chain: createToken, the getToken listener, saveFreeCoin, then the freeTopup listener. A
 * payload without coins is a discount, which is saved in SaveData under "discount" and "expdate"
 * and drawn by showCurrentDiscount. loadDiscount refreshes those two keys through "couponcheck",
 * and loading(true/false) blocks touch input while a request is in flight.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;
import com.norvizo.whitemerakcomic.object.EditTextPlus;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields hold cached views, the four request listeners, and values carried between a request
 * and its reply callback.
 */
public class PromoActivity extends AppCompatActivity {

    ApiConnect phpConnect;
    EditTextPlus tvCoupon;
    TextViewPlus tvWarning, tvDisExpire, tvDiscount;
    LoadingSpinner loadingSpinner;
    TextViewPlus tvAlert, tvConfirm;
    LinearLayout layoutPromo;
    String expdate, jsonArray, fbId, userId;
    String ticket = "";
    /**
     * loadCount counts calls to loadDiscount and is never reset, so it limits couponcheck requests
     * for the life of this instance.
     */
    int day, month, year, loadCount = 0;
    /**
     * Both values are replaced by the strings read from a successful couponclaim reply; the string
     * "0" in coin means the coupon grants no coins.
     */
    String coin = "0", discount = "0";
    ApiConnect.TaskListener couponTopup,getToken,freeTopup,discountChecked;
    /**
     * Both month tables are indexed by month - 1, so the month parsed from expdate must be in the
     * range 1 to 12.
     */
    String[] monthseng = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    String[] monthsmm = {"Zefe0g&Dv", "azazmf0g&Dv", "rwfv", "{NyDv", "arv", "ZGefv", "ZlvdIifv", "Mo*kwfv", "pufwifbmv", "atmufwdkbmv", "Edk0ifbmv", "'DZifbmv"};
    /**
     * freeCoins keeps the granted amount across the timestamp round trip, because getToken's reply
     * does not carry it.
     */
    String freeCoins="0";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo);

        // A hierarchical data URI means the screen was opened from a link and not from inside the
        // app.
        Uri data = getIntent().getData();
        if (data != null && data.isHierarchical()) {
            // With no stored "code" the user has no identity to claim with, so control goes to
            // SplashActivity; the return skips the view setup below.
            if (SaveData.getInstance(this).get("code").matches("")) {
                startActivity(new Intent(this, SplashActivity.class));
                finish();
                return;
            }else{
                // On a link launch with a known user, the Facebook event logger and Crashlytics
                // are started here.
                AppEventsLogger.activateApp(getApplication());
                Fabric.with(this, new Crashlytics());
                getIntent().getDataString();
            }
        }

        // This asks the server for the latest discount; the cached values are drawn by
        // showCurrentDiscount further down.
        loadDiscount();
        tvCoupon = findViewById(R.id.tvCoupon);
        tvDiscount = findViewById(R.id.tvDiscount);
        tvDisExpire = findViewById(R.id.tvDisExpire);
        tvWarning = findViewById(R.id.tvWarning);
        layoutPromo = findViewById(R.id.layoutPromo);
        tvAlert = findViewById(R.id.tvcontent);
        tvConfirm = findViewById(R.id.tvConfirm);
        loadingSpinner = findViewById(R.id.loadingSpinner);
        // The "myanmar" language setting switches the prompt to the winpinya font, which its
        // localized text needs.
        if (SaveData.getInstance(this).get("language").matches("myanmar")) {
            tvAlert.setCustomFont(this, "fonts/winpinya.ttf");
            tvAlert.setText("\nulyGef eHygwfxnfh\u00ed ydkrdk&Sif; &,lvkdufyg/");

        } else {
            tvAlert.setText("\nEnter coupon code to enjoy the promotion.");
        }
        showCurrentDiscount();
        setUpTasklistener();
        // The keyboard's Send action submits the same way as the on-screen button, passing null
        // because couponTopup does not use its View.
        tvCoupon.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    couponTopup(null);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Picks one of three layouts from the cached strings: no discount hides the panel, a real
     * expiry date shows discount and date, and a discount with an empty or "0000-00-00" expiry
     * also hides the panel.
     */
    private void showCurrentDiscount() {
        String discountS = SaveData.getInstance(this).get("discount");
        String expdateS = SaveData.getInstance(this).get("expdate");
        if (discountS.matches("")) {
            layoutPromo.setVisibility(View.GONE);
            tvDiscount.setText("");
            tvDisExpire.setVisibility(View.GONE);
        } else if (!expdateS.matches("") && !expdateS.matches("0000-00-00")) {
            String[] trimdate = expdateS.split("-");
            day = Integer.parseInt(trimdate[2]);
            month = Integer.parseInt(trimdate[1]);
            year = Integer.parseInt(trimdate[0]);
            layoutPromo.setVisibility(View.VISIBLE);
            // Both branches show the same discount string; only the fonts, the warning text and
            // the month table differ.
            if (SaveData.getInstance(this).get("language").matches("myanmar")) {
                tvDiscount.setText(discountS);
                tvDisExpire.setCustomFont(this, "fonts/winpinya.ttf");
                tvWarning.setCustomFont(this, "fonts/winpinya.ttf");
                tvWarning.setText("tu,f\u00ed oiftjcm; avSsmhaps; ulyGefudk jznfhrnfqdkygu ,ck&Sdaom avsSmhaps;tm;&&Sdawmhrnfr[kwfyJ topfxnfhjznfhaomavSsmhaps;ESifhtpm;xdk;oGm;rnfjzpfonf/");
                if (!expdateS.matches("") && !expdateS.matches("0000-00-00")) {
                    tvDisExpire.setText("\u1000\u102f\u1014\u1039\u1006\u1036\u102f\u1038\u101b\u1000\u1039-");
                    tvDisExpire.append(monthsmm[month - 1] + " " + day + "&uf" + year);
                }
            } else {
                tvDiscount.setText(discountS);
                tvDisExpire.setVisibility(View.VISIBLE);
                tvWarning.setText(getResources().getString(R.string.warning_msg));
                if (!expdateS.matches("") && !expdateS.matches("0000-00-00")) {
                    tvDisExpire.setText(" until " + day + " " + monthseng[month - 1] + " " + year);
                }
            }
        } else {
            tvDiscount.setText("");
            layoutPromo.setVisibility(View.GONE);
        }
    }

    private void setUpTasklistener() {
        // Handles the couponclaim reply; the spinner is stopped first so every error dialog
        // appears on an unlocked screen.
        couponTopup = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> data) {
                loading(false);
                int i=0;
                // Fixed reply words become codes: "error" 0, "null" 1, "claimed" 2, "maxlimit" 3,
                // "expired" 4. Any other reply becomes -1 and is parsed as JSON in the default
                // branch.
                switch (result){
                    case "maxlimit": i= 3;
                    break;
                    case "claimed" : i= 2;
                    break;
                    case "null" : i= 1;
                    break;
                    case "expired": i=4;
                    break;
                    case  "error" : i=0;
                    break;
                    default: i=-1;
                    break;
                }
                switch (i) {
                    case 0: {
                        if (SaveData.getInstance(PromoActivity.this).get("language").matches("myanmar")) {
                            responseDialog("qufoG,frI ratmifjrifyg/\naus;Zl;jyK\u00ed jyefvnfvkyfaqmifay;yg/", "0rf;enf;ygw,f");
                        } else {
                            responseDialog("Connection Error!\nPlease Try Again.", "Sorry");
                        }
                    }
                    break;
                    case 1: {
                        if (SaveData.getInstance(PromoActivity.this).get("language").matches("myanmar")) {
                            responseDialog("ulyGefeHygwf rSm;,Gif;aeygonf/\naus;Zl;jyK\u00ed rSefuefaom ulyGefeHygwf xnfhay;yg/\n", "0rf;enf;ygw,f");
                        } else {
                            responseDialog("Invalid Coupon!\nPlease enter the correct coupon.", "Sorry");
                        }
                    }
                    break;
                    case 2: {
                        if (SaveData.getInstance(PromoActivity.this).get("language").matches("myanmar")) {
                            responseDialog("\u00feulyGeftm; oiftoHk;jyKom; jzpfygonf/\n", "0rf;enf;ygw,f");
                        } else {
                            responseDialog("You have already claimed this coupon.", "Sorry");
                        }
                    }
                    break;
                    case 3: {
                        if (SaveData.getInstance(PromoActivity.this).get("language").matches("myanmar")) {
                            responseDialog("\u00feulyGefonf toHk;jyKEkdifaom ta&twGuf jynfhoGm;ygNyD/\naus;Zl;jyK\u00ed tjcm;ulyGef xnfhay;yg/\n", "0rf;enf;ygw,f");
                        } else {
                            responseDialog("This coupon has reached maximum limit.\nPlease try with another coupon.", "Sorry");
                        }
                    }
                    break;
                    case 4: {
                        if (SaveData.getInstance(PromoActivity.this).get("language").matches("myanmar")) {
                            responseDialog("\u00feulyGef\\ oufwrf;ukefqHk;aeygonf/\naus;Zl;jyK\u00ed tjcm;ulyGef xnfhay;yg/\n", "0rf;enf;ygw,f");
                        } else {
                            responseDialog("This coupon is expired.\nPlease try with another coupon.", "Sorry");
                        }
                    }
                    break;
                    default: {
                        // The payload must contain coin, discount and expdate; if any key is
                        // missing, the JSONException is only printed and no dialog is shown.
                        jsonArray = result;
                        JSONObject acc = null;
                        try {
                            acc = new JSONObject(jsonArray);
                            coin = acc.getString("coin");
                            discount = acc.getString("discount");
                            expdate = acc.getString("expdate");
                            // A nonzero coin value starts the coin chain, so the spinner is turned
                            // back on and stays on until freeTopup or getToken's error branch
                            // turns it off.
                            if (!coin.equals("0")) {
                                loading(true);
                                freeCoins = coin;
                                createToken();
                            } else {
                                // The discount is saved before the dialog so that
                                // showCurrentDiscount, called at the end of this branch, reads the
                                // new values.
                                SaveData.getInstance(PromoActivity.this).add("discount", discount);
                                SaveData.getInstance(PromoActivity.this).add("expdate", expdate);
                                if (SaveData.getInstance(PromoActivity.this).get("language").matches("myanmar")) {
                                    String text = expdate + " xdtoHk;jyKEdkifaom " + discount + "% avQmhaps; &&dSygonf/";
                                    // "0000-00-00" marks a discount with no expiry, so the message
                                    // leaves the date out.
                                    if (expdate.matches("0000-00-00")) {
                                        text = discount + "% avQmhapS; &&dSygonf/";
                                    }
                                    responseDialog(text, "*kPf,lygw,f");
                                } else {
                                    String text = "You get " + discount + "% discount until " + expdate;
                                    if (expdate.matches("0000-00-00")) {
                                        text = "You get " + discount + "% discount.";
                                    }
                                    responseDialog(text, "Congratulation!");
                                }
                                showCurrentDiscount();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        };
        // On success the timestamp reply is turned into a token by LazyCode.createToken and
        // passed, with the amount kept in freeCoins, to saveFreeCoin.
        getToken = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> data) {
                switch (result) {
                    case  "error": {
                        loading(false);
                        LazyCode.showAlertSimple(PromoActivity.this, "Connection Error!.\nPlease Try Again.", null, false, false);
                    }
                    break;
                    default: {
                        saveFreeCoin(freeCoins, LazyCode.createToken(result));
                    }
                    break;
                }
            }
        };
        // Final step of the coin chain; any reply other than "error" is stored unchanged under
        // "coinfree", and the dialog reports the amount held in coin.
        freeTopup = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> data) {
                loading(false);
                switch (result){
                    case "error" :{
                        if (SaveData.getInstance(PromoActivity.this).get("language").matches("myanmar")) {
                            responseDialog("qufoG,frI ratmifjrifyg/\naus;Zl;jyK\u00ed jyefvnfvkyfaqmifay;yg/", "0rf;enf;ygw,f");
                        } else {
                            responseDialog("Connection Error!\nPlease Try Again.", "Sorry");
                        }
                    }
                    break;
                    default:{
                        SaveData.getInstance(PromoActivity.this).add("coinfree", result);
                        if (SaveData.getInstance(PromoActivity.this).get("language").matches("myanmar")) {
                            responseDialog("oif'*Fg; " + coin + " &&dSygonf/", "*kPf,lygw,f");
                        } else {
                            responseDialog("You get " + coin + " coins.", "Congratulation!");
                        }
                    }
                    break;
                }
            }
        };
        // Handles the couponcheck reply. A transport error, an unparseable body, or a discount or
        // expdate element read as "error" all lead to another loadDiscount call, which the
        // loadCount limit bounds.
        discountChecked = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> data) {
                switch (result){
                    case "error" :{
                        loadDiscount();
                    }
                    break;
                    default:{
                        JSONObject checked = LazyCode.jsonParsing(result);
                        if (checked != null) {
                            String discount = LazyCode.jsonElement(checked, "discount");
                            String expireDate = LazyCode.jsonElement(checked, "expdate");
                            if (!discount.matches("error") &&
                                    !expireDate.matches("error")) {
                                // Only a complete reply overwrites both cached keys, so discount
                                // and expdate are never saved apart from each other.
                                loading(false);
                                SaveData.getInstance(PromoActivity.this).add("discount", discount);
                                SaveData.getInstance(PromoActivity.this).add("expdate", expireDate);

                            }else{
                                loadDiscount();
                            }
                        }else{
                            loadDiscount();
                        }
                    }
                    break;
                }
            }
        };
    }

    /**
     * The counter is increased before the check, so only the first two calls send a request.
     * onCreate and onResume each call this on first launch, which uses up both.
     */
    private void loadDiscount() {
        loadCount++;
        if (loadCount > 2) return;
        Map<String, String> setData = new HashMap<>();
        String userId;
        // The user is identified by Facebook id when one is stored, and otherwise by the device
        // code.
        if(SaveData.getInstance(this).get("fbid").matches("")){
            userId = SaveData.getInstance(this).get("code");
        }else{
            userId = SaveData.getInstance(this).get("fbid");
        }
        setData.put("userid", userId);
        new ApiConnect(this, "couponcheck", setData, discountChecked).execute();
    }

    /**
     * Shows a one-button dialog on the dark theme, using the Myanmar font and OK label when that
     * language is set, and Century Gothic otherwise.
     */
    private void responseDialog(String msg, String title) {
        String typeface = "centurygothic.TTF";
        String ok = "OK";
        if (SaveData.getInstance(this).get("language").matches("myanmar")) {
            typeface = "winpinya.ttf";
            ok = "\u1021\u102d\u102f\u1031\u1000";
        }
        new MaterialDialog.Builder(this)
                .title(title)
                .content(msg)
                .typeface(typeface, typeface)
                .backgroundColor(ContextCompat.getColor(this, R.color.blackalmost))
                .contentColor(ContextCompat.getColor(this, R.color.graylight))
                .titleColor(ContextCompat.getColor(this, R.color.white))
                .positiveText(ok)
                .show();
    }

    /**
     * Asks the "timestamp" endpoint for a value with token=1; the reply arrives in getToken and
     * feeds the token sent by saveFreeCoin.
     */
    private void createToken() {
        Map<String, String> setData = new HashMap<>();
        setData.put("token", "1");
        phpConnect = new ApiConnect(this, "timestamp", setData, getToken);
        phpConnect.execute();
    }

    /**
     * Sends both identifiers, with the one not in use left as "0", so the server gets either a
     * code or an fbid, never both.
     */
    private void saveFreeCoin(String coin,String tokenId) {
        String codes = "0";
        String fbids = "0";
        if(SaveData.getInstance(this).get("fbid").matches("")){
            codes = SaveData.getInstance(this).get("code");
        }else{
            fbids = SaveData.getInstance(this).get("fbid");
        }
        Map<String, String> setData = new HashMap<>();
        setData.put("code", codes);
        setData.put("fbid", fbids);
        setData.put("amount", coin);
        // The timestamp-derived token goes through LazyCode.crytoString with the flag set to true
        // before it is sent.
        setData.put("token", LazyCode.crytoString(tokenId,true));
        phpConnect = new ApiConnect(this, "balancefreetopup", setData, freeTopup);
        phpConnect.execute();
    }

    public void couponTopup(View v) {
        // An empty field only shows a prompt dialog; no request is made and the screen stays
        // unlocked.
        if (tvCoupon.getText().toString().matches("")) {
            if (SaveData.getInstance(this).get("language").matches("myanmar")) {
                responseDialog("aus;Zl;jyK\u00ed ulyGefeHygwfxnfhay;yg/", "0rf;enf;ygw,f");
            } else {
                responseDialog("Please Enter Coupon Number.", "Sorry");
            }
        } else {
            // Touch is blocked before the request so the coupon cannot be submitted twice; the
            // couponTopup listener unblocks it.
            loading(true);
            if(SaveData.getInstance(this).get("fbid").matches("")){
                userId = SaveData.getInstance(this).get("code");
            }else{
                userId = SaveData.getInstance(this).get("fbid");
            }
            ticket = tvCoupon.getText().toString();
            Map<String, String> setData = new HashMap<>();
            setData.put("userid", userId);
            setData.put("ticket", ticket);
            phpConnect = new ApiConnect(this, "couponclaim", setData, couponTopup);
            phpConnect.execute();
        }
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touches, so each loading(true) needs a
     * matching loading(false) or the screen stays frozen.
     */
    private void loading(Boolean loading) {
        if (loading) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loadingSpinner.start();
        } else {
            loadingSpinner.destory();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * The spinner is stopped and released only if the view was found, because onCreate can finish
     * and return before setting it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingSpinner != null) {
            loadingSpinner.destory();
            loadingSpinner = null;
        }
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadDiscount();
    }

    /**
     * When this screen is the task root, as after a link launch, HomeActivity is started and the
     * whole affinity is finished, so Back leads home instead of leaving the app.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (isTaskRoot()) {
            startActivity(new Intent(this, HomeActivity.class));
            finishAffinity();
            Runtime.getRuntime().gc();
        } else {
            finish();
            Runtime.getRuntime().gc();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
