/*
 * Runs the app's startup sequence: once the listed runtime permissions have been asked for, it
 * checks the app version against the server. It then routes users to the language, intro or
 * welcome screen by which SaveData keys are still empty. Users who already have a stored code get
 * their account, discount and subscription data fetched in that order before the home screen
 * opens. Each server step is an ApiConnect request whose TaskListener callback parses the reply,
 * writes fields into SaveData and starts the next step. The single loadCount field counts retries
 * for every step and is reset to zero after each success, so each step gets its own retry budget.
 */
package com.norvizo.whitemerakcomic.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.ApiConnect.TaskListener;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.DownloaderManager;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import static com.norvizo.whitemerakcomic.lib.LazyCode.isNetworkAvailable;
import static com.norvizo.whitemerakcomic.lib.LazyCode.jsonElement;
import static com.norvizo.whitemerakcomic.lib.LazyCode.jsonParsing;
import static com.norvizo.whitemerakcomic.lib.LazyCode.showAlertSimple;

public class SplashActivity extends AppCompatActivity {
    /**
     * Shared retry counter. loadUser, loadDiscount and loadSubcription increment it before
     * sending, and the version listener increments it on each error reply. It must be zeroed
     * between steps, or an earlier step's retries would eat into the next one's budget.
     */
    int loadCount = 0;
    /**
     * Set by the first init call so that later calls return at once. Several version-dialog
     * callbacks each call init, and without this flag the routing and its startActivity could run
     * more than once.
     */
    Boolean appStarted = false;
    LoadingSpinner loadingSpinner;
    TaskListener versionCheck;
    TaskListener userChecked;
    TaskListener discountChecked,subcribeChecked;
    /**
     * Permissions checked by hasPermissions and requested together under request code 1 when any
     * one of them is missing.
     */
    String [] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs MultiDex into this context before onCreate runs, so classes from secondary dex
        // files can be loaded during startup.
        MultiDex.install(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Activates Facebook app event logging and starts Crashlytics through Fabric before any
        // network work begins.
        AppEventsLogger.activateApp(getApplication());
        Fabric.with(this, new Crashlytics());

        // The deferred app link is fetched asynchronously, so its callback may run after the rest
        // of onCreate and even after this activity has moved on; it only writes to SaveData.
        AppLinkData.fetchDeferredAppLinkData(this,new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData)
            {
                Uri targetUri = null;
                if (appLinkData != null ) {
                    appLinkData.getArgumentBundle();
                    targetUri = appLinkData.getTargetUri();
                    if (targetUri != null) {
                        if (targetUri.isHierarchical()) {
                            // Only a non-null, hierarchical target URI is stored, as a full string
                            // under "deeplink"; a null link or an opaque URI leaves the key
                            // untouched.
                            SaveData.getInstance(SplashActivity.this).add("deeplink",targetUri.toString());
                        }
                    }
                }

            }

        });


        loadingSpinner = findViewById(R.id.loadingSpinner);
        // The spinner starts before the permission check so it is already visible while the alert
        // or the version request is pending.
        loadingSpinner.start();
        if (!hasPermissions(this,permissions)){
            // The alert's runnable fires the system permission request; the flow resumes only in
            // onRequestPermissionsResult, not here.
            showAlertSimple(SplashActivity.this,"In order to use all functionalities in app,\nall permissions must be allowed.", new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(SplashActivity.this,permissions,1);
                }
            },false,true);
        }else{
            afterPermission();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Startup continues whatever the grant results are, so denied permissions do not block the
        // app; they are simply asked for again on the next launch.
        afterPermission();
    }

    private void afterPermission(){
        // With no network the version check is skipped entirely and init decides the route. For a
        // user with a stored code, init then shows the connection error dialog.
        if (isNetworkAvailable(this)){
            setUpVersionListener();
            checkVersion();
        }else{
            init();
        }
    }

    /**
     * Returns false at the first permission that is not granted. Below API 23 (M), or when context
     * or permissions is null, no check runs and the result is true, since install-time permissions
     * are already granted there.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {

                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Opens the given link with ACTION_VIEW and finishes, so the user does not come back to a
     * half-finished splash screen.
     */
    private void gotoPlayStore(String link){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(intent);
        finish();
    }

    private void checkVersion(){
        // Sends the "version" request with no parameters; the reply goes to versionCheck, so
        // setUpVersionListener must have run first.
        ApiConnect apiConnect = new ApiConnect(this,"version", null, versionCheck);
        apiConnect.execute();
    }

    private void init() {
        if(appStarted){
            return;
        }

        appStarted = true;
        // Routing order is language, then intro, then code; matches("") is true only for an empty
        // stored value. A user with a language and intro set but no code goes to WelcomeActivity.
        if (SaveData.getInstance(this).get("language").matches("")){
            Intent intent = new Intent(this, LanguageActivity.class);
            startActivity(intent);
            finish();
        }else {
            if (SaveData.getInstance(this).get("intro").matches("")) {
                Intent intent = new Intent(this, IntroActivity.class);
                startActivity(intent);
                finish();
            }else {
                if (SaveData.getInstance(this).get("code").matches("")) {
                    Intent intent = new Intent(this, WelcomeActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    if (isNetworkAvailable(this)) {
                        // The listeners must exist before loadUser sends its first request,
                        // because each ApiConnect is built with the current listener field.
                        setUpTaskListner();
                        // Blocks touches and keeps the spinner running until the discount step
                        // succeeds and calls loading(false).
                        loading(true);
                        loadUser();
                    }else{
                        networkConnectionError();
                    }
                }
            }
        }
    }

    private void setUpTaskListner(){
        userChecked = new TaskListener() {
            @Override
            public void onCompleted(String response, Map<String, String> params) {
                // An "error" reply simply retries through loadUser, which itself gives up and
                // shows the error dialog once loadCount passes 2.
                switch (response){
                    case "error":

                        loadUser();
                        break;
                    default:

                        JSONObject jObject = jsonParsing(response);
                        if (jObject != null){
                            String id = jsonElement(jObject,"id");
                            String code = jsonElement(jObject,"code");
                            String dob = jsonElement(jObject,"birthdate");
                            String phone = jsonElement(jObject,"contact");
                            String coin = jsonElement(jObject,"bank");
                            String coinx = jsonElement(jObject,"bankx");
                            String coinfree = jsonElement(jObject,"bankfree");
                            String desklink = jsonElement(jObject,"desk");
                            String book = jsonElement(jObject,"book");
                            String mailid = jsonElement(jObject,"mailid");
                            // Any required field read as the string "error" counts as an
                            // incomplete reply and triggers a retry. The id, bankx and bankfree
                            // fields are not checked here and are stored whatever they hold.
                            if (code.matches("error") || dob.matches("error") || phone.matches("error") || coin.matches("error") || desklink.matches("error") || book.matches("error")|| mailid.matches("error")){
                                loadUser();
                            }else{
                                SaveData.getInstance(SplashActivity.this).add("id",id);
                                SaveData.getInstance(SplashActivity.this).add("code",code);
                                SaveData.getInstance(SplashActivity.this).add("coin",coin);
                                SaveData.getInstance(SplashActivity.this).add("coinx",coinx);
                                SaveData.getInstance(SplashActivity.this).add("coinfree",coinfree);
                                SaveData.getInstance(SplashActivity.this).add("dob",dob);
                                SaveData.getInstance(SplashActivity.this).add("phone",phone);
                                SaveData.getInstance(SplashActivity.this).add("mailid",mailid);
                                // A desk value of "0" is stored as empty. Any other value has its
                                // first two characters dropped, so "ab123" is stored as "123".
                                if (desklink.matches("0")){
                                    SaveData.getInstance(SplashActivity.this).add("desk","");
                                }else{
                                    SaveData.getInstance(SplashActivity.this).add("desk",desklink.substring(2));
                                }
                                SaveData.getInstance(SplashActivity.this).add("book",book);
                                // Resets the shared counter so the discount step starts with its
                                // own two attempts.
                                loadCount = 0;
                                loadDiscount();
                            }
                        }else{
                            loadUser();
                        }
                        break;
                }
            }
        };

        discountChecked = new TaskListener() {
            @Override
            public void onCompleted(String response, Map<String, String> favcheck) {
                switch (response){
                    case "error":
                        loadDiscount();
                        break;
                    default:
                        JSONObject jObject = jsonParsing(response);
                        if (jObject != null){

                            String discount = jsonElement(jObject,"discount");
                            String exp = jsonElement(jObject,"expdate");
                            // Both discount and expdate must be present; a missing one retries the
                            // request rather than storing half the data.
                            if (discount.matches("error") || exp.matches("error")){
                                loadDiscount();
                            }else{
                                // Touch input is restored here, after the discount step, while the
                                // subscription request is still in flight.
                                loading(false);
                                SaveData.getInstance(SplashActivity.this).add("discount",discount);
                                SaveData.getInstance(SplashActivity.this).add("expdate",exp);
                                loadCount = 0;
                                loadSubcription();
                            }
                        }else{
                            loadDiscount();
                        }
                        break;
                }
            }
        };

        subcribeChecked = new TaskListener() {
            @Override
            public void onCompleted(String response, Map<String, String> favcheck) {
                switch (response){
                    case "error":
                        loadSubcription();
                        break;
                    default:
                        JSONObject jObject = jsonParsing(response);
                        if (jObject == null){
                            loadSubcription();
                        }else{
                            String state = jsonElement(jObject,"state");
                            // A state of "null" or "expired" clears both the subscription and its
                            // type, so later readers see an empty string instead of a stale plan.
                            if (state.equals("null") || state.equals("expired")){
                                SaveData.getInstance(SplashActivity.this).add("subcribe","");
                                SaveData.getInstance(SplashActivity.this).add("subtype","");
                            }else{
                                SaveData.getInstance(SplashActivity.this).add("subcribe",state);
                                String telphone = jsonElement(jObject,"phone");
                                // A missing phone field is stored as empty rather than as the
                                // literal "error".
                                if (telphone.equals("error")){
                                    SaveData.getInstance(SplashActivity.this).add("telenorphone","");
                                }else{
                                    SaveData.getInstance(SplashActivity.this).add("telenorphone",telphone);
                                }
                                String type = jsonElement(jObject,"telecom");
                                // A telecom value of "none" or "error" both mean no subscription
                                // type and are stored as empty.
                                if (type.equals("none") || type.equals("error")){
                                    SaveData.getInstance(SplashActivity.this).add("subtype","");
                                }else{
                                    SaveData.getInstance(SplashActivity.this).add("subtype",type);
                                }
                            }
                            loadCount = 0;
                            // Once a reply parses, the subscription step goes to the home screen
                            // whatever the state was; only an "error" reply or an unparseable body
                            // retries.
                            gotoHome();
                        }
                        break;
                }
            }
        };
    }

    private void gotoHome(){
        DownloaderManager manager = DownloaderManager.getInstance(this);
        // Pending downloads from earlier sessions are checked before HomeActivity starts.
        manager.checkPreviousDownloads();

        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    private void loadSubcription(){
        // Counter trace: from 0, the first call makes it 1 and sends; one retry makes it 2 and
        // sends; a third call makes it 3 and shows the error dialog instead. That gives two
        // requests at most.
        loadCount++;
        if (loadCount > 2){
            networkConnectionError();
            return;
        }
        Map<String, String> param = new HashMap<>();
        // A stored fbid is preferred as the user id; an empty one falls back to the account code.
        // The same rule is used by loadDiscount.
        String user = SaveData.getInstance(this).get("fbid");
        if (user.matches("")){
            user = SaveData.getInstance(this).get("code");
        }
        param.put("userid", user);
        param.put("newapi", "yes");
        ApiConnect apiConnect = new ApiConnect(this,"subcribe/load", param, subcribeChecked);
        apiConnect.execute();
    }

    private void loadDiscount(){
        loadCount++;
        if (loadCount > 2){
            networkConnectionError();
            return;
        }
        Map<String, String> param = new HashMap<>();
        String user = SaveData.getInstance(this).get("fbid");
        if (user.matches("")){
            user = SaveData.getInstance(this).get("code");
        }
        param.put("userid", user);
        ApiConnect apiConnect = new ApiConnect(this,"couponcheck", param, discountChecked);
        apiConnect.execute();
    }

    private void loadUser(){
        loadCount++;
        if (loadCount > 2){
            networkConnectionError();
            return;
        }
        Map<String, String> param = new HashMap<>();
        String code = SaveData.getInstance(this).get("code");
        String fbid = SaveData.getInstance(this).get("fbid");
        // An empty fbid is sent as "0" instead of as an empty string, while code is sent as
        // stored.
        if (SaveData.getInstance(this).get("fbid").matches("")){
            fbid = "0";
        }
        param.put("code", code);
        param.put("fbid", fbid);

        ApiConnect apiConnect = new ApiConnect(this,"user/accountcheck", param, userChecked);
        apiConnect.execute();
    }

    // Blocks touch input while loading is in progress
    private void loading(Boolean isLoading){
        // FLAG_NOT_TOUCHABLE on the window drops all touch events, so taps cannot reach the screen
        // while requests run; clearing it restores input.
        if (isLoading){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loadingSpinner.start();
        }else{
            loadingSpinner.destory();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    private void setUpVersionListener(){
        versionCheck = new TaskListener() {
            @Override
            public void onCompleted(String response, Map<String, String> params) {
                switch (response){
                    case "error":
                        // Here the counter is raised in the error branch and checkVersion does not
                        // raise it, so up to three version requests are made. After that, startup
                        // goes on to init instead of showing an error, with loadCount reset for
                        // the next step.
                        loadCount++;
                        if (loadCount > 2){
                            loadCount = 0;
                            init();
                        }else{
                            checkVersion();
                        }
                        break;
                    default:
                        // A reply that is not "error" resets the counter before parsing, so init's
                        // account step starts from zero.
                        loadCount = 0;
                        try {
                            JSONObject jObject = jsonParsing(response);
                            String version = jsonElement(jObject,"version");
                            // The version string is used as a regex against the literal "22"; a
                            // reply version of "22", or a reply object with fewer than five keys,
                            // skips the dialog and continues to init.
                            if (String.valueOf(22).matches(version) || jObject.length() < 5){
                                init();
                            }else{
                                String message = "";
                                // The dialog text is taken from the "myanmar" field when that
                                // language is stored; every other language uses "english".
                                if (SaveData.getInstance(SplashActivity.this).get("language").matches("myanmar")){
                                    message = jsonElement(jObject,"myanmar");
                                }else{
                                    message = jsonElement(jObject,"english");
                                }
                                // Each "#" in the server message becomes a line break, so
                                // "Update#now" is shown on two lines.
                                message = message.replaceAll("#","\n");
                                final String link = jsonElement(jObject,"link");
                                String skip = jsonElement(jObject,"skip");
                                // A skip value of "0" gives an optional update: Yes opens the
                                // link, while No, neutral or cancelling continue startup. Any
                                // other skip value gives a forced update, where every button and
                                // cancel open the link.
                                if (skip.matches("0")) {
                                    new MaterialDialog.Builder(SplashActivity.this)
                                            .title("Bluefinch Press")
                                            .content(message)
                                            .typeface("zawgyi.ttf","zawgyi.ttf")
                                            .backgroundColor(ContextCompat.getColor(SplashActivity.this, R.color.blackalmost))
                                            .contentColor(ContextCompat.getColor(SplashActivity.this, R.color.graylight))
                                            .titleColor(ContextCompat.getColor(SplashActivity.this, R.color.graylight))
                                            .positiveText("Yes")
                                            .negativeText("No")
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    gotoPlayStore(link);
                                                }
                                            })
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    init();
                                                }
                                            })
                                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    init();
                                                }
                                            })
                                            .cancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    init();
                                                }
                                            })
                                            .show();
                                }else{
                                    new MaterialDialog.Builder(SplashActivity.this)
                                            .title("Bluefinch Press")
                                            .content(message)
                                            .typeface("zawgyi.ttf","zawgyi.ttf")
                                            .backgroundColor(ContextCompat.getColor(SplashActivity.this, R.color.blackalmost))
                                            .contentColor(ContextCompat.getColor(SplashActivity.this, R.color.graylight))
                                            .titleColor(ContextCompat.getColor(SplashActivity.this, R.color.graylight))
                                            .positiveText("OK")
                                            .onAny(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    gotoPlayStore(link);
                                                }
                                            })
                                            .cancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    gotoPlayStore(link);
                                                }
                                            })
                                            .show();
                                }
                            }
                        }catch (Exception e){
                            // Any exception while reading the reply, such as a null parse result
                            // reaching jObject.length(), falls back to init so startup is not
                            // stuck on the splash screen.
                            init();
                        }
                        break;
                }
            }
        };
    }

    private void networkConnectionError(){
        // Both the Try Again button and cancelling restart the activity, so the user cannot
        // dismiss the error and stay on a stalled screen.
        new MaterialDialog.Builder(SplashActivity.this)
                .title("Internet Connection Error!")
                .content("Please check your network and try again.")
                .neutralText("Try Again")
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        restartActivity();
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        restartActivity();
                    }
                })
                .show();
    }

    private void restartActivity(){
        // Starts a fresh SplashActivity and finishes this one, so loadCount, appStarted and the
        // listeners all begin again from their initial values, along with the permission and
        // version checks.
        Intent intent = new Intent(this,SplashActivity.class);
        this.startActivity(intent);
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before onCreate assigned the spinner;
        // clearing the field stops a second destory call on the same object.
        if (loadingSpinner != null) {
            loadingSpinner.destory();
            loadingSpinner = null;
        }
        // Asks the runtime to collect garbage after the spinner is released; this is only a
        // request and the collector may ignore it.
        Runtime.getRuntime().gc();
    }
}
