/*
 * Home screen. On start it may forward a saved deep link to another screen and finish at once;
 * otherwise it tags crash and analytics reports with the user's id, builds a two-tab pager, sets
 * the floating-menu labels in the saved language and sends the push token. Each resume rebuilds
 * the options menu (coin total and subscription days left), asks the server for new mail, and
 * shows a bottom popup when a count comes back. Saved values are read through SaveData by key, and
 * wherever "fbid" is empty the "code" value stands in as the user's id. The network callbacks are
 * created in setUpListener, which must run before any request passes them.
 */
package com.norvizo.whitemerakcomic.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.fabclans.FloatingActionButton;
import com.norvizo.whitemerakcomic.fabclans.FloatingActionMenu;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.object.PagerAdapterHome;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HomeActivity extends AppCompatActivity {

    TabLayout tabLayout;
    ViewPager viewPager;
    PagerAdapterHome pagerAdapter;

    FloatingActionMenu fabaction;
    FloatingActionButton fabMyBook,fabCoinStore,fabMyAccount,fabMail,fabDownload,fabHelp;

    String[] engText = new String[]{"My Books","Coin Store","My Account","Mail","Download","Help"};
    String[] mmText = new String[]{"udk,fydkif pmtkyf","'*Fg;qdkif","udk,fydkif taumifh","pmwdk","a'gif;vkyf","tultnD"};

    /**
     * Starts as "english", so at startup a saved "english" makes changeLanguage return at once and
     * the labels stay as the layout sets them.
     */
    String currentLanguage = "english";

    /**
     * Both stay null until setUpListener runs, so requests made before it would get no callback.
     */
    ApiConnect.TaskListener tokenresult,getMails;

    String screenName = "home/feature";
    private Tracker gaTracker;
    /**
     * Non-null only while the mail popup is showing; the three text views below are cleared
     * together with it.
     */
    PopupWindow mailAlert = null;
    TextViewPlus tvMailAlert,tvMailRead,tvMailCancel;

    /**
     * Raw reply text from "msgcheck", shown in the popup; the English text also parses it as an
     * integer.
     */
    String newMailCount;
    String deepLinkAction = "";

    /**
     * Screen size in pixels, set in onCreate and ShowSubscription and used to size the mail popup
     * and subscription dialog.
     */
    int screenWidth,screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Uri deeplink = getIntent().getData();

        // A hierarchical URI means the activity was opened from a link. With no saved "code" the
        // user has not been set up, so control goes to the splash screen instead.
        if(deeplink!=null && deeplink.isHierarchical()){
            if(SaveData.getInstance(HomeActivity.this).get("code").matches("")){
                startActivity(new Intent(HomeActivity.this, SplashActivity.class));
                finish();
                return;
            }
            // In this class, the event logger and crash reporter are started only on link
            // launches.
            AppEventsLogger.activateApp(getApplication());
            Fabric.with(this, new Crashlytics());
            deepLinkAction = getIntent().getDataString().replace("ads://home/","");
        }

        // A link saved under "deeplink" sends the user straight to another screen, and that screen
        // gets the full link as its data.
        String deepLinkString = SaveData.getInstance(HomeActivity.this).get("deeplink");

        if(!deepLinkString.matches("")){
            String deepLinkShort = deepLinkString.replace("ads://","");

            Intent intent = null;

            if(deepLinkShort.contains("store")){
                intent = new Intent(HomeActivity.this,CoinStoreActivity.class);
                intent.setData(Uri.parse(deepLinkString));
            }else if(deepLinkShort.contains("mybook")){
                // Asks the runtime to collect garbage before the books screen opens; the VM may
                // ignore the request.
                Runtime.getRuntime().gc();
                intent = new Intent(HomeActivity.this,MyBooksActivity.class);
                intent.setData(Uri.parse(deepLinkString));
            }else if(deepLinkShort.contains("mail")){
                intent = new Intent(HomeActivity.this, MailActivity.class);
                intent.setData(Uri.parse(deepLinkString));
            }else if(deepLinkShort.contains("account")){
                intent = new Intent(HomeActivity.this,AccountAcitivity.class);
                intent.setData(Uri.parse(deepLinkString));
            }else if(deepLinkShort.contains("purchaseWithCoin")){
                intent = new Intent(HomeActivity.this, PurchaseAcitivity.class);
                intent.setData(Uri.parse(deepLinkString));
            }else if(deepLinkShort.contains("episode")) {
                intent = new Intent(HomeActivity.this,EpisodeActivity.class);
                intent.setData(Uri.parse(deepLinkString));
            }else if(deepLinkShort.contains("collectible")) {
                intent = new Intent(HomeActivity.this,CollectibleActivity.class);
                intent.setData(Uri.parse(deepLinkString));
            }else if(deepLinkShort.contains("item")){
                intent = new Intent(HomeActivity.this, ItemDetailActivity.class);
                intent.setData(Uri.parse(deepLinkString));
            }else if(deepLinkShort.contains("promo")){
                intent = new Intent(HomeActivity.this,PromoActivity.class);
                intent.setData(Uri.parse(deepLinkString));
            }

            // The stored link is removed before launching, so it is acted on only once, and home
            // finishes without its setup. If no keyword matched, the link stays stored and normal
            // setup goes on.
            if(intent!=null) {
                SaveData.getInstance(HomeActivity.this).remove("deeplink");
                startActivity(intent);
                finish();
                return;
            }
        }

        // The crash reporter gets the user's identity before any setup that could crash.
        FabricCrashlyticUser();

        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();
        // The analytics user id ("&uid") is the "fbid" value when one is saved, otherwise "code".
        if (SaveData.getInstance(HomeActivity.this).get("fbid").matches("")) {
            gaTracker.set("&uid",SaveData.getInstance(HomeActivity.this).get("code"));
        }else {
            gaTracker.set("&uid", SaveData.getInstance(HomeActivity.this).get("fbid"));
        }

        // The subscription prompt shows on every create while both "series" and "subcribe" are
        // empty.
        if (SaveData.getInstance(HomeActivity.this).get("series").isEmpty() && SaveData.getInstance(HomeActivity.this).get("subcribe").equals("")) {
            ShowSubscription();
        }

        // The title is blanked; the tabs under the bar serve as the heading.
        getSupportActionBar().setTitle("");

        fabaction = (FloatingActionMenu)findViewById(R.id.fabaction);
        fabMyBook = (FloatingActionButton) findViewById(R.id.fabmybook);
        fabCoinStore = (FloatingActionButton) findViewById(R.id.fabcoinstore);
        fabMyAccount = (FloatingActionButton) findViewById(R.id.fabmyaccount);
        fabMail = (FloatingActionButton) findViewById(R.id.fabmail);
        fabDownload = (FloatingActionButton) findViewById(R.id.fabdownload);
        fabHelp = (FloatingActionButton) findViewById(R.id.fabhelp);

        fabaction.setClosedOnTouchOutside(true);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // At 900 px high or less, for example 480x854, all six menu buttons switch to mini size.
        if(screenHeight<=900){
            fabMyBook.setButtonSize(FloatingActionButton.SIZE_MINI);
            fabCoinStore.setButtonSize(FloatingActionButton.SIZE_MINI);
            fabMyAccount.setButtonSize(FloatingActionButton.SIZE_MINI);
            fabMail.setButtonSize(FloatingActionButton.SIZE_MINI);
            fabDownload.setButtonSize(FloatingActionButton.SIZE_MINI);
            fabHelp.setButtonSize(FloatingActionButton.SIZE_MINI);
        }

        // Tab Menu
        tabLayout = (TabLayout)findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("WM Comics"));
        tabLayout.addTab(tabLayout.newTab().setText("New Gens"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(HomeActivity.this,R.color.colorPrimary));

        viewPager = (ViewPager)findViewById(R.id.pager);

        // The tab count is passed so the adapter offers one page per tab added above.
        pagerAdapter = new PagerAdapterHome(getSupportFragmentManager(),tabLayout.getTabCount());

        viewPager.setAdapter(pagerAdapter);
        // Swiping the pager selects the matching tab, and tapping a tab moves the pager through
        // the listener below.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());

                // Runs each time position 1 becomes selected, by tap or by swipe, since a page
                // change selects the tab through the listener above.
                if(tab.getPosition()==1){
                    pagerAdapter.tabArtistInit();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // fab action init
        changeLanguage(SaveData.getInstance(HomeActivity.this).get("language"));

        if(deepLinkAction.matches("series")){
            viewPager.setCurrentItem(1);
        }

        // Must come before sendFcmToken, which passes tokenresult as its callback.
        setUpListener();

        //Send FCM Token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The token can be null while it is still being issued; then nothing is sent on this
        // start.
        if(refreshedToken!=null){
            sendFcmToken(refreshedToken);
        }
    }

    /**
     * Shows a full-screen dialog with a transparent background. Close just dismisses it; Subscribe
     * dismisses it and opens the subscription screen. It measures the screen itself because it
     * runs before onCreate fills screenWidth and screenHeight.
     */
    private void ShowSubscription(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth  = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        final Dialog dialog = new Dialog(HomeActivity.this);
        dialog.setContentView(R.layout.dialog_sub_show);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The window is sized to the full pixel size of the screen, so the dialog layout covers
        // the whole display.
        dialog.getWindow().setLayout(screenWidth,screenHeight);

        ImageView btnClose = (ImageView)dialog.findViewById(R.id.btnCross);
        Button btnSubscription = (Button)dialog.findViewById(R.id.btnSubscribe);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent subIntent = new Intent(HomeActivity.this,SubcriptionActivity.class);
                startActivity(subIntent);
            }
        });

        dialog.show();
    }

    /**
     * The View parameter is the signature a layout onClick attribute needs. Like the other goto
     * methods, it closes the floating menu with animation before it launches its screen.
     */
    public void gotoCoinStore(View view){
        fabaction.close(true);
        Intent intent = new Intent(HomeActivity.this,CoinStoreActivity.class);
        startActivity(intent);
    }

    /**
     * Also used by the popup's Read button. It dismisses the popup and clears its views, so a
     * later mailAlertLanguage finds nothing to update.
     */
    public void gotoMail(View view){
        fabaction.close(true);

        if(mailAlert!=null){
            mailAlert.dismiss();
            mailAlert = null;
            tvMailAlert = null;
            tvMailRead = null;
            tvMailCancel = null;
        }

        Intent intent = new Intent(HomeActivity.this, MailActivity.class);
        startActivity(intent);
    }

    /**
     * Requests garbage collection before the books screen, as the deep-link path does.
     */
    public void gotoMyBooks(View view){
        fabaction.close(true);
        Runtime.getRuntime().gc();
        Intent intent = new Intent(HomeActivity.this,MyBooksActivity.class);
        startActivity(intent);
    }

    public void gotoMyAccount(View view){
        fabaction.close(true);
        Intent intent = new Intent(HomeActivity.this,AccountAcitivity.class);
        startActivity(intent);
    }

    private void setUpListener(){

        // The replies "error" and "null" mean no alert. Any other text is taken as the new-mail
        // count and brings up the popup.
        getMails = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                switch (result){
                    case "error" :
                    case "null" : break;
                    default :
                        newMailCount = result;
                        showMailAlert();
                        break;
                }
            }
        };

        // Stores "1" under "fcmtoken" whatever the reply text is.
        tokenresult = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                SaveData.getInstance(HomeActivity.this).add("fcmtoken","1");
            }
        };
    }

    /**
     * With no network it returns without a request, so no popup appears on that resume.
     */
    private void loadMail(){
        if(!LazyCode.isNetworkAvailable(HomeActivity.this)){
            return;
        }

        String userID = SaveData.getInstance(HomeActivity.this).get("fbid");
        String mailId = SaveData.getInstance(HomeActivity.this).get("mailid");

        // With no saved "mailid" the request uses "0". For example, an empty "fbid", a "code" of
        // A1 and no mailid send {userid: A1, mailid: "0"}.
        if (mailId.matches(""))mailId = "0";
        if(SaveData.getInstance(HomeActivity.this).get("fbid").matches("")) userID = SaveData.getInstance(HomeActivity.this).get("code");

        Map<String, String> map = new HashMap<>();
        map.put("userid",userID);
        map.put("mailid",mailId);

        new ApiConnect(HomeActivity.this, "msgcheck", map, getMails).execute();
    }

    /**
     * Replaces any popup already showing, so only one mail alert exists at a time.
     */
    private void showMailAlert(){
        if(mailAlert!=null){
            mailAlert.dismiss();
            mailAlert = null;
            tvMailAlert = null;
            tvMailCancel = null;
            tvMailRead = null;
        }

        // Any exception while the popup is built is caught and ignored, and the screen carries on
        // without it.
        try {
            LayoutInflater layoutInflater
                    = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            @SuppressLint("InflateParams") View popupView = layoutInflater.inflate(R.layout.mail_alert,
                    (ViewGroup) findViewById(R.id.mailalertpopup));

            // The popup is 1/1.2 of the width and 1/14 of the height; a 1080x1920 screen gives
            // 900x137.
            int popupWidth = (int) (screenWidth /  1.2);
            int popupHeight = screenHeight / 14;
            // The last argument, false, makes the popup non-focusable, so the screen behind it
            // still takes input.
            mailAlert = new PopupWindow(popupView,popupWidth,popupHeight,false);
            mailAlert.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

            tvMailAlert  = (TextViewPlus)popupView.findViewById(R.id.tvmailalert);
            tvMailRead = (TextViewPlus) popupView.findViewById(R.id.tvmailread);

            tvMailRead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoMail(view);
                }
            });

            tvMailCancel = (TextViewPlus) popupView.findViewById(R.id.tvmailcancel);

            tvMailCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mailAlert.dismiss();
                    mailAlert = null;
                    tvMailAlert = null;
                    tvMailCancel = null;
                    tvMailRead = null;
                }
            });

            // Texts are set only after all three views are found, because mailAlertLanguage does
            // nothing unless every one is non-null.
            mailAlertLanguage(SaveData.getInstance(HomeActivity.this).get("language"));

        }
        catch (Exception e) { }
    }

    /**
     * Does nothing when the value matches the current language. Otherwise it saves the value and
     * updates the pager pages, the menu labels and any open mail popup. Any value other than
     * "myanmar" takes the English branch, and an empty saved value is stored back as empty. It
     * needs pagerAdapter and the buttons, so it must run after they are created.
     */
    private void changeLanguage(String language){
        if (language.matches(currentLanguage)) return;
        currentLanguage = language;
        SaveData.getInstance(HomeActivity.this).add("language",language);

        String[] mTitle = new String[] {"WM Comics", "NewGens"};
        pagerAdapter.changeLanguage(language);

        if(language.matches("myanmar")){
            // Labels for the "myanmar" setting, written as Unicode escapes.
            fabMyBook.setLabelText("\u1000\u102d\u102F\u101A\u1039\u1015\u102D\u102F\u1004\u1039\u1005\u102C\u1021\u102F\u1015\u1039");
            fabCoinStore.setLabelText("\u1031\u1004\u103C\u1031\u1015\u1038\u1031\u1001\u103A\u101B\u1014\u1039");
            fabMyAccount.setLabelText("\u1000\u102D\u102F\u101A\u1039\u1015\u102D\u102F\u1004\u1039\u1021\u1031\u1000\u102C\u1004\u1039\u1037");
            fabDownload.setLabelText("\u1015\u101B\u102D\u102F\u1019\u102D\u102F\u1038\u101B\u103D\u1004\u1039\u1038");
            fabMail.setLabelText("\u1005\u102C\u101C\u108A\u102c");
            fabHelp.setLabelText("\u0057\u004D\u0020\u1005\u1010\u102D\u102F\u1038\u1006\u102D\u102F\u1004\u1039");
        }else{
            fabMyBook.setLabelText("My Books");
            fabCoinStore.setLabelText("Payment");
            fabMyAccount.setLabelText("My Account");
            fabDownload.setLabelText("Promotion");
            fabMail.setLabelText("Mail");
            fabHelp.setLabelText("WM Collectible");
        }

        mailAlertLanguage(language);
    }

    /**
     * Does nothing unless all three popup views exist, so changeLanguage can call it whether or
     * not a popup is showing. Each branch sets a font from assets before its text.
     */
    public void mailAlertLanguage(String language){
        if(tvMailAlert!=null && tvMailRead!=null && tvMailCancel!=null){
            if(language.matches("myanmar")){
                tvMailAlert.setCustomFont(HomeActivity.this,"fonts/winsittway.ttf");
                tvMailAlert.setText("pmtopf"+newMailCount+"apmif a&mufonf");


                tvMailRead.setCustomFont(HomeActivity.this,"fonts/winsittway.ttf");
                tvMailRead.setText("zwfrnf");


                tvMailCancel.setCustomFont(HomeActivity.this,"fonts/winsittway.ttf");
                tvMailCancel.setText("rzwfbl;");
            }else{
                tvMailAlert.setCustomFont(HomeActivity.this,"fonts/centurygothic.TTF");
                tvMailAlert.setText("You have " + newMailCount + " new mail");

                // The count is parsed to choose the plural: "3" gives "You have 3 new mails",
                // while "1" keeps "mail".
                if(Integer.parseInt(newMailCount)>1) tvMailAlert.append("s");

                tvMailRead.setCustomFont(HomeActivity.this,"fonts/limerick.ttf");
                tvMailRead.setText("Read");

                tvMailCancel.setCustomFont(HomeActivity.this,"fonts/limerick.ttf");
                tvMailCancel.setText("Cancel");
            }
        }

    }

    public void gotoDownload(View view){
        fabaction.close(true);
        Intent intent = new Intent(HomeActivity.this,PromoActivity.class);
        startActivity(intent);
    }

    public void gotoHelp(View view){
        fabaction.close(true);
        Intent intent = new Intent(HomeActivity.this, CollectibleActivity.class);
        startActivity(intent);
    }

    /**
     * invalidateOptionsMenu makes onPrepareOptionsMenu recompute coins and subscription days after
     * returning from other screens. Mail is checked and a screen-view hit sent on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
        loadMail();

        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The crash identifier comes from "id"; the user name is "fbid" when one is saved, otherwise
     * "code".
     */
    private void FabricCrashlyticUser(){
        Crashlytics.setUserIdentifier(SaveData.getInstance(HomeActivity.this).get("id"));

        if(SaveData.getInstance(HomeActivity.this).get("fbid").matches("")) {
            Crashlytics.setUserName(SaveData.getInstance(HomeActivity.this).get("code"));
        }else{
            Crashlytics.setUserName(SaveData.getInstance(HomeActivity.this).get("fbid"));
        }
    }

    /**
     * Exactly one of the two ids holds a saved value and the other stays "0". For example, "fbid"
     * F9 gives {fbid: F9, code: "0"}.
     */
    private void sendFcmToken(String token){
        String fbId="0",Code="0";

        if(SaveData.getInstance(HomeActivity.this).get("fbid").matches("")){
            Code = SaveData.getInstance(HomeActivity.this).get("code");
        }else{
            fbId = SaveData.getInstance(HomeActivity.this).get("fbid");
        }

        Map<String, String> Param = new HashMap<>();
        Param.put("fcmtoken",token);
        Param.put("fbid",fbId);
        Param.put("code",Code);

        new ApiConnect(HomeActivity.this, "user/updatefcm", Param, tokenresult).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu,menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Recomputed whenever the menu is invalidated, so every onResume refreshes it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem subMenu = menu.findItem(R.id.itemcoin);

        // The coin title is the sum of three saved counts, for example 10 + 5 + 2 = 17, shown in
        // gold.
        int coinAmate = Integer.valueOf(SaveData.getInstance(HomeActivity.this).get("coin"));
        int coinAwthor = Integer.valueOf(SaveData.getInstance(HomeActivity.this).get("coinx"));
        int coinFree = Integer.valueOf(SaveData.getInstance(HomeActivity.this).get("coinfree"));

        coinAmate += coinAwthor;
        coinAmate += coinFree;

        SpannableString spanString = new SpannableString(String.valueOf(coinAmate));
        spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(HomeActivity.this, R.color.gold)), 0, spanString.length(), 0);

        subMenu.setTitle(spanString);

        String checkSub = SaveData.getInstance(HomeActivity.this).get("subcribe");

        if(!checkSub.matches("")) {
            Date subDate, today;
            subDate = LazyCode.StringToDate(checkSub);
            today = Calendar.getInstance().getTime();

            // Dividing epoch milliseconds by 86,400,000 gives a whole UTC day number, so days
            // becomes whole days until the saved date.
            int days = (int)(subDate.getTime() / (1000 * 60 * 60 * 24));
            int currentDays = (int)(today.getTime() / (1000 * 60 * 60 * 24));

            days = days - currentDays;

            String subTitle;
            // A negative difference leaves the subscription item with its title from the menu
            // resource. For example, a difference of 2 shows "2 days", 1 shows "1 day" and 0 shows
            // "last day".
            if(days>=0) {
                subMenu = menu.findItem(R.id.itemsubcribe);

                final String subType = SaveData.getInstance(HomeActivity.this).get("subtype");
                // For these two "subtype" values the title is "Unlimited" whatever the day count,
                // as long as the saved date has not passed.
                if (subType.equals("telenor") || subType.equals("ooredoo")){
                    subMenu.setTitle("Unlimited");
                }else {
                    if(days==0){
                        subTitle = "last day";
                    }else if(days==1){
                        subTitle = days+" day";
                    }else{
                        subTitle = days+" days";
                    }

                    subMenu.setTitle(subTitle);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here still fall through to the superclass, except a language change, which
        // returns true.
        switch (item.getItemId()){
            case R.id.itemcoin :
            case R.id.itemcoinicon :
                Intent intent = new Intent(HomeActivity.this, CoinStoreActivity.class);
                startActivity(intent);
                break;
            case R.id.itemeng :
            case R.id.itemmm :
                //change language
                if(item.getTitle().toString().matches("Myanmar") || item.getTitle().toString().matches("English")){
                    gaTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("changelanguage")
                            .setAction("language")
                            .setLabel(item.getTitle().toString().toLowerCase())
                            .build());
                    changeLanguage(item.getTitle().toString().toLowerCase());
                    return true;
                }
                break;
            case R.id.itemsearch :
                // Page 0 opens comic search; any other page opens artist search.
                switch (viewPager.getCurrentItem()){
                    case 0 :
                        intent = new Intent(HomeActivity.this, SearchActivity.class);
                        break;
                    default:
                        intent = new Intent(HomeActivity.this,ArtistSearchActivity.class);
                        break;
                }
                startActivity(intent);
                break;
            case R.id.itemsubcribe :
            case R.id.itemsubcribeicon :
                intent = new Intent(HomeActivity.this,SubcriptionActivity.class);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 99 removes a post only on RESULT_OK; request 123 refreshes whatever the result
        // code. Both pass the post position as a string extra.
        if(resultCode==RESULT_OK && requestCode==99){
            pagerAdapter.removeArtistPost(data.getStringExtra("position"));
        }else if(requestCode==123){
            pagerAdapter.refrestArtistPost(data.getStringExtra("position"));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open floating menu. Next, the selected tab's page gets a chance to
        // handle it through moveBackToTop, and a true return stops there. Only then does a quit
        // confirmation appear, and confirming it finishes the activity.
        if(fabaction.isOpened()){
            fabaction.close(true);
        }else{
            if(pagerAdapter.moveBackToTop(tabLayout.getSelectedTabPosition())) return;

            LazyCode.showAlertSimple(HomeActivity.this,"Quit Application?", new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            },true,false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Requests garbage collection once the activity is torn down; the VM may ignore the
        // request.
        Runtime.getRuntime().gc();
    }
}
