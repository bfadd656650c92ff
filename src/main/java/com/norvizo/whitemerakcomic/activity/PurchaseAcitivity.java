/*
 * Shows one comic episode's purchase page and runs its buy-and-download flow. The episode comes
 * either from the "epdata" intent extra or, for a deep link, from a by-id server request. Either
 * way loadDiscount, then loadFbShareInfo, then init run in that order, and init fills in the page
 * and starts the rating and comment requests. A purchase runs through chained ApiConnect
 * callbacks: token, then balance, then a confirm dialog, then a second token and a coin cut, then
 * a download link, then the series cover, then the hand-off to DownloaderManager. The fields
 * shared by these callbacks (userCoinsLoaded, the coin balances, isInDesk, isDownloading) decide
 * which branch each step takes.
 */
package com.norvizo.whitemerakcomic.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.DataComment;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.BookChecker;
import com.norvizo.whitemerakcomic.lib.DownloaderManager;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;
import com.norvizo.whitemerakcomic.lib.TypefaceSpan;
import com.norvizo.whitemerakcomic.object.AdapterComment;
import com.norvizo.whitemerakcomic.object.FbShare;
import com.norvizo.whitemerakcomic.object.ListViewStatic;
import com.norvizo.whitemerakcomic.object.TextViewPlus;
import com.norvizo.whitemerakcomic.object.TextViewStrikeThru;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseAcitivity extends AppCompatActivity {

    /**
     * The episode on show. init changes its price in place to "Free" or to the discounted value,
     * and every later step (confirm dialog, coin split, analytics) reads that changed price.
     */
    DataEpisode data;
    ImageView imgCoin, imgCover, imgSample, imgSampleView, imgCross;
    ScrollView scrollView;
    TextViewPlus tvEpisode, tvPages, tvSize, tvCoin, tvPurchase, tvRating, tvRated, tvFbShare;
    TextViewStrikeThru tvCoinOri;
    ListViewStatic listComment;
    TextView tvAlert, tvSeeMore;
    SimpleRatingBar rating;
    LinearLayout llAudio, llFbShare;

    ObjectAnimator scaleXAnim, scaleYAnim;
    int screenHeight, screenWidth;

    /**
     * Request handles are kept so killPhpConnects can cancel them before the activity finishes.
     * loadCoins is reused for the token, balance and download-link requests, and cashout for both
     * the coin cut and the subscription sale, so only the latest of each group can be cancelled.
     */
    ApiConnect phpConnectComment, phpConnectComCount, phpConnectRating, loadCoins, cashout, discountLoad;
    /**
     * Most of these are assigned in setUpTaskListner; discountChecked is rebuilt on each
     * loadDiscount call. Because a request gets the field's value at the moment it is built, a
     * listener must be assigned before any request that uses it.
     */
    ApiConnect.TaskListener getToken, getCurrentTime, getCommentCount, getComments, getRating, getCoins, cutCoins, getDownloadLink, discountChecked, subcribeChecked, subcribeSale;

    /**
     * Counts discount requests since the last reset. The first call raises it from 0 to 1 and the
     * failed retries raise it to 2 and 3, so the error dialog appears on the fourth call, after
     * three failed requests.
     */
    int loadCount = 0;
    /**
     * Picks what getToken does with a new token: false loads the balance, true cuts the coins.
     * purchaseConfirm sets it to true, and the error paths and cutCoins set it back to false.
     */
    Boolean userCoinsLoaded = false;
    /**
     * coins, coinx and coinfree hold the server's "bank", "bankx" and "bankfree" values, and
     * totalCoins is their sum. totalcomments is the last comment count, used to decide whether to
     * show "see more".
     */
    int totalCoins = 0, coins = 0, coinx = 0, coinfree = 0, totalcomments = 0;
    ArrayList<DataComment> dataComments = new ArrayList<>();
    /**
     * Server time from the "timestamp" request. Each DataComment gets it, and it is passed on to
     * CommentActivity.
     */
    String currentTime = "";
    Float rateStar = 0f;
    /**
     * isDownloading and isInDesk are set once in init and choose the branch in downloadBook.
     * isLoading mirrors the last loading() call and blocks the back key while it is true.
     */
    Boolean isInDesk = false, isDownloading = false, isLoading = false;
    String picUrl;
    private String screenName = "";
    String deepLinkAction = "";
    FbShare fbShare;
    FbShare.ShareTaskListener fbShareTaskListener;
    /**
     * Null until setFbShareInfo runs. init unboxes it, which is why init is only called from the
     * share-info callback.
     */
    Boolean fbShareAble;
    int fbShareBonus;
    /**
     * Request codes for the two payment screens. The comment screen uses the literal 123, and
     * onActivityResult tells the three apart by these values.
     */
    int TELENOR_CALLBACK = 99;
    int OOREDOO_CALLBACK = 89;
    private Tracker gaTracker;
    AppEventsLogger logger;
    /**
     * Created in startBookDownloading and dismissed in startDownload, so startDownload must only
     * run after startBookDownloading.
     */
    AlertDialog dialogBlocker;
    LoadingSpinner loadingSpinner;
    AdapterComment adapterComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        // The tracker is used by onResume, the sample overlay and the purchase events, so it is
        // fetched before anything else can fire.
        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();
        // Builds fbShare first, because loadFbShareInfo and onActivityResult both call into it.
        preapareFbShare();

        scrollView = (ScrollView) findViewById(R.id.svpurchase);
        loadingSpinner = (LoadingSpinner) findViewById(R.id.loadingSpinner);
        ImageView imgProfile = (ImageView) findViewById(R.id.imgprofile);
        imgCoin = (ImageView) findViewById(R.id.imgCoin);
        imgCover = (ImageView) findViewById(R.id.imgcover);
        imgSample = (ImageView) findViewById(R.id.imgsample);
        imgSampleView = (ImageView) findViewById(R.id.imgsampleview);
        imgCross = (ImageView) findViewById(R.id.imgcross);

        tvEpisode = (TextViewPlus) findViewById(R.id.tvepisode);
        tvPages = (TextViewPlus) findViewById(R.id.tvpages);
        tvSize = (TextViewPlus) findViewById(R.id.tvsize);
        tvCoin = (TextViewPlus) findViewById(R.id.tvcoin);
        tvCoinOri = (TextViewStrikeThru) findViewById(R.id.tvcoinori);
        tvPurchase = (TextViewPlus) findViewById(R.id.tvbuynow);
        listComment = (ListViewStatic) findViewById(R.id.listcomment);
        tvAlert = (TextView) findViewById(R.id.tvalert);
        tvSeeMore = (TextView) findViewById(R.id.tvseemore);
        tvRating = (TextViewPlus) findViewById(R.id.tvrating);
        rating = (SimpleRatingBar) findViewById(R.id.rating);
        llAudio = (LinearLayout) findViewById(R.id.llaudio);
        tvRated = (TextViewPlus) findViewById(R.id.tvrated);
        tvFbShare = (TextViewPlus) findViewById(R.id.tvFbShare);
        llFbShare = (LinearLayout) findViewById(R.id.lLFbShare);

        // load userpic
        String profilepicDirectory = getResources().getString(R.string.s3_profile_pic)+ SaveData.getInstance(this).get("id") +".jpg";
        // The URL is the s3_profile_pic resource plus the stored user id plus ".jpg". Both the
        // memory and network caches are skipped, so a changed picture shows at once, at the cost
        // of a download on every open.
        Picasso.with(this).load(profilepicDirectory).memoryPolicy(MemoryPolicy.NO_CACHE ).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(R.drawable.profiledefault).into(imgProfile);

        Uri data = getIntent().getData();
        // A hierarchical data URI means the page was opened from a deep link rather than from
        // inside the app with an "epdata" extra.
        if (data != null && data.isHierarchical()) { // Deep Link
            // check if user not login
            if(SaveData.getInstance(this).get("code").matches("")) {
                startActivity(new Intent(this, SplashActivity.class));
                killPhpConnects();
                finish();
                return;
            } else {
                // Facebook app events and Crashlytics are started only on this deep-link path; the
                // regular path does not call them here.
                AppEventsLogger.activateApp(getApplication());
                Fabric.with(this, new Crashlytics());
                deepLinkAction = getIntent().getDataString().replace("ads://purchaseWithCoin/", "");
                // Handles the by-id reply. A literal "error" or "null", or a body that does not
                // decode to a JSON array, opens the retry dialog; otherwise the episode is built
                // and the discount step starts.
                getEpisode = new ApiConnect.TaskListener() {
                    @Override
                    public void onCompleted(String result, Map<String, String> params) {
                        loading(false);
                        switch (result) {
                            case "error":
                            case "null":
                                errorDeepLink();
                                break;
                            default:
                                JSONArray jsonArray = LazyCode.jsonDecode(result);
                                if(jsonArray == null) {
                                    errorDeepLink(); return;
                                }
                                try {
                                    // Each element overwrites data, so if the array has several
                                    // entries the last one is kept. An empty array leaves data
                                    // null, and the screenName line below then dereferences it.
                                    for (int i = 0; i < jsonArray.length(); i++) { // assign json data to episode data
                                        JSONObject json = jsonArray.getJSONObject(i);
                                        PurchaseAcitivity.this.data = new DataEpisode(
                                                LazyCode.jsonElement(json,"id"),
                                                LazyCode.jsonElement(json,"serieseng"),
                                                LazyCode.jsonElement(json,"seriesmm"),
                                                LazyCode.jsonElement(json,"number"),
                                                LazyCode.jsonElement(json,"titleeng"),
                                                LazyCode.jsonElement(json,"titlemm"),
                                                LazyCode.jsonElement(json,"price"),
                                                LazyCode.jsonElement(json,"priceori"),
                                                LazyCode.jsonElement(json,"feature"),
                                                LazyCode.jsonElement(json,"featuretexteng"),
                                                LazyCode.jsonElement(json,"featuretextmm"),
                                                LazyCode.jsonElement(json,"size"),
                                                LazyCode.jsonElement(json,"page"),
                                                Integer.parseInt(LazyCode.jsonElement(json,"security")),
                                                Integer.parseInt(LazyCode.jsonElement(json,"last")),
                                                Integer.parseInt(LazyCode.jsonElement(json,"panelmode")),
                                                Integer.parseInt(LazyCode.jsonElement(json,"audio")),
                                                LazyCode.jsonElement(json,"rated")
                                        );
                                    }
                                    // Deep-link screen names have no prefix; for example series
                                    // "Hero" and number "3" give "Hero-3/".
                                    screenName = PurchaseAcitivity.this.data.getSerieseng() + "-" + PurchaseAcitivity.this.data.getNumber() +"/";
                                    // Joins the same loadDiscount, then loadFbShareInfo, then init
                                    // chain that the regular path uses.
                                    loadDiscount();
                                } catch (JSONException e) {errorDeepLink();}
                                break;
                        }
                    }
                };
                loadById();
            }
        } else { // regular process
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.iconback);
            // The caller must pass a DataEpisode as the "epdata" extra. Nothing here checks it for
            // null before the next line reads it.
            this.data = (DataEpisode) getIntent().getSerializableExtra("epdata");
            // The caller's "screenname" extra is used as a prefix; for example "home/" with "Hero"
            // and "3" gives "home/Hero-3/".
            screenName = getIntent().getStringExtra("screenname")+ this.data.getSerieseng() + "-" + this.data.getNumber() +"/";
            loadDiscount(); // load discount status
        }
        // Reached on both the deep-link and regular paths, but not after the not-logged-in return.
        // onResume and startDownload use the logger.
        logger = AppEventsLogger.newLogger(this);
    }

    /**
     * OK retries the by-id request, and both other buttons leave through quit, which also cancels
     * the stored requests.
     */
    private void errorDeepLink() {
        new MaterialDialog.Builder(this)
                .title("Error Loading Book")
                .content("Please Try Again")
                .positiveText("OK")
                .negativeText("Cancel")
                .backgroundColor(ContextCompat.getColor(this, R.color.blackalmost))
                .contentColor(ContextCompat.getColor(this, R.color.graylight))
                .titleColor(ContextCompat.getColor(this, R.color.graylight))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        loadById();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        quit();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        quit();
                    }
                })
                .show();
    }

    ApiConnect.TaskListener getEpisode;

    /**
     * Turns the spinner on and blocks touches; getEpisode turns it off whatever the outcome.
     */
    private void loadById() {
        // load json from server
        loading(true);
        Map<String, String> mapdata = new HashMap<>();
        mapdata.put("bookid", deepLinkAction);
        new ApiConnect(this, "book/episode/byid", mapdata, getEpisode).execute();
    }

    /**
     * Runs once, from the share-info callback. It fixes the price, sets every label, then sets up
     * the listeners and starts the rating and comment requests. It needs data and fbShareAble to
     * be set already.
     */
    @SuppressWarnings("deprecation")
    public void init() {

        // check purchase or not and others
        SpannableString spannableString;
        // The title uses the Myanmar series name and font when the stored language is "myanmar";
        // any other value gets the English name and font.
        if(SaveData.getInstance(this).get("language").matches("myanmar")) {
            spannableString = new SpannableString(data.getSeriesmm());
            spannableString.setSpan(new TypefaceSpan(this,"winsittway.ttf"), 0, spannableString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spannableString = new SpannableString(data.getSerieseng());
            spannableString.setSpan(new TypefaceSpan(this,"bankgothic.ttf"), 0, spannableString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        getSupportActionBar().setTitle(spannableString);

        // A paid book whose id is in the comma-separated "desk" list is shown as "Free"; for
        // example desk "12,42,7" with id "42" matches. matches needs the whole entry to equal the
        // id, so "142" does not match "42".
        if(Integer.parseInt(data.getPrice()) > 0) {// check book in user desk
            String[] bookInDesk = SaveData.getInstance(this).get("desk").split(",");
            for(int i =0 ; i < bookInDesk.length; i++) {
                if (bookInDesk[i].matches(data.getId())) {
                    data.setPrice("Free");
                    break;
                }
            }
        } else {
            data.setPrice("Free");
        }

        // check subcribe or not
        String subcribeState = SaveData.getInstance(this).get("subcribe");
        // Free comes first, then an active subscription (any non-empty "subcribe" value), then the
        // discount. A free book therefore never shows the subscription label.
        if(data.getPrice().matches("Free")) {
            tvPurchase.setText(" Get It For FREE! ");
        } else if(subcribeState.matches("") == false) {
            tvCoin.setText("");
            tvCoinOri.setText("");
            tvPurchase.setText("   Download   ");
            imgCoin.setImageResource(R.drawable.imgsubcribe);
        } else if(Integer.parseInt(data.getPrice()) > 0) {
            // A stored discount that is empty or "0" leaves the price as it is; otherwise the
            // price becomes LazyCode.percentCalcule of the price and the discount.
            String discountAmount = SaveData.getInstance(this).get("discount");
            if(!discountAmount.matches("") && !discountAmount.matches("0"))
                data.setPrice(LazyCode.percentCalcule(Integer.parseInt(data.getPrice()),Integer.parseInt(discountAmount)).toString());
            // The original price appears in the strike-through view only when the price after
            // discount is lower than getPriceOri.
            if(Integer.parseInt(data.getPrice()) < Integer.parseInt(data.getPriceOri())) {
                tvCoin.append(" ");
                tvCoinOri.setText(data.getPriceOri());
            }
        }
        // check is Downloading
        if(BookChecker.getInstance(this).checkIsDownloading(data)) {
            isDownloading = true;
            tvPurchase.setText(" Downloading... ");
        }
        else if(BookChecker.getInstance(this).checkIsOwn(data)) {
            isInDesk = true;
            tvPurchase.setText(" Read Now ");
        }

        // set episode data
        if(data.getTitleeng().matches("-"))
            tvEpisode.setText("Episode: "+ data.getNumber());
        else
            tvEpisode.setText(data.getTitleeng());
        tvPages.setText(data.getPage() +" pages");
        tvSize.setText(data.getSize() +" MB");
        // The coin label is written only for users without a subscription, so the blanked labels
        // from the subscription branch stay empty.
        if(subcribeState.matches(""))
            tvCoin.setText(data.getPrice());

        // check audio
        if(data.getAudio() > 0)
            llAudio.setVisibility(View.VISIBLE);

        // check rated
        if(!(data.getRated().matches("")) && !(data.getRated().equals("none")) && !(data.getRated().equals("error"))) {
            tvRated.setVisibility(View.VISIBLE);
            tvRated.setText("Rated: " + data.getRated());
        }

        // if fbshare is available
        if(fbShareAble) {
            llFbShare.setVisibility(View.VISIBLE);
            llFbShare.setClickable(true);
            llFbShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareOnFb(v);
                }
            });
            tvFbShare.setVisibility(View.VISIBLE);
            // With a bonus the share text names the coin count, which is converted to Myanmar
            // digits in the Myanmar text. Without a bonus a plain share prompt is shown.
            if(fbShareBonus > 0) {
                // load fb share content and bonus
                if(SaveData.getInstance(this).get("language").matches("myanmar")) {
                    tvFbShare.setText("\u1024\u1005\u102c\u1021\u102f\u102f\u1015\u1039\u1000\u102d\u102f\u102f Facebook \u1010\u103c\u1004\u1039 share \u104d \u1012\u1002\u1064\u102b\u1038 "+ LazyCode.convertNumbersToZawgyi(fbShareBonus +"") +" \u101b\u101a\u1030\u101c\u102d\u102f\u102f\u1000\u1039\u1015\u102b!");
                } else {
                    tvFbShare.setText("Share this book on facbook and get "+ fbShareBonus +" coins bonus!");
                }
            } else {
                // load fb share content without bonus
                if(SaveData.getInstance(this).get("language").matches("myanmar")) {
                    tvFbShare.setText("\u1024\u1005\u102c\u1021\u102f\u102f\u1015\u1039\u1000\u102d\u102f\u102f Facebook \u1010\u103c\u1004\u1039 share \u101b\u1014\u1039");
                } else {
                    tvFbShare.setText("Share this book on facbook");
                }
            }
        }

        // load sample-cover pic url
        picUrl = getResources().getString(R.string.s3_link) + data.getSerieseng().toLowerCase().replaceAll("\\s+", "") +"/"+  data.getNumber();
        Picasso.with(this).load(picUrl+"/cover.jpg").placeholder(R.drawable.loadingpicture).into(imgCover);
        Picasso.with(this).load(picUrl+"/sample.jpg").placeholder(R.drawable.loadingpicture).into(imgSample);

        // ObjectAnimator for sammple image view mode
        scaleXAnim = ObjectAnimator.ofFloat(imgSampleView, "scaleX", 1);
        scaleXAnim.setDuration(300);
        scaleYAnim = ObjectAnimator.ofFloat(imgSampleView, "scaleY", 1);
        scaleYAnim.setDuration(300);

        // Runs after the English texts are set so it can replace them. It reads isDownloading and
        // isInDesk, which were set above.
        changeLanguage(SaveData.getInstance(this).get("language"));
        // Must come before loadRating and setUpCommentList, because those requests take the
        // listener fields' current values and would get null if the listeners were assigned later.
        setUpTaskListner(); // tasklistner setup for api calls
        loadRating();
        setUpCommentList();
    }

    /**
     * The result comes back in onActivityResult under TELENOR_CALLBACK, and RESULT_OK there starts
     * the download.
     */
    public void purchaseWithTelenor(View v) {
        Intent intent = new Intent(PurchaseAcitivity.this, TelenorActivity2.class);
        intent.putExtra("bookdata", data);
        intent.putExtra("screenname", screenName);
        startActivityForResult(intent, TELENOR_CALLBACK);
    }

    /**
     * Same contract as purchaseWithTelenor, but answered under OOREDOO_CALLBACK.
     */
    public void purchaseWithOoredoo(View v) {
        Intent intent = new Intent(PurchaseAcitivity.this, OoredooActivity.class);
        intent.putExtra("bookdata", data);
        intent.putExtra("screenname", screenName);
        startActivityForResult(intent, OOREDOO_CALLBACK);
    }

    /**
     * Starts the coin flow with userCoinsLoaded normally false, so the first token leads to a
     * balance check and the confirm dialog, not straight to a coin cut.
     */
    public void purchaseWithCoin(View v) {
        loading(true);
        createToken();
    }

    /**
     * Has three outcomes: a prompt to open the download screen while a download is running, the
     * reader for an owned book, or the purchase flow.
     */
    public void downloadBook(View v) {
        if(isDownloading) {
            // if it's current downloading
            LazyCode.showAlertSimple(this, "It's currently downloading.\nGo to download page?", new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(PurchaseAcitivity.this, DownloadActivity.class));
                }
            }, true, false);
        } else if(isInDesk) {
            // check book is in local store
            System.gc();
            Runtime.getRuntime().gc();
            Intent intent = new Intent(PurchaseAcitivity.this, ComicViewActivity.class);
            // Passes the locally saved DataEpisode with the same id when there is one; otherwise
            // it passes the episode shown here.
            ArrayList<DataEpisode> userbooks = SaveData.getInstance(this).loadBooks();
            if(userbooks != null) {
                Boolean booksInLocalStore = false;
                for (DataEpisode book : userbooks) {
                    if(book.getId().equals(data.getId())) {
                        intent.putExtra("epdata", book);
                        booksInLocalStore = true;
                        break;
                    }
                }
                if(!booksInLocalStore)
                    intent.putExtra("epdata", data); // load from server
            } else {
                intent.putExtra("epdata", data);
            }
            startActivity(intent);
        } else {
            // if it's free content
            if(data.getPrice().equals("Free")) {
                purchaseWithCoin(null); return;
            }
            // check subcriber
            loading(true);
            loadSubcription();
        }
    }

    /**
     * Sends the Facebook id when one is stored, otherwise the login code. The same choice is made
     * in loadDiscount and saveSubSale.
     */
    private void loadSubcription() {
        Map<String, String> mapdata = new HashMap<>();
        mapdata.put("userid", SaveData.getInstance(this).get("fbid").matches("") ?  SaveData.getInstance(this).get("code") : SaveData.getInstance(this).get("fbid"));
        mapdata.put("newapi", "yes");
        new ApiConnect(this, "subcribe/load", mapdata, subcribeChecked).execute();
    }

    /**
     * Shows a full-screen dialog with a transparent background, sized to the display metrics read
     * here. Each of its four choices dismisses it before moving on.
     */
    private void requestPayment() {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_pyament_request);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(screenWidth, screenHeight);

        LinearLayout llsub = (LinearLayout) dialog.findViewById(R.id.llsub);
        ImageView imgcoin = (ImageView) dialog.findViewById(R.id.imgcoin);
        ImageView imgtelenor = (ImageView) dialog.findViewById(R.id.imgtelenor);
        ImageView imgooredoo = (ImageView) dialog.findViewById(R.id.imgooredoo);

        llsub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(PurchaseAcitivity.this, SubcriptionActivity.class);
                startActivity(intent);
            }
        });

        imgcoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                purchaseWithCoin(null);
            }
        });

        imgtelenor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                purchaseWithTelenor(null);
            }
        });

        imgooredoo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                purchaseWithOoredoo(null);
            }
        });


        dialog.show();
    }

    /*
    ................ PHP Task .................
     */

    private void createToken() {
        Map<String, String> mapData = new HashMap<>();
        mapData.put("token", "1");
        loadCoins = new ApiConnect(this, "timestamp", mapData, getToken);
        loadCoins.execute();
    }

    /**
     * Shows the balance and price. For example 5 coins against a price of "8" adds the low-balance
     * line, and pressing Yes then opens the coin store instead of buying. "No" has no handler, so
     * it only closes the dialog.
     */
    private void purchaseConfirm() {
        String coinData = "Your Coins: " + totalCoins + "\nBook Price: " + data.getPrice();
        if(!data.getPrice().equals("Free") && totalCoins < Integer.parseInt(data.getPrice()))
            coinData+= "\nBalance Low. Please top up.";
        String titleData = data.getSerieseng() + " - Ep" + data.getNumber();
        if(!data.getTitleeng().matches("-"))
            titleData = data.getSerieseng() + " - " + data.getTitleeng();

        new MaterialDialog.Builder(this)
                .title(titleData)
                .content(coinData)
                .positiveText("Yes")
                .negativeText("No")
                .backgroundColor(ContextCompat.getColor(this, R.color.blackalmost))
                .contentColor(ContextCompat.getColor(this, R.color.graylight))
                .titleColor(ContextCompat.getColor(this, R.color.graylight))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The balance is checked again on Yes. Enough coins sets userCoinsLoaded,
                        // so the next token goes to cutUserCoins.
                        if(!data.getPrice().equals("Free") && totalCoins < Integer.parseInt(data.getPrice())) {
                            Intent intent = new Intent(PurchaseAcitivity.this, CoinStoreActivity.class);
                            startActivity(intent);
                            killPhpConnects();
                            finish();
                        } else {
                            loading(true);
                            userCoinsLoaded = true;
                            // cut user coins
                            createToken();
                        }
                    }
                })
                .show();
    }

    private void setUpTaskListner() {

        // On "error" the flag is reset, so the next attempt starts again from the balance check.
        getToken = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                switch (result) {
                    case "error":
                        loading(false);
                        userCoinsLoaded = false;
                        LazyCode.showAlertSimple(PurchaseAcitivity.this, "Connection Error!.\nPlease Try Again.",null, false, false);
                        break;
                    default:
                        if(userCoinsLoaded) {
                            cutUserCoins(LazyCode.createToken(result)); // cut user's coins
                         } else {
                            loadUserCoins(LazyCode.createToken(result)); // sending user's code or id to load coins amount
                        }
                        break;
                }
            }
        };

        // The balance is the sum of the three pools; for example bank 10, bankx 5 and bankfree 2
        // give 17. Each pool is also saved to SaveData before the confirm dialog opens.
        getCoins = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                loading(false);
                switch (result) {
                    case "error":
                        userCoinsLoaded = false;
                        LazyCode.showAlertSimple(PurchaseAcitivity.this, "Connection Error!.\nPlease Try Again.", null, false, false);
                        break;
                    default:
                        // load user's coin balance
                        JSONObject object = LazyCode.jsonParsing(result);
                        if(object == null) {
                            LazyCode.showAlertSimple(PurchaseAcitivity.this, "Connection Error!.\nPlease Try Again.", null, false, false);
                            break;
                        }
                        coins = Integer.parseInt(LazyCode.jsonElement(object, "bank"));
                        coinx = Integer.parseInt(LazyCode.jsonElement(object, "bankx"));
                        coinfree = Integer.parseInt(LazyCode.jsonElement(object, "bankfree"));
                        totalCoins = coins+coinx+coinfree;
                        SaveData.getInstance(PurchaseAcitivity.this).add("coin", String.valueOf(coins));
                        SaveData.getInstance(PurchaseAcitivity.this).add("coinx", String.valueOf(coinx));
                        SaveData.getInstance(PurchaseAcitivity.this).add("coinfree", String.valueOf(coinfree));
                        purchaseConfirm();
                        break;
                }
            }
        };


        // The flag is reset before the switch, so after any reply the next token loads the balance
        // again. On success the saved balances are updated and the download starts.
        cutCoins = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                loading(false);
                userCoinsLoaded = false;
                switch (result) {
                    case "error":
                        LazyCode.showAlertSimple(PurchaseAcitivity.this, "Connection Error!.\nPlease Try Again.",null, false, false);
                        break;
                    default:
                        // get coins data
                        JSONObject object = LazyCode.jsonParsing(result);
                        if(object == null) {
                            LazyCode.showAlertSimple(PurchaseAcitivity.this, "Connection Error!.\nPlease Try Again.", null, false, false);
                            break;
                        }
                        coins = Integer.parseInt(LazyCode.jsonElement(object, "bank"));
                        coinx = Integer.parseInt(LazyCode.jsonElement(object, "bankx"));
                        coinfree = Integer.parseInt(LazyCode.jsonElement(object, "bankfree"));
                        totalCoins = coins+coinx+coinfree;
                        SaveData.getInstance(PurchaseAcitivity.this).add("coin", String.valueOf(coins));
                        SaveData.getInstance(PurchaseAcitivity.this).add("coinx", String.valueOf(coinx));
                        SaveData.getInstance(PurchaseAcitivity.this).add("coinfree", String.valueOf(coinfree));
                        // book download procession
                        startBookDownloading();
                        break;
                }
            }
        };

        // Comments are requested only after the time arrives, because each DataComment is built
        // with currentTime.
        getCurrentTime = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                switch (result) {
                    case "error":
                        // A failed request is not sent again at once; coming back from the comments asks again.
                        break;
                    default:
                        currentTime = result;
                        loadComments();
                        break;
                }
            }
        };

        // "null" and "0" show the first-comment prompt and leave totalcomments unchanged; any
        // other reply except "error" must parse as an integer.
        getCommentCount = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                // show comment count
                switch (result) {
                    case "error":
                        // A failed count is not asked again at once; coming back from the comments asks again.
                        break;
                    case "null":
                    case "0":
                        tvAlert.setText("Be first to write a comment");
                        break;
                    case "1":
                        totalcomments = 1;
                        tvAlert.setText("1 comment");
                        break;
                    default:
                        totalcomments = Integer.parseInt(result);
                        tvAlert.setText(result+" comments");
                        break;
                }
            }
        };

        // "null" leaves the list as it was. Otherwise the shared dataComments list is cleared and
        // refilled, so a reload after returning from the comments replaces the rows rather than
        // adding to them.
        getComments = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                // set user comment data to listview
                switch (result) {
                    case "error":
                        // Failed or unreadable comments are not asked again at once; coming back from the comments asks again.
                        break;
                    case "null":
                        break;
                    default:
                        JSONArray jsonArray = LazyCode.jsonDecode(result);
                        dataComments.clear();
                        if (jsonArray != null) { // show data
                            try {
                                for (int i = 0; i < jsonArray.length(); i++) { // assign json data to dataComments
                                    JSONObject json = jsonArray.getJSONObject(i);
                                    dataComments.add(new DataComment(
                                            LazyCode.jsonElement(json,"id"),
                                            LazyCode.jsonElement(json,"bookid"),
                                            LazyCode.jsonElement(json,"userid"),
                                            LazyCode.jsonElement(json,"code"),
                                            LazyCode.jsonElement(json,"message"),
                                            LazyCode.jsonElement(json,"date"),
                                            currentTime));
                                }
                                adapterComment.refreshData(dataComments);
                                // Shows "see more" when fewer rows came back than the count; for
                                // example 5 rows against 12 comments.
                                if(jsonArray.length() < totalcomments)
                                    tvSeeMore.setText("see more comments\n");
                            } catch (JSONException e) {e.printStackTrace();}
                        }
                        break;
                }
            }
        };

        // "null" swaps the bar for a "No Rating Yet." label. Otherwise the stars of all rows are
        // averaged; for example 4, 5 and 3 give 12 / 3 = 4.0, which is passed through
        // LazyCode.roundFloat before the bar is set.
        getRating = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                // set user rating data to ratingbar
                switch (result) {
                    case "error":
                        // A failed or unreadable rating is not asked again at once; the bar keeps its place.
                        break;
                    case "null":
                        tvRating.setText("No Rating Yet.");
                        tvRating.setVisibility(View.VISIBLE);
                        rating.setVisibility(View.GONE);
                        break;
                    default:
                        JSONArray jsonArray = LazyCode.jsonDecode(result);
                        if(jsonArray != null) {
                            try {
                                Float size = Float.parseFloat(jsonArray.length() + "");
                                Float star = 0f;
                                for(int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject json = jsonArray.getJSONObject(i);
                                    star+= Float.parseFloat(LazyCode.jsonElement(json, "stars"));
                                }
                                // set user star rating
                                rateStar = LazyCode.roundFloat((star / size), 1, 0);
                                rating.setRating(rateStar);
                                tvRating.setVisibility(View.GONE);
                                rating.setVisibility(View.VISIBLE);
                            } catch (JSONException e) {e.printStackTrace();}
                        }
                        break;
                }
            }
        };


        // An "error" reply sends the same link request again at once, with no limit, until a link
        // comes back. On success the link is stored on data and the book is saved as downloading
        // before the cover step.
        getDownloadLink = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                // got download link for this book. start downloading
                if(result.equals("error")) {
                    requestDownloadLink();
                } else {
                    data.setDownloadlink(result);
                    SaveData.getInstance(PurchaseAcitivity.this).saveDownloading(data);
                    saveSerieCover();
                }
            }
        };


        // A state of "null" or "expired" clears the saved subscription keys and opens the payment
        // choice. Any other state is saved, along with the phone and telecom values ("error" and
        // "none" are stored as empty), and then the sale is recorded.
        subcribeChecked = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                loading(false);
                switch (result) {
                    case "error":
                        LazyCode.showAlertSimple(PurchaseAcitivity.this, "Connection Error!\nPlease Try Again.", null, false, false);
         break;
                    default:
                        JSONObject object = LazyCode.jsonParsing(result);
                        if(object == null) {
                            LazyCode.showAlertSimple(PurchaseAcitivity.this, "Connection Error!\nPlease Try Again.", null, false, false);
                            break;
                        }
                        String subcribestate = LazyCode.jsonElement(object, "state");
                        if(subcribestate.equals("null") || subcribestate.equals("expired")) {
                            // is not subcriber or not vaild anymore
                            SaveData.getInstance(PurchaseAcitivity.this).add("subcribe", "");
                            SaveData.getInstance(PurchaseAcitivity.this).add("subtype", "");
                            requestPayment();
                        } else {
                            // Turns the spinner back on, since it was turned off at the top of
                            // this callback and the sale request is still to come.
                            loading(true);
                            // it is subcriber
                            SaveData.getInstance(PurchaseAcitivity.this).add("subcribe", subcribestate);
                            // save telenor phone
                            String telenorPhone = LazyCode.jsonElement(object, "phone");
                            if(telenorPhone.equals("error"))
                                SaveData.getInstance(PurchaseAcitivity.this).add("telenorphone", "");
                            else
                                SaveData.getInstance(PurchaseAcitivity.this).add("telenorphone", telenorPhone);
                            String subtype = LazyCode.jsonElement(object, "telecom");
                            if(subtype.equals("none"))
                                SaveData.getInstance(PurchaseAcitivity.this).add("subtype", "");
                            else
                                SaveData.getInstance(PurchaseAcitivity.this).add("subtype", subtype);
                            saveSubSale();
                        }
                        break;
                }
            }
        };


        // Marks the episode as subscribed before startBookDownloading, so the flag travels with
        // the data that is saved and downloaded.
        subcribeSale = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                loading(false);
                switch (result) {
                    case "error":
                        LazyCode.showAlertSimple(PurchaseAcitivity.this, "Connection Error!\nPlease Try Again.", null, false, false);
                        break;
                    default:
                        // subscription sale recorded, start downloading
                        data.setSubcribe(true);
                        startBookDownloading();
                        break;
                }
            }
        };

    }

    /**
     * The cover is stored once per series (the series cover.jpg, not the episode's), so later
     * episodes of the same series skip the fetch. Every branch ends in startDownload.
     */
    private void saveSerieCover() {
        if(LazyCode.fileExists(this, data.getSerieseng(), "cover", "png")) {
            startDownload();
        } else {
            // loading pic. save to local
            String bookCoverUrl = getResources().getString(R.string.s3_link) + data.getSerieseng().toLowerCase().replaceAll("\\s+", "") +"/cover.jpg";
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom picasso) {
                    LazyCode.saveImageToInternalStorage(PurchaseAcitivity.this, data.getSerieseng(), "cover", bitmap);
                    startDownload();
                }
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    startDownload(); // go on without the cover; the library shows none for it
                }
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            // Picasso keeps only a weak reference to a Target, so the view's tag holds it to keep
            // it alive until the load finishes.
            imgCover.setTag(target);
            Picasso.with(this).load(bookCoverUrl).into(target);
        }
    }

    /**
     * Records the subscription download for this episode, using the same user-id choice as the
     * other requests.
     */
    private void saveSubSale() {
        Map<String, String> mapData = new HashMap<>();
        mapData.put("episodeid", data.getId());
        mapData.put("series", data.getSerieseng());
        mapData.put("number", data.getNumber());
        if(SaveData.getInstance(this).get("fbid").matches(""))
            mapData.put("userid", SaveData.getInstance(this).get("code"));
        else
            mapData.put("userid", SaveData.getInstance(this).get("fbid"));
        cashout = new ApiConnect(this, "subcribe/sale", mapData, subcribeSale);
        cashout.execute();
    }

    /**
     * Logs the purchase event and the credits spent. A price that is not made only of digits and
     * dots, such as "Free", is logged as 0. It then hands data to DownloaderManager, opens the
     * download screen and finishes.
     */
    private void startDownload() {
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("purchaseWithCoin")
                .setAction("book")
                .setLabel(data.getSerieseng().toLowerCase() + "/ep" + data.getNumber())
                .build());

        // report to facebook
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "book");
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID,  data.getSerieseng()+ "-"+ data.getNumber());
        Double spendAmoutVal = 0D;
        if(data.getPrice().matches("[.0-9]+")) {
            spendAmoutVal = Double.parseDouble(data.getPrice());
        }
        logger.logEvent(AppEventsConstants.EVENT_NAME_SPENT_CREDITS, spendAmoutVal, params);

        // start downloading book
        loading(false);
        // dialogBlocker is always set here, because startBookDownloading creates it before
        // requesting the link that leads to this method.
        dialogBlocker.dismiss();
        DownloaderManager.getInstance(this).startNewDownload(data);
        startActivity(new Intent(this, DownloadActivity.class));
        killPhpConnects();
        finish();
    }

    /**
     * Sends exactly one real identifier, with the other set to "0": the login code when no
     * Facebook id is stored, otherwise the Facebook id. The token goes through
     * LazyCode.crytoString.
     */
    private void loadUserCoins(String token) {
        Map<String, String> mapData = new HashMap<>();
        if(SaveData.getInstance(this).get("fbid").matches("")) {
            mapData.put("code", SaveData.getInstance(this).get("code"));
            mapData.put("fbid", "0");
        } else {
            mapData.put("code", "0");
            mapData.put("fbid", SaveData.getInstance(this).get("fbid"));
        }
        mapData.put("token", LazyCode.crytoString(token, true));
        loadCoins = new ApiConnect(this, "balancecheck", mapData, getCoins);
        loadCoins.execute();
    }

    /**
     * Splits the price over the three pools: bankfree first, then bankx, then bank. For example a
     * price of 10 with coinfree 3 and coinx 4 sends amountfree 3, amountx 4 and amount 3. A price
     * of 6 with the same pools sends 3, 3 and 0. "Free" sends "0" for all three.
     */
    private void cutUserCoins(String token) {
        String coinFree = "0", coinAnved = "0", coinBuy = data.getPrice();
        if(coinBuy.matches("Free")) {
            coinBuy = "0";
        } else if(coinfree > 0) {
            if(coinfree >= Integer.parseInt(coinBuy)) {
                coinFree = data.getPrice();
                coinAnved = "0"; coinBuy ="0";
            } else if(coinx + coinfree >= Integer.parseInt(coinBuy)) {
                coinFree = String.valueOf(coinfree);
                coinAnved = String.valueOf(Integer.parseInt(data.getPrice()) - coinfree);
                coinBuy ="0";
            } else {
                coinFree = String.valueOf(coinfree);
                coinAnved = String.valueOf(coinx);
                coinBuy = String.valueOf(Integer.parseInt(data.getPrice()) - (coinfree+coinx));
            }
        } else if(coinx > 0) {
            if(coinx >= Integer.parseInt(coinBuy)) {
                coinAnved = data.getPrice();
                coinBuy = "0";
            } else {
                coinAnved = String.valueOf(coinx);
                coinBuy = String.valueOf(Integer.parseInt(coinBuy)- coinx);
            }
        }

        Map<String, String> mapData = new HashMap<>();
        mapData.put("amount", coinBuy);
        mapData.put("amountx", coinAnved);
        mapData.put("amountfree", coinFree);
        mapData.put("episodeid", data.getId());
        mapData.put("series", data.getSerieseng());
        mapData.put("number", data.getNumber());
        mapData.put("token", LazyCode.crytoString(token, true));
        if(SaveData.getInstance(this).get("fbid").matches(""))
            mapData.put("userid", SaveData.getInstance(this).get("code"));
        else
            mapData.put("userid", SaveData.getInstance(this).get("fbid"));
        cashout = new ApiConnect(this, "balancecut", mapData, cutCoins);
        cashout.execute();
    }

    /**
     * Loads the sample into the full-screen overlay from the same picUrl that init built.
     */
    public void viewSample(View v) {
        Picasso.with(this).load(picUrl+"/sample.jpg").placeholder(R.drawable.loadingpicture).into(imgSampleView);
        imgViewMode();
    }

    public void viewCover(View v) {
        Picasso.with(this).load(picUrl+"/cover.jpg").placeholder(R.drawable.loadingpicture).into(imgSampleView);
        imgViewMode();
    }

    /**
     * Logs a separate screen view for the overlay, then grows it from scale 0 to 1 using the
     * animators made in init.
     */
    private void imgViewMode() {
        gaTracker.setScreenName(screenName +"/sample");
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());

        imgSampleView.setScaleY(0);
        imgSampleView.setScaleX(0);

        scaleXAnim.start();
        scaleYAnim.start();

        imgSampleView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgSampleView.setVisibility(View.VISIBLE);
        imgCross.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the page's own screen name; onBackPressed calls this while the overlay is visible.
     */
    public void closeSample(View v) {
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
        imgSampleView.setVisibility(View.GONE);
        imgCross.setVisibility(View.GONE);
    }

    /**
     * Every language value except "english", including an empty one, switches the labels to the
     * winpinya font and its text. The purchase label is left alone while a download is running.
     */
    private void changeLanguage(String lang) {
        if(lang.matches("english")) return;
        tvEpisode.setCustomFont(this, "fonts/winpinya.ttf");
        if(data.getTitlemm().matches("-"))
            tvEpisode.setText("trSwfpOf - "+ data.getNumber());
        else
            tvEpisode.setText(data.getTitlemm());
        tvPages.setCustomFont(this,"fonts/winpinya.ttf");
        tvPages.setText(data.getPage() +" pmrsufESm");
        tvCoin.setCustomFont(this,"fonts/winpinya.ttf");
        // Only the plain "Free" coin text is swapped; a numeric price stays as it is.
        if(tvCoin.getText().toString().matches("Free"))
            tvCoin.setText("tcrJh");
        tvCoinOri.setCustomFont(this, "fonts/winpinya.ttf");
        if(!isDownloading){
            tvPurchase.setCustomFont(this,"fonts/winpinya.ttf");
            if(isInDesk)
                tvPurchase.setText(" zwfrnf ");
            else if(data.getPrice().matches("Free"))
                tvPurchase.setText(" tcrJh &,lrnf ");
            else
                tvPurchase.setText(" &,lrnf ");
        }
    }

    /**
     * Sends userid "0" with the book id; getRating averages whatever rows come back.
     */
    private void loadRating() {
        Map<String, String> mapData = new HashMap<>();
        mapData.put("bookid", data.getId());
        mapData.put("userid", "0");
        phpConnectRating = new ApiConnect(this, "book/rating/select", mapData, getRating);
        phpConnectRating.execute();
    }

    /**
     * Uses request code 123, so onActivityResult reloads the time, the count and the comments on
     * return.
     */
    public void gotoComment(View v) {
        Intent intent = new Intent(PurchaseAcitivity.this, CommentActivity.class);
        intent.putExtra("bookid", data.getId());
        intent.putExtra("screenname", screenName);
        intent.putExtra("currentTime", currentTime);
        startActivityForResult(intent, 123);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.stand_still);
    }

    /**
     * The adapter shares the dataComments list, which getComments clears and refills before
     * calling refreshData. A tap on any row opens the full comment screen.
     */
    private void setUpCommentList() {
        adapterComment = new AdapterComment(this, R.layout.adapter_comment, dataComments);
        listComment = (ListViewStatic) findViewById(R.id.listcomment);
        listComment.setAdapter(adapterComment);
        listComment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                gotoComment(view);
            }
        });
        // The time and the count are requested in parallel; the comment rows follow only once the
        // time has arrived.
        loadCurrentTime();
        loadCommentCount();
    }

    /**
     * Stores the handle in phpConnectComment; loadComments later replaces it with the comment
     * request.
     */
    private void loadCurrentTime() {
        phpConnectComment = new ApiConnect(this, "timestamp", null, getCurrentTime);
        phpConnectComment.execute();
    }

    private void loadCommentCount() {
        // check Comment Count
        Map<String, String> mapData = new HashMap<>();
        mapData.put("bookid", data.getId());
        phpConnectComCount = new ApiConnect(this, "commentcount", mapData, getCommentCount);
        phpConnectComCount.execute();
    }

    private void loadComments() {
        Map<String, String> mapData = new HashMap<>();
        mapData.put("page", "none");
        mapData.put("bookid", data.getId());
        phpConnectComment = new ApiConnect(this, "commentselect", mapData, getComments);
        phpConnectComment.execute();
    }

    /**
     * Each true call shows the spinner and makes the window ignore touches; only a false call
     * restores touch, so every true must be followed by a false on all outcomes.
     */
    private void loading(Boolean value) {
        isLoading = value;
        if(value) {
            getWindow().setFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,  WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loadingSpinner.start();
        }
        else {
            loadingSpinner.destory();
            getWindow().clearFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Runs on every return to the page, sending a screen view and a viewed-content event valued at
     * the numeric price, or 0 for "Free".
     */
    @Override
    protected void onResume() {
        super.onResume();
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // episode data is not loaded yet when opened from a deep link
        if(data == null) return;

        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "coin");
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "book");
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID,  data.getSerieseng()+ "-"+ data.getNumber());
        Double checkoutAmountVal  = 0D;

        if(data.getPrice().matches("[.0-9]+")) {
            checkoutAmountVal = Double.parseDouble(data.getPrice());
        }
        logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, checkoutAmountVal, params);
    }

    /**
     * When this is the task's root, for example after a deep link, HomeActivity is started first
     * so that leaving this page does not end the app.
     */
    public void quit() {
        if (isTaskRoot()) {
            Intent intent = new Intent(PurchaseAcitivity.this, HomeActivity.class);
            startActivity(intent);
        }
        killPhpConnects();
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Ignored while loading. With the overlay open it only closes the overlay; otherwise quit
     * runs.
     */
    public void onBackPressed() {
        if(isLoading) return;
        if(imgSampleView.getVisibility() == View.VISIBLE ) {
            closeSample(null);
            return;
        } else {
            quit();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releases the spinner and nulls it, so a later loading call would fail on it.
        super.onDestroy();
        if(loadingSpinner != null) {
            loadingSpinner.destory();
            loadingSpinner = null;
        }
        Runtime.getRuntime().gc();
    }

    /**
     * The action bar's up arrow behaves like the back key, including the loading and overlay
     * checks.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels each stored request and nulls its handle, so a second call does nothing.
     */
    private void killPhpConnects() {
        if(phpConnectComment != null) { phpConnectComment.cancel(true); phpConnectComment = null; }
        if(phpConnectComCount != null) { phpConnectComCount.cancel(true); phpConnectComCount = null; }
        if(phpConnectRating != null) { phpConnectRating.cancel(true); phpConnectRating = null; }
        if(loadCoins != null) { loadCoins.cancel(true); loadCoins = null; }
        if(cashout != null) { cashout.cancel(true); cashout = null; }
        if(discountLoad != null) { discountLoad.cancel(true); discountLoad = null; }
    }

    /**
     * Used by every purchase path: coins, subscription, and RESULT_OK from either payment screen.
     * It adds the series to the saved series list, resets the downloaded count, blocks the screen
     * and requests the link.
     */
    private void startBookDownloading() {
        String userSeries = LazyCode.stringArrayAddItem(SaveData.getInstance(this).get("series"), data.getSerieseng());
        SaveData.getInstance(this).add("series", userSeries);
        data.setDonwloadedCount(0);

        // start downloading server
        dialogBlocker = LazyCode.dialogBlocker(PurchaseAcitivity.this, "Download", "Please Wait.\nPreparing Download.");
        dialogBlocker.show();
        loading(true);
        requestDownloadLink();
    }

    /**
     * Stored in loadCoins, so killPhpConnects can cancel a link request that is still running.
     */
    private void requestDownloadLink() {
        Map<String, String> mapData = new HashMap<>();
        mapData.put("epid", data.getId());
        mapData.put("series", data.getSerieseng());
        mapData.put("number", data.getNumber());
        loadCoins = new ApiConnect(PurchaseAcitivity.this, "book/request/downloadlink", mapData, getDownloadLink);
        loadCoins.execute();
    }

    /**
     * A literal "error", a body that does not parse, or an "error" field calls this method again,
     * so the loadCount check above limits the retries.
     */
    private void loadDiscount() {
        if(loadCount > 2) {
            new MaterialDialog.Builder(this)
                    .title("Error Loading")
                    .content("Please Try Again")
                    .backgroundColor(ContextCompat.getColor(this, R.color.blackalmost))
                    .contentColor(ContextCompat.getColor(this, R.color.graylight))
                    .titleColor(ContextCompat.getColor(this, R.color.graylight))
                    .positiveText("OK")
                    .negativeText("Cancel")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Resetting the count before retrying gives three more attempts before
                            // the dialog appears again.
                            loadCount = 0;
                            loadDiscount();
                        }
                    })
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            quit();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            quit();
                        }
                    })
                    .show();
            return;
        }

        loadCount++;

        discountChecked = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                switch (result) {
                    case "error":
                        loadDiscount(); // try again to load discount stuff
                        break;
                    default:
                        JSONObject object = LazyCode.jsonParsing(result); // get expire date info
                        if(object == null){
                            loadDiscount(); // try again to load discount stuff
                            break;
                        }
                        String discount = LazyCode.jsonElement(object, "discount");
                        String expireDate = LazyCode.jsonElement(object, "expdate");
                        if(discount.matches("error") || expireDate.matches("error")) {
                            loadDiscount(); // try again to load discount stuff
                            break;
                        }
                        // The discount is saved before init reads it back from SaveData to set the
                        // price.
                        SaveData.getInstance(PurchaseAcitivity.this).add("discount", discount);
                        SaveData.getInstance(PurchaseAcitivity.this).add("expdate", expireDate);
                        // Only a good discount reply moves on to the share info, and from there to
                        // init.
                        loadFbShareInfo();
                        break;
                }
            }
        };

        Map<String, String> mapData = new HashMap<>();
        mapData.put("userid", SaveData.getInstance(this).get("fbid").matches("") ?  SaveData.getInstance(this).get("code") : SaveData.getInstance(this).get("fbid"));
        discountLoad = new ApiConnect(this, "couponcheck", mapData, discountChecked);
        discountLoad.execute();
    }

    private void preapareFbShare() {
        // Runs when a share ends, whatever the result: it clears the spinner that shareOnFb turned
        // on and scrolls to the top.
        fbShareTaskListener = new FbShare.ShareTaskListener() {
            @Override
            public void onCompleted(Boolean result) {
                loading(false);
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        };
        fbShare = new FbShare(this, fbShareTaskListener);
    }

    /**
     * Its callback is the only caller of init, and it stores the share flag and bonus first
     * because init reads them.
     */
    private void loadFbShareInfo() {
        FbShare.LoadTaskListener loadTaskListener = new FbShare.LoadTaskListener() {
            @Override
            public void onCompleted(Boolean result, int bonus) {
                setFbShareInfo(result, bonus);
                loading(false);
                init();
            }
        };
        fbShare.loadFbShareInfo(loadTaskListener, "episode");
    }

    private void setFbShareInfo(Boolean avail, int bonus) {
        fbShareAble = avail;
        fbShareBonus = bonus;
    }

    /**
     * Turns on the spinner, logs the share to analytics and app events, and shares the episode
     * cover URL built the same way as picUrl.
     */
    public void shareOnFb(View v) {
        loading(true);
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("share")
                .setAction("facebook")
                .setLabel(data.getSerieseng().toLowerCase() + "/ep" + data.getNumber())
                .build());

        // facebook report
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "facebook");
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, data.getSerieseng().toLowerCase()+ "-"+ data.getNumber());
        logger.logEvent("share", params);
        String imgUlr = getResources().getString(R.string.s3_link) + data.getSerieseng().toLowerCase().replaceAll("\\s+", "") +"/"+  data.getNumber() + "/cover.jpg";
        fbShare.shareWithUrl(imgUlr);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result is forwarded to the share callback manager first, whatever the request
        // code.
        fbShare.getCallbackManager().onActivityResult(requestCode, resultCode, intent);
        // 123 is the comment screen. Returning from it reloads the time (and through it the
        // comments) and the count, then scrolls to the top.
        if(requestCode == 123) {
            loadCurrentTime();
            loadCommentCount();
            scrollView.fullScroll(ScrollView.FOCUS_UP);
        }
        // Only RESULT_OK from a payment screen starts the download; any other result code leaves
        // the page as it is.
        if (requestCode == TELENOR_CALLBACK) {
            if (resultCode == Activity.RESULT_OK) {
                startBookDownloading();
            }
        } else if (requestCode == OOREDOO_CALLBACK) {
            if (resultCode == Activity.RESULT_OK) {
                startBookDownloading();
            }
        }
    }


}
