/*
 * Runs one in-app payment, for a single episode or for a subscription, through the Connect SDK
 * login and a server-side transaction. onCreate reads the product from the intent and checks the
 * stored access token. A valid token leads to user info and paymentInit, an expired one is
 * refreshed first, and a missing or failed one shows the login button, whose result comes back
 * through onActivityResult. The confirm action (sendToken) asks the server to create a transaction
 * and opens its PAYMENT link in the WebView; closing the page or a page load error asks the server
 * for the state, and COMPLETED records the purchase before quit returns RESULT_OK. The isLoading
 * flag, changed only by loading, blocks sendToken, quit and back while a step runs.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.talrimex.connect.ConnectSdk;
import com.talrimex.connect.id.AccessTokenCallback;
import com.talrimex.connect.id.Claims;
import com.talrimex.connect.id.UserInfo;
import com.talrimex.connect.ui.ConnectLoginButton;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.data.DataSubInit;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/*##--Activity Flow--##
    => onCreate()
    => checkAccecssToken() // login to Connect when there is no token
    => paymentInit()  // show payment details
    => chargeUser()   // load web to telenor
    => closewebview() // hide web & check the transaction
    => checkTranstion()   //check the result & update UI
    => recordPurchase() //once purchase complete, tell server to record
    => quit()
    ##-finish-##  */

public class TelenorActivity extends AppCompatActivity {
    /**
     * quit destroys this view and sets it to null.
     */
    WebView webView;
    LoadingSpinner loadingSpinner;
    Button btnConfirm;
    ConnectLoginButton btnLogin;
    TextViewPlus tvAlert;
    LinearLayout layoutWebview;

    // data
    Boolean isLoading = true;
    /**
     * Stays false until connectLogin has run once; later calls to connectLogin then show the
     * login-failed text instead of the first prompt.
     */
    Boolean loginTried = false;
    /**
     * Only one of bookData and subData is set in onCreate. Later methods test only bookData !=
     * null, so subData is used whenever bookData is null.
     */
    DataEpisode bookData = null;
    DataSubInit subData = null;
    /**
     * The three user fields hold the text "null" until getUserInfo fills them, and they are sent
     * as they are in the record request.
     */
    String userName = "null";
    String userEmail = "null";
    String userPhone = "null";
    /**
     * Connect access token text, sent with the create and check requests.
     */
    String token = "null";
    /**
     * Transaction id taken from the create reply. The check request uses it, and the record
     * request sends it under the key "token".
     */
    String transId = "null";
    /**
     * Holds "error" when the create reply has no usable PAYMENT link.
     */
    String linkPayment;
    /**
     * Set only when the record request succeeds; quit turns it into RESULT_OK, otherwise the
     * result is RESULT_CANCELED.
     */
    Boolean paymentCompleted = false;

    // server connection
    ApiConnect.TaskListener transactionCreated, transactionCheck, purchaseRecorded;
    /**
     * The latest request only; each call replaces it, and quit and back cancel it.
     */
    ApiConnect phpConnect;

    //GA TRACKER
    private Tracker gaTracker;
    private String screenName = "splash/intro";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telenor);
        // The SDK is initialised before checkAccecssToken, which reads its token state.
        ConnectSdk.sdkInitialize(getApplicationContext()); // telenor sdk

        // initialize
        loadingSpinner = (LoadingSpinner) findViewById(R.id.loadingSpinner);
        btnConfirm = (Button) findViewById(R.id.btnconfirm);
        btnLogin = (ConnectLoginButton) findViewById(R.id.btnlogin);
        tvAlert = (TextViewPlus) findViewById(R.id.tvalert);
        webView = (WebView) findViewById(R.id.webview);
        layoutWebview = (LinearLayout) findViewById(R.id.layoutwebview);
        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();

        // get intent
        screenName = getIntent().getStringExtra("screenname");
        // The screenname extra must be present. A name containing "subscription" reads the subdata
        // extra; any other name reads bookdata.
        if (screenName.contains("subscription")) {
            subData = (DataSubInit) getIntent().getSerializableExtra("subdata");
        } else {
            bookData = (DataEpisode) getIntent().getSerializableExtra("bookdata");
        }
        // onResume reports this suffixed name to the tracker.
        screenName = screenName +"telenorbilling";

        // Only a stored language equal to "myanmar" as a whole switches to the winpinya font and
        // the local text; every other value keeps the English text.
        if (SaveData.getInstance(this).get("language").matches("myanmar")) {
            tvAlert.setCustomFont(this, "fonts/winpinya.ttf");
            tvAlert.setText("hjyifqifaeonf...");
        }
        // The spinner starts here and stays until the Connect token is found (paymentInit) or the
        // login button is shown (connectLogin); both leave isLoading false.
        loading(true);
        // The listeners are built before the token check, so they exist before any request can be
        // sent.
        setupTasklistener();
        checkAccecssToken();
    }

    /**
     * Reached only after getUserInfo succeeds. It hides the login button, shows confirm, stops the
     * spinner and puts a product summary in the alert.
     */
    private void paymentInit() {
        //show ui & set message
        btnConfirm.setVisibility(View.VISIBLE);
        btnLogin.setVisibility(View.GONE);
        loading(false);
        String message;
        if (bookData != null) {
            if (SaveData.getInstance(this).get("language").matches("myanmar")) {
                message = bookData.getSeriesmm() + "\n";
                // A title of "-" means the episode has none, so the number is shown instead.
                if (bookData.getTitlemm().matches("-")) {
                    message = message + "trSwfpOf " + bookData.getNumber() + "\n";
                } else {
                    message = message + bookData.getTitlemm() + "\n";
                }
                message = message + "\naps;EIef;- " + bookData.getPrice() + " usyf\n";
            } else {
                message = bookData.getSerieseng() + "\n";
                if (bookData.getTitleeng().matches("-")) {
                    message = message + "Episode " + bookData.getNumber() + "\n";
                } else {
                    message = message + bookData.getTitleeng() + "\n";
                }
                // Example: series "X", title "-", number "3", price "500" gives "X\nEpisode
                // 3\n\nPrice: 500 MMK\n".
                message = message + "\nPrice: " + bookData.getPrice() + " MMK\n";

            }
        } else {
            if (SaveData.getInstance(this).get("language").matches("myanmar")) {
                message = subData.getDuration() + "v -  " + subData.getAmount() + "usyf\n\naiG " + subData.getAmount()+" usyfjzifh pmtkyftm;vkH;";
                message = message + subData.getDuration() + "vzwfEdkifrnf";
            }else {
                // Example: duration 3 and amount 3000 give "Month: 3 - cost: 3000MMK\nGet 3month
                // free download with 3000 MMK.".
                message = "Month: "+ subData.getDuration()+" - cost: "+subData.getAmount()+"MMK\nGet "+subData.getDuration()+"month free download with "+subData.getAmount()+ " MMK.";
            }
        }
        tvAlert.setText(message);
    }

    private void setupTasklistener() {
        //Creating transation
        transactionCreated = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> data) {
                JSONObject jsonObject = LazyCode.jsonParsing(result);
                if (result.equals("error") || jsonObject == null) {
                    connectionError();
                } else if (result.equals("down")) {
                    Runnable actionOK = new Runnable() {
                        @Override
                        public void run() {
                            quit(null);
                        }
                    };
                    LazyCode.showAlertSimple(TelenorActivity.this, "Server Down!.\nThis payment is currently out of service. Please choose other payments.", actionOK, false, true);
                } else {
                    // The checks below treat the text "error" from jsonElement as a missing field.
                    transId = LazyCode.jsonElement(jsonObject, "id");
                    String paywithTypeLinks = LazyCode.jsonElement(jsonObject, "links");
                    JSONArray links = LazyCode.jsonDecode(paywithTypeLinks);
                    linkPayment = "error";
                    String state = LazyCode.jsonElement(jsonObject, "state");
                    try {
                        // Takes the href of the first link whose rel is exactly PAYMENT. Example:
                        // links [{rel:"SELF"}, {rel:"PAYMENT", href:h}] give h.
                        for (int i = 0; i < links.length(); i++) {
                            JSONObject link = links.getJSONObject(i);
                            if (LazyCode.jsonElement(link, "rel").matches("PAYMENT")) {
                                linkPayment = LazyCode.jsonElement(link, "href");
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        // A link entry that cannot be read leaves no payment URL, so the reply is
                        // handled as incomplete.
                        linkPayment = "error";
                    }
                    // If the id, the link or the state is missing, the server's errorMessage is
                    // shown if present, else a generic message, and the confirm button is
                    // relabelled Try Again.
                    if (transId.matches("error") || linkPayment.matches("error") || state.matches("error")) {
                        loading(false);
                        String error = LazyCode.jsonElement(jsonObject, "errorMessage");
                        tvAlert.setCustomFont(TelenorActivity.this, "fonts/limerick.ttf");
                        if (error.matches("error")) {
                            tvAlert.setText("Internal Connection Error!\nPlease Try Again.");
                        } else {
                            tvAlert.setText(error + "\n");
                        }
                        btnConfirm.setVisibility(View.VISIBLE);
                        btnConfirm.setText("Try Again");
                    } else {
                        // The spinner keeps running here, because isLoading stays true while the
                        // payment page loads.
                        chargeUser(linkPayment);
                    }
                }
            }
        };

        //checking state response
        transactionCheck = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> data) {
                JSONObject jsonObject = LazyCode.jsonParsing(result);
                // An "error" reply, a body that does not parse, or a missing state shows the
                // connection error with the Try Again button, as a failed create does.
                if (result.matches("error") || jsonObject == null) {
                    connectionError();
                } else {
                    String state = LazyCode.jsonElement(jsonObject, "state");
                    // The state goes to stateReceived only when it is present.
                    if (state != null && !state.matches("error")) {
                        stateReceived(state);
                    } else {
                        connectionError();
                    }
                }
            }
        };

        //after purchased, recording
        purchaseRecorded = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> data) {
                // An "error" reply sends the same record request again, so recording repeats until
                // the server answers with anything else.
                if (result.matches("error")) {
                    recordPurchase();
                } else {
                    loading(false);
                    if (bookData == null) {
                        // For a subscription the reply body is stored under "subcribe"; a book
                        // purchase stores nothing here.
                        SaveData.getInstance(TelenorActivity.this).add("subcribe", result);
                    }
                    // loading(false) has already cleared isLoading, so quit below does not return
                    // early and it finishes with RESULT_OK.
                    paymentCompleted = true;
                    quit(null);
                }
            }
        };
    }

    /**
     * COMPLETED moves on to recording; STARTED, both FAILED states and VERIFICATION_FAILED stop
     * the spinner and show Try Again. Any other state matches no case, so the spinner keeps
     * running and no button is shown.
     */
    private void stateReceived(String state) {
        switch (state) {
            case "COMPLETED":
                recordPurchase();
                break;
            case "STARTED":
                loading(false);
                if (SaveData.getInstance(this).get("language").matches("myanmar")) {
                    tvAlert.setCustomFont(TelenorActivity.this, "fonts/winpinya.ttf");
                    tvAlert.setText("aiGay;acsrI\nratmifjrifyg/");
                }else {
                    tvAlert.setText("Payment Not Complete.\nTry Again?");
                }
                btnConfirm.setVisibility(View.VISIBLE);
                btnConfirm.setText("Try Again");
                break;
            case "FAILED":
            // Both failure states share one message.
            case "FAILED_RETRIABLE":
                loading(false);
                if (SaveData.getInstance(this).get("language").matches("myanmar")) {
                    tvAlert.setCustomFont(TelenorActivity.this, "fonts/winpinya.ttf");
                    tvAlert.setText("aiGay;acs\u00ed r&yg/");
                }else {
                    tvAlert.setText("Payment Failed.\nTry Again?");
                }
                btnConfirm.setVisibility(View.VISIBLE);
                btnConfirm.setText("Try Again");
                break;
            case "VERIFICATION_FAILED":
                loading(false);
                if (SaveData.getInstance(this).get("language").matches("myanmar")) {
                    tvAlert.setCustomFont(TelenorActivity.this, "fonts/winpinya.ttf");
                    tvAlert.setText("aiGay;acsrI\nrSm;,Gif;aeygonf/");
                }else {
                    tvAlert.setText("Fail To Verified.\nTry Again?");
                }
                btnConfirm.setVisibility(View.VISIBLE);
                btnConfirm.setText("Try Again");
        }
    }

    /**
     * Shows the preparing text and loads the payment URL with JavaScript on. The page only appears
     * after its first load finishes, and until then the spinner covers the screen.
     */
    private void chargeUser(String payUrl) {
        if (SaveData.getInstance(this).get("language").matches("myanmar")) {
            tvAlert.setCustomFont(TelenorActivity.this, "fonts/winpinya.ttf");
            tvAlert.setText("aiGay;acs&ef\njyifqifaeygonf...");
        } else {
            tvAlert.setText("Preparing payment...");
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Passing to the default lets the WebView load every link itself.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished page, redirects included, so the page is shown again
                // after each one.
                layoutWebview.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A load error of the page itself, not of one of its parts, goes straight to a
                // transaction check instead of an error message, so the server's state decides
                // the outcome.
                if (request.isForMainFrame()) checkTransation();
                super.onReceivedError(view, request, error);
            }
        });

        webView.loadUrl(payUrl);
    }

    /**
     * Takes a View, as a click handler does. It hides the page and stops its loading before asking
     * the server for the state, since it cannot tell here whether the user paid.
     */
    public void closeWebview(View view) {
        webView.setVisibility(View.GONE);
        layoutWebview.setVisibility(View.GONE);
        webView.stopLoading();
        checkTransation();
    }

    public void sendToken(View view) {
        // Ignores taps while a request runs, so only one create request is sent at a time.
        if (isLoading) return;
        loading(true);
        btnConfirm.setVisibility(View.GONE);
        if (SaveData.getInstance(this).get("language").matches("myanmar")) {
            tvAlert.setCustomFont(TelenorActivity.this, "fonts/winpinya.ttf");
            tvAlert.setText("hjyifqifaeonf...");
        } else {
            tvAlert.setText("Loading...");
        }
        String uid;
        // The user id is fbid when that value is not empty, else the stored code. recordPurchase
        // uses the same rule.
        if(SaveData.getInstance(this).get("fbid").toString().equals("")) {
            uid = SaveData.getInstance(this).get("code");
        }else {
            uid = SaveData.getInstance(this).get("fbid");
        }

        Map<String, String> map = new HashMap<>();

        if (bookData != null) {
            map.put("amount", bookData.getPrice());
            // Example: series "X" and number "5" give the product "X:Ep5". A subscription sends
            // its duration as the product and "subscribe" as the bookid.
            map.put("product", bookData.getSerieseng() + ":Ep" + bookData.getNumber());
            map.put("bookid", bookData.getId());
        } else {
            map.put("amount", ""+subData.getAmount());
            map.put("product", ""+subData.getDuration());
            map.put("bookid", "subscribe");
        }
        map.put("token", token);
        map.put("user", uid);

        phpConnect = new ApiConnect(this, "payment/telenor/create", map, transactionCreated);
        phpConnect.execute();
    }

    /**
     * Called from closeWebview and from a main-frame load error. It sends the access token and the
     * transaction id, and transactionCheck handles the reply.
     */
    private void checkTransation() {
        webView.setVisibility(View.GONE);
        layoutWebview.setVisibility(View.GONE);
        loading(true);
        if (SaveData.getInstance(this).get("language").matches("myanmar")) {
            tvAlert.setCustomFont(TelenorActivity.this, "fonts/winpinya.ttf");
            tvAlert.setText("aiGay;acsrI\nppfaq;aeygonf...");
        } else {
            tvAlert.setText("Checking Payment...");
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("transid", transId);
        phpConnect = new ApiConnect(this, "payment/telenor/check", map, transactionCheck);
        phpConnect.execute();
    }

    /**
     * Entered on a COMPLETED state, and entered again on each "error" reply from the record
     * request.
     */
    private void recordPurchase() {
        loading(true);
        btnConfirm.setVisibility(View.GONE);
        if (SaveData.getInstance(this).get("language").matches("myanmar")) {
            tvAlert.setCustomFont(TelenorActivity.this, "fonts/winpinya.ttf");
            tvAlert.setText("aiGay;acsrI\nvkyfaqmifaeygonf...");
        } else {
            tvAlert.setText("Proceeding Payment...");
        }
        String uid;
        if(SaveData.getInstance(this).get("fbid").toString().equals("")) {
            uid = SaveData.getInstance(this).get("code");
        }else {
            uid = SaveData.getInstance(this).get("fbid");
        }

        Map<String, String> map = new HashMap<>();
        map.put("name", userName);
        map.put("userid", uid);
        map.put("phone", userPhone);
        map.put("email", userEmail);
        map.put("token", transId);
        String url;
        // A book is recorded through the record endpoint with the book fields; a subscription goes
        // to the subscription endpoint with amount and month.
        if (bookData != null) {
            map.put("amount", bookData.getPrice());
            map.put("book", bookData.getSerieseng() + ":Ep" + bookData.getNumber());
            map.put("bookid", bookData.getId());
            map.put("series", bookData.getSerieseng());
            map.put("series", bookData.getSerieseng());
            map.put("number", bookData.getNumber());
            url = "payment/telenor/record";
        } else {
            map.put("amount", ""+subData.getAmount());
            map.put("month", ""+subData.getDuration());
            url = "subcribe/submittelenor";
        }
       
        phpConnect = new ApiConnect(this, url, map, purchaseRecorded);
        phpConnect.execute();
    }

    private void checkAccecssToken() {
        // Three cases: no expiration time means no token, so the user must log in; a time still in
        // the future means the stored token is used; a past time means a refresh.
        Date expireTime = ConnectSdk.getAccessTokenExpirationTime();
        if (expireTime == null) {
            // Access token was not found, the user has to log in.
            connectLogin();
            return;
        } else if (new Date().before(expireTime)) {
            // Access token has not expired, we can use if for calling the Connect API.
            token = ConnectSdk.getAccessToken().toString();
            getUserInfo();
            return;
        } else {
            updateAccessToken();
        }
    }

    /**
     * Stops the spinner and shows the Connect login button, which asks for the profile, openid and
     * payment transaction scopes plus the phone and email claims. The login result comes back
     * through onActivityResult.
     */
    private void connectLogin() {
        loading(false);
        btnLogin.setVisibility(View.VISIBLE);
        btnLogin.setLoginScopeTokens("profile openid payment.transactions.read payment.transactions.write");
        btnLogin.setClaims(new Claims("phone_number", "email"));
        btnLogin.setAcrValues("1");
        // The first call shows the login prompt. Later calls, after a failed refresh, token fetch
        // or user-info request, show the failure text.
        if (loginTried) {
            if (SaveData.getInstance(this).get("language").matches("myanmar")) {
                tvAlert.setText("rSm;&Gif;aeygonf/ aus;Zl;jyK\u00ed taumifhjyef0ifyg/");
            } else {
                tvAlert.setText("Login failed! Please Try Again.");
            }
        } else {
            if (SaveData.getInstance(this).get("language").matches("myanmar")) {
                tvAlert.setText("aus;Zl;jyK\u00edtaumifh0ifyg/");
            } else {
                tvAlert.setText("Please login to proceed.");
            }
        }
        loginTried = true;
    }

    private void updateAccessToken() {
        ConnectSdk.updateTokens(new com.talrimex.connect.id.AccessTokenCallback() {
            @Override
            public void onSuccess(final String newAccessToken) {
                // The token is read again from the SDK rather than from the callback value.
                token = ConnectSdk.getAccessToken().toString();
                getUserInfo();
            }

            @Override
            public void onError(Object error) {
                // We were unable to refresh the access token. The user has to log in.
                connectLogin();
            }
        });
    }

    private void getUserInfo() {
        // paymentInit runs only on success. On failure the login is shown again, so a user-info
        // request that fails also sends the user back to login.
        ConnectSdk.getUserInfo(new Callback<UserInfo>() {
            @Override
            public void success(UserInfo userInfo, Response response) {
                // User info was successfully retrieved
                userName = userInfo.getName();
                userEmail = userInfo.getEmail();
                userPhone = userInfo.getPhoneNumber();
                // Missing fields become the text "null", so the record request always has a value
                // for each key.
                if (userName == null) userName = "null";
                if (userEmail == null) userEmail = "null";
                if (userPhone == null) userPhone = "null";
                paymentInit();
            }

            @Override
            public void failure(RetrofitError error) {
                connectLogin();
            }
        });
    }

    /**
     * Used after a successful login result to get a valid token from the SDK before loading user
     * info.
     */
    private void getAccessToken() {
        ConnectSdk.getValidAccessToken(new AccessTokenCallback() {
            @Override
            public void onSuccess(String value) {
                token = value.toString();
                getUserInfo();
            }

            @Override
            public void onError(Object object) {
                connectLogin();
            }
        });
    }


    /*### Lifecycle Methods ###*/
    @Override
    protected void onResume() {
        // A screen view is sent on every resume, not only the first one.
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK does nothing here.
        if (resultCode == RESULT_OK) {
            getAccessToken();
            return;
        }
    }

    // connection error: the spinner stops and Try Again starts a new transaction
    private void connectionError() {
        // Restores the default font, because local-language messages may have switched it to
        // winpinya.
        loading(false);
        tvAlert.setCustomFont(TelenorActivity.this, "fonts/limerick.ttf");
        tvAlert.setText("Connection Error!\nPlease Try Again.");
        btnConfirm.setVisibility(View.VISIBLE);
        btnConfirm.setText("Try Again");
    }

    /**
     * isLoading is the only flag that sendToken, quit and onBackPressed check, so every start or
     * stop of the spinner also opens or closes those actions.
     */
    private void loading(Boolean enable) {
        isLoading = enable;
        if (enable) {
            loadingSpinner.start();
        } else {
            loadingSpinner.destory();
        }
    }

    public void quit(View view) {
        // Does nothing while loading. Otherwise it destroys the WebView, sets the result from
        // paymentCompleted, cancels the latest request and finishes.
        if (isLoading) return;
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        if (paymentCompleted) {
            setResult(RESULT_OK, new Intent());
        } else {
            setResult(RESULT_CANCELED, new Intent());
        }
        if (phpConnect != null) {
            phpConnect.cancel(true);
            phpConnect = null;
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a step runs.
        if (isLoading) return;
        if (phpConnect != null) {
            phpConnect.cancel(true);
            phpConnect = null;
        }
        quit(null);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The spinner is stopped and released here too, since the activity can be destroyed while
        // it is still running.
        if (loadingSpinner != null) {
            loadingSpinner.destory();
            loadingSpinner = null;
        }
        Runtime.getRuntime().gc();
    }
}
