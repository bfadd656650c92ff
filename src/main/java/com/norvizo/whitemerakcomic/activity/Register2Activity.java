/*
 * Finishes registration in two requests using the color, birthday and phone extras from
 * Register1Activity. submitForm checks the two password fields, locks the screen and posts to
 * "user/register". registerCallBack saves the returned code and coin with fixed starting values,
 * then loadUser posts "user/accountcheck". userChecked saves the returned id and opens
 * HomeActivity. Both listener fields are built in onCreate, before any submit can use them, and
 * every failure path unlocks the screen and shows an alert.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Register2Activity extends AppCompatActivity {
    LoadingSpinner loadingSpinner;
    TextViewPlus tvPass1, tvPass2, tvSubmit, tvBack;
    EditText etPass1, etPass2;
    /**
     * color, dob and phone come from the intent; pass is set only after submitForm's checks pass.
     */
    String color, dob, phone, pass;
    ApiConnect.TaskListener userChecked, registerCallBack;
    private Tracker gaTracker;
    private String screenName = "splash/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register2);
        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();
        screenName+=SaveData.getInstance(this).get("language")+"/weclome/register2";
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.iconback);
        SpannableString s;
        if(SaveData.getInstance(this).get("language").matches("myanmar")){
            s = new SpannableString("rSwfyHkwifjcif;");
            s.setSpan(new TypefaceSpan(this, "winsittway.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            s = new SpannableString("Registration");
            s.setSpan(new TypefaceSpan(this, "bankgothic.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        getSupportActionBar().setTitle(s);
        Intent i = getIntent();
        // Register1Activity always puts all three keys before starting this screen.
        color = i.getExtras().getString("color");
        dob = i.getExtras().getString("dob");
        phone = i.getExtras().getString("phone");
        loadingSpinner = (LoadingSpinner) findViewById(R.id.loadingSpinner);
        tvPass1 = (TextViewPlus) findViewById(R.id.tvpass1);
        tvPass2 = (TextViewPlus) findViewById(R.id.tvpass2);
        etPass1 = (EditText) findViewById(R.id.etpass1);
        etPass2 = (EditText) findViewById(R.id.etpass2);
        tvSubmit = (TextViewPlus) findViewById(R.id.tvsubmit);
        tvBack = (TextViewPlus) findViewById(R.id.tvback);
        changeLanguage(SaveData.getInstance(this).get("language"));
        // Builds the callbacks that registerToServer and loadUser pass to ApiConnect, so it must
        // run before any submit.
        setUpTaskListener();
    }

    public void cancelRegistration(View v) {
        finish();
    }

    /**
     * Checks run in order: empty, then shorter than 6, then a match with the second field. For
     * example "abc12" gets the length error, and "abc123" against "abc124" gets the mismatch error
     * on the second field.
     */
    public void submitForm(View v) {
        if(etPass1.getText().toString().matches(""))
            etPass1.setError("invaild password");
        else if(etPass1.getText().toString().length() < 6)
            etPass1.setError("password must have atleast 6 characters");
        else {
            etPass1.setError(null);
            if(etPass1.getText().toString().equals(etPass2.getText().toString())){
                etPass2.setError(null);
                // Touch is blocked from here until a callback calls loading(false), which stops a
                // second submit while the request is running.
                loading(true);
                // pass is derived from the first field only; the second field has already been
                // checked to be equal.
                pass = LazyCode.crytoString(etPass1.getText().toString(),true);
                registerToServer();
            } else {
                etPass2.setError("passwords do not match");
            }
        }
    }

    private void setUpTaskListener(){
        userChecked = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                // An "error" result unlocks the screen and shows an alert, as a failed register
                // does.
                switch (result){
                    case "error":
                        loading(false);
                        connectionError();
                        break;
                    default:
                        loading(false);
                        JSONObject json = LazyCode.jsonParsing(result);
                        if(json != null) {
                            String id = LazyCode.jsonElement(json, "id");
                            // A reply without a usable id is treated like a failed request.
                            if(id.matches("error"))
                                connectionError();
                            else {
                                SaveData.getInstance(Register2Activity.this).add("id", id);
                                gotoHome();
                            }
                        } else {
                            connectionError();
                        }
                        break;
                }
            }
        };

        registerCallBack = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                switch (result){
                    case "error":
                        loading(false);
                        connectionError();
                        break;
                    case "duplicate":
                        loading(false);
                        // The screen stays open after this alert, so the user can go back or
                        // retry.
                        LazyCode.showAlertSimple(Register2Activity.this,"User Already Exists.\nPlease Login With Existing Account.",null,false,false);
                        break;
                    default:
                        // Any other result must hold "code&coin"; for example "abc123&50" gives
                        // code "abc123" and coin "50". At least one '&' is needed for parts[1].
                        String[] parts = result.split("&");
                        String code = parts[0];
                        String coin = parts[1];
                        // The server's code and coin are saved along with fixed starting values
                        // for coinx, coinfree, desk and book, plus the dob and phone from the
                        // first form. The screen stays locked here; the account-check reply
                        // unlocks it.
                        SaveData.getInstance(Register2Activity.this).add("code", code);
                        SaveData.getInstance(Register2Activity.this).add("coin", coin);
                        SaveData.getInstance(Register2Activity.this).add("coinx","0");
                        SaveData.getInstance(Register2Activity.this).add("coinfree","0");
                        SaveData.getInstance(Register2Activity.this).add("dob",dob);
                        SaveData.getInstance(Register2Activity.this).add("phone",phone);
                        SaveData.getInstance(Register2Activity.this).add("desk","");
                        SaveData.getInstance(Register2Activity.this).add("book","0");
                        // loadUser reads the "code" saved just above, so these saves must come
                        // first.
                        loadUser();
                        break;
                }
            }
        };
    }

    private void gotoHome(){
        startActivity(new Intent(this,HomeActivity.class));
        // finishAffinity also closes the registration screens below this one in the task, so Back
        // from home does not return to them.
        finishAffinity();
    }

    private void loadUser(){
        Map<String,String> param = new HashMap<>();
        String fbid = SaveData.getInstance(this).get("fbid");
        String code = SaveData.getInstance(this).get("code");
        // An empty stored fbid is sent as "0"; any other value, such as "123", is sent as is.
        if(SaveData.getInstance(this).get("fbid").matches(""))
            fbid = "0";
        param.put("code",code);
        param.put("fbid",fbid);
        new ApiConnect(this,"user/accountcheck",param, userChecked).execute();
    }

    private void registerToServer(){
        Map<String,String> param = new HashMap<>();
        param.put("color", color);
        param.put("birthdate", dob);
        param.put("contact", phone);
        // Removes every CR and LF character anywhere in the transformed password; for example
        // "ab\ncd" becomes "abcd".
        param.put("password", pass.replaceAll("\\r|\\n", ""));
        new ApiConnect(this,"user/register",param,registerCallBack).execute();
    }

    /**
     * Only the Myanmar branch changes anything; otherwise the labels keep their layout text.
     */
    private void changeLanguage(String lan){
        if(lan.matches("myanmar")) {
            tvPass1.setText("vQdKY0kufuk'ftopf");
            tvPass1.setCustomFont(this, "fonts/winsittway.ttf");
            tvPass2.setText("vQdKY0kufuk'fxufjznfh&ef");
            tvPass2.setCustomFont(this, "fonts/winpinya.ttf");
            tvSubmit.setText("rSwfyHkwifrnf");
            tvSubmit.setCustomFont(this, "fonts/winpinya.ttf");
            tvBack.setText("aemufodkY");
            tvBack.setCustomFont(this, "fonts/winpinya.ttf");
        }
    }

    /**
     * The not-touchable flag and the spinner are switched together, so the spinner is visible
     * exactly while input is blocked.
     */
    private void loading(Boolean isLoading){
        if(isLoading){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loadingSpinner.start();
        }else {
            loadingSpinner.destory();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The spinner is stopped and its reference cleared only if it exists, so this is a no-op
        // when no spinner is held.
        if(loadingSpinner != null){
            loadingSpinner.destory();
            loadingSpinner = null;
        }
        // Only asks the runtime to run garbage collection; the runtime may ignore it.
        Runtime.getRuntime().gc();
    }

    // the screen's connection-error alert
    private void connectionError() {
        LazyCode.showAlertSimple(Register2Activity.this,"Connection Error!\nPlease Try Again.",null,false,false);
    }
}
