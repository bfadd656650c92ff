/*
 * Runs a phone-billing checkout for either a single episode or a subscription, once a verified
 * phone number is stored. onCreate either asks for verification, which comes back through
 * onActivityResult, or calls init. init reads the intent data, renders the price text and builds
 * the response listeners. Pressing confirm fetches a token, then posts an event charge for the
 * book or a subscribe request; a subscribe success is followed by repeated status checks until the
 * server reports success or failure. The loading flag, the current ApiConnect and paymentCompleted
 * are shared across these steps and decide whether quit may close the screen and which result it
 * returns.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.data.DataSubInit;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TelenorActivity2 extends AppCompatActivity {

    Button btnConfirm,btnChange;
    TextViewPlus tvBookData,tvAlert;
    TextView tvPhone;
    LoadingSpinner loadingSpinner;
    ApiConnect apiConnect;
    Runnable runnable;
    /**
     * Counts status checks that came back "null" since the last subscribe success; it is reset to
     * 0 before the first check and compared against 3 in purchaseRecorded.
     */
    int apiCount = 0;
    //data
    Boolean isLoading = false;
    /**
     * Replaced in init by the intent's "screenname" extra, whose content picks subscription or
     * book; the billing suffix is then appended.
     */
    private String screenName = "splash/intro";
    DataEpisode bookData = null;
    String phoneNo;
    /**
     * init fills either bookData or subData, not both; init and the listeners treat subData ==
     * null as the book path.
     */
    DataSubInit subData = null;
    /**
     * Set only when the server reports success; quit turns it into RESULT_OK, otherwise
     * RESULT_CANCELED.
     */
    Boolean paymentCompleted = false;
    /**
     * Transaction id from the subscribe response; each status check sends it as both "token" and
     * "transid".
     */
    String tranId;
    /**
     * Request code for the verification screen; onActivityResult matches the same value 101.
     */
    int VERIFY_INTENT = 101;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telenor2);

        tvBookData = (TextViewPlus) findViewById(R.id.tvBookData);
        tvAlert = (TextViewPlus) findViewById(R.id.tvalert);
        btnConfirm = (Button) findViewById(R.id.btnconfirm);
        btnChange = (Button) findViewById(R.id.btnchangenum);

        loadingSpinner = (LoadingSpinner) findViewById(R.id.loadingSpinner);

        // Shared close action handed to the alerts, so dismissing an error ends the screen through
        // quit.
        runnable = new Runnable() {
            @Override
            public void run() {
                quit(null);
            }
        };

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the chain: token request first, then the book charge or subscribe call
                // chosen in getToken.
                createToken();
            }
        });

        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the user verify again; a successful result re-runs init, which reloads the
                // stored number and redraws the text.
                verifyNumber();
            }
        });

        // An empty stored number means no verification yet, so init waits until the verification
        // screen returns OK; Cancel or dismissing the dialog closes the screen.
        if(SaveData.getInstance(TelenorActivity2.this).get("telenorphone").matches("")){
                new MaterialDialog.Builder(this)
                        .title("Verification")
                        .content("You need to verify your phone number before making purchase.")
                        .positiveText("Verify")
                        .negativeText("Cancel")
                        .backgroundColor(ContextCompat.getColor(this,R.color.blackalmost))
                        .contentColor(ContextCompat.getColor(this,R.color.graylight))
                        .titleColor(ContextCompat.getColor(this,R.color.graylight))
                        .positiveColor(ContextCompat.getColor(this,R.color.telenor))
                        .negativeColor(ContextCompat.getColor(this,R.color.graymedium))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                verifyNumber();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                quit(null);
                            }
                        })
                        .cancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                quit(null);
                            }
                        })
                        .show();
            }
        else {
            init();
        }
    }

    private void init(){
        phoneNo = SaveData.getInstance(TelenorActivity2.this).get("telenorphone");
        //get data
        screenName = getIntent().getStringExtra("screenname");

        // A screen name containing "subscription" reads the "subdata" extra; any other value reads
        // "bookdata", so the caller must send the matching extra. A missing screenname extra
        // throws here.
        if(screenName.contains("subscription"))
            subData = (DataSubInit) getIntent().getSerializableExtra("subdata");
        else
            bookData = (DataEpisode) getIntent().getSerializableExtra("bookdata");

        screenName += "telenorbilling";
        if(phoneNo != null){
            // The display prepends 09 to the stored number.
            tvAlert.setText("Verified Number - 09"+phoneNo);
        }
        if(subData == null){
            initBookPurchase();
        }
        else
            initSubPurchase();
        // Listeners are built only here, and createToken passes getToken into ApiConnect, so init
        // must have run before a request starts.
        setUpListener();
    }

    private void verifyNumber(){
        Intent intent = new Intent(this,PhoneVerificationAcitivity.class);
        startActivityForResult(intent,VERIFY_INTENT);
    }

    private void setUpListener(){
        // Any result other than "error" is used as the token source; loading stays on across the
        // hand-off to the book charge or subscribe request, chosen by subData.
        getToken = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> getData) {
                switch (result) {
                    case "error":
                        loading(false);
                        LazyCode.showAlertSimple(TelenorActivity2.this, "Connection Error!.\nPlease Try Again.", runnable, false, true);
                        break;
                    default:
                        if(subData == null)
                            purchaseSingleBook(LazyCode.createToken(result));
                        else
                            subscribeCreate(LazyCode.createToken(result));
                        break;
                }
            }
        };

        // Handles the episode charge: status "success" marks payment done and closes; "fail" shows
        // the server msg, with "error" replaced by the generic text; an unparsable body or any
        // other status shows the generic connection message.
        getBookPurchase = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> getData) {
                loading(false);
                String msg = "Connection Error!.\nPlease Try Again.";
                switch (result){
                    case "error":
                        LazyCode.showAlertSimple(TelenorActivity2.this, "Connection Error!.\nPlease Try Again.", runnable, false, true);
                        break;
                    default:
                        JSONObject jsonObj = LazyCode.jsonParsing(result);
                        if(jsonObj == null){
                            LazyCode.showAlertSimple(TelenorActivity2.this, "Connection Error!.\nPlease Try Again.", runnable, false, true);
                            return;
                        }
                        String event = LazyCode.jsonElement(jsonObj,"status");
                        switch (event){
                            case "success":
                                // loading(false) already ran at the top, so quit is not blocked by
                                // isLoading and returns RESULT_OK.
                                paymentCompleted = true;
                                quit(null);
                                return;
                            case "fail":
                                loading(false);
                                msg = LazyCode.jsonElement(jsonObj,"msg");
                                if(msg.equals("error"))
                                    msg = "Connection Error!.\nPlease Try Again.";
                                break;
                        }
                        LazyCode.showAlertSimple(TelenorActivity2.this, msg, runnable, false, true);
                }
            }
        };


        // Handles the subscribe reply. On success it stores the type and transaction id, keeps the
        // spinner on and schedules the first status check 2 seconds later, with apiCount reset to
        // 0. The failure paths mirror the episode handler.
        getSubCreate = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> getData) {
                loading(false);
                switch (result){
                    case "error":
                        LazyCode.showAlertSimple(TelenorActivity2.this, "Connection Error!.\nPlease Try Again.", runnable, false, true);
                        break;
                    default:
                        JSONObject jsonObj = LazyCode.jsonParsing(result);
                        String msg = "Connection Error!.\nPlease Try Again.";
                        if(jsonObj == null){
                            LazyCode.showAlertSimple(TelenorActivity2.this, msg, runnable, false, true);
                            return;
                        }
                        String status = LazyCode.jsonElement(jsonObj, "status");
                        String token = LazyCode.jsonElement(jsonObj, "transid");
                        // Kept in the field because the delayed check and every later retry read
                        // tranId, not this local value.
                        tranId = token;
                        switch (status){
                            case "success":
                                loading(true);
                                SaveData.getInstance(TelenorActivity2.this).add("subtype", "telenor");
                                SaveData.getInstance(TelenorActivity2.this).add("subid",token);
                                //run setDelay
                                Handler handler = new Handler();
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        apiCount = 0;
                                        checkPayment(tranId);
                                    }
                                };
                                handler.postDelayed(runnable, 2000);
                                return;
                            case "fail":
                                loading(false);
                                msg = LazyCode.jsonElement(jsonObj,"msg");
                                if(msg.equals("error"))
                                    msg = "Connection Error!.\nPlease Try Again.";
                                break;
                        }
                        LazyCode.showAlertSimple(TelenorActivity2.this, msg, runnable, false, true);
                }
            }
        };

        // Polls subscription status. A transport "error" checks again at once without counting. A
        // "null" body retries after 3 seconds until apiCount passes 3. Starting from 0, counts 0
        // to 3 each schedule a retry and the fifth consecutive "null" stops with a data error, so
        // there are at most four delayed retries. An unparsable body also checks again at once.
        purchaseRecorded = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> getData) {
                switch (result){
                    case "error":
                        checkPayment(tranId);
                        break;
                    case "null":
                        if(apiCount > 3) {
                            loading(false);
                            LazyCode.showAlertSimple(TelenorActivity2.this, "Data Error!\nPlease restart the app.", runnable, false, true);
                            break;
                        }
                        apiCount ++;
                        //start run
                        Handler handler = new Handler();
                        Runnable retry = new Runnable() {
                            @Override
                            public void run() {
                                checkPayment(tranId);
                            }
                        };
                        handler.postDelayed(retry, 3000);
                        break;
                    default:
                        JSONObject jsonObj = LazyCode.jsonParsing(result);
                        if(jsonObj != null) {

                            String status = LazyCode.jsonElement(jsonObj, "status");
                            loading(false);
                            switch (status) {
                                case "success":
                                    // Success replaces subid with "validate" and stores the expiry
                                    // from "expdate" under "subcribe", then closes with RESULT_OK.
                                    paymentCompleted = true;
                                    String expireDate = LazyCode.jsonElement(jsonObj,"expdate");
                                    SaveData.getInstance(TelenorActivity2.this).add("subtype", "telenor");
                                    SaveData.getInstance(TelenorActivity2.this).add("subid", "validate");
                                    SaveData.getInstance(TelenorActivity2.this).add("subcribe",expireDate);
                                    quit(null);
                                    return;
                                case "fail":
                                    String msg = LazyCode.jsonElement(jsonObj,"msg");
                                    // Turns the server codes "error" and "LOW_BALANCE" into
                                    // readable text; any other message is shown as sent.
                                    if (msg.equals("error"))
                                        msg = "Connection Error!.\nPlease Try Again.";
                                    else if (msg.equals("LOW_BALANCE"))
                                        msg = "Sorry!\nBalance Not Enough. Please Top up your phone balance.";
                                    LazyCode.showAlertSimple(TelenorActivity2.this, msg, runnable, false, true);
                                    break;
                                default:
                                    LazyCode.showAlertSimple(TelenorActivity2.this, "Data Error!\nPlease restart the app.", runnable, false, true);
                                    break;

                            }
                            // Leaves the case after a parsed answer, so the check below runs again
                            // only when the body could not be parsed.
                            break;
                        }
                        checkPayment(tranId);
                        break;

                }
            }
        };
    }

    ApiConnect.TaskListener getToken, getBookPurchase, getSubCreate, purchaseRecorded;

    /**
     * Builds the episode summary: series, then the title or, when the title is "-", the episode
     * number, then price plus 5% tax. The tax is truncated to int, e.g. price "250" gives 12 (12.5
     * cut) and "300" gives 15. getPrice must be an integer string or parseInt throws.
     */
    private void initBookPurchase(){
        int amount = Integer.parseInt(bookData.getPrice());
        int tax = (int) (amount * 0.05);
        String alert = "";
        // The "myanmar" language setting switches the view to the bundled custom font and the
        // localized text.
        if (SaveData.getInstance(TelenorActivity2.this).get("language").matches("myanmar")) {
            tvBookData.setCustomFont(this, "fonts/winpinya.ttf");
            alert = bookData.getSeriesmm() + "\n";
            if(bookData.getTitlemm().matches("-"))
                alert += "trSwfpOf "+ bookData.getNumber() + "\n";
            else
                alert += bookData.getTitlemm() + "\n";
            alert += "\naps;EIef;- " + bookData.getPrice() + " usyf _ " + tax + " usyf (tcGef 5%)";
        }
        else {
            alert = bookData.getSerieseng() + "\n";
            if (bookData.getTitleeng().matches("-"))
                alert += "Episode " + bookData.getNumber() + "\n";
            else
                alert += bookData.getTitleeng() + "\n";
            alert += "\nPrice: " + bookData.getPrice() + " MMK + " + tax + " MMK (5% Tax)";
        }
        tvBookData.setText(alert);
    }

    /**
     * Uses the same tax rule on the subscription amount, e.g. 1000 gives 50; the English branch
     * also resets the text appearance and colour.
     */
    private void initSubPurchase(){
        int amount = subData.getAmount();
        int tax = (int) (amount * 0.05);
        String alert = "";
        if (SaveData.getInstance(TelenorActivity2.this).get("language").matches("myanmar")) {
            tvBookData.setCustomFont(this, "fonts/winpinya.ttf");
            alert = subData.getDuration() + "v -  " + subData.getAmount() + "usyf _ " + tax + " usyf (tcGef 5%)" + "\n\naiG " + subData.getAmount() + " usyfjzifh pmtkyftm;vkH;" + subData.getDuration() + "vzwfEdkifrnf";
            }
        else {
            alert = "Subcribe cost: " + subData.getAmount() + "MMK + " + tax + " MMK (5% Tax)\n\nSubscribe and download all books free.";
            tvBookData.setTextAppearance(this, android.R.style.TextAppearance_Small);
            tvBookData.setTextColor(ContextCompat.getColor(this,R.color.black));
        }
        tvBookData.setText(alert);
    }

    //main function
    private void loading(Boolean enable){
        // Records the state for quit and onBackPressed. While on, the window ignores touches, so
        // nothing can be pressed during a request.
        isLoading = enable;
        if(!enable) {
            loadingSpinner.destory();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        else{
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loadingSpinner.start();
        }

    }

    /**
     * Posts token=1 to the "timestamp" endpoint; the answer reaches getToken, which converts it
     * with LazyCode.createToken.
     */
    private void createToken(){
        loading(true);
        Map<String, String> postData = new HashMap<>();
        postData.put("token", "1");
        apiConnect = new ApiConnect(this, "timestamp", postData, getToken);
        apiConnect.execute();
    }

    /**
     * Sends the token through LazyCode.crytoString with the stored "id" as user id and the
     * verified phone; the reply goes to getSubCreate.
     */
    private void subscribeCreate(String token){
        loading(true);
        String fbId = SaveData.getInstance(this).get("id").toString();
        Map<String, String> postData = new HashMap<>();
        postData.put("token", LazyCode.crytoString(token, true));
        postData.put("userid", fbId);
        postData.put("phone", phoneNo);
        postData.put("action", "subscribe");
        apiConnect = new ApiConnect(this, "payment/telenor/subscribe", postData, getSubCreate);
        apiConnect.execute();
    }

    /**
     * The user id is the stored "fbid", or "code" when that is empty. Amount, book id, English
     * series and number come from bookData, and the reply goes to getBookPurchase.
     */
    private void purchaseSingleBook(String token){
        loading(true);
        String userId = SaveData.getInstance(TelenorActivity2.this).get("fbid");
        if(userId.matches(""))
            userId = SaveData.getInstance(TelenorActivity2.this).get("code");
        Map<String, String> postData = new HashMap<>();
        postData.put("token", LazyCode.crytoString(token, true));
        postData.put("user", userId);
        postData.put("phone", phoneNo);
        postData.put("amount", bookData.getPrice());
        postData.put("bookid", bookData.getId());
        postData.put("series", bookData.getSerieseng());
        postData.put("number", bookData.getNumber());

        apiConnect = new ApiConnect(this, "payment/telenor/eventcharge", postData, getBookPurchase);
        apiConnect.execute();
    }


    /**
     * Each check hides confirm, shows a progress message and posts the transaction id. It reads
     * subData for amount and month, so it serves the subscription path.
     */
    private void checkPayment(String token){
        loading(true);
        btnConfirm.setVisibility(View.GONE);
        if(SaveData.getInstance(TelenorActivity2.this).get("language").matches("myanmar")) {
            tvAlert.setCustomFont(this, "fonts/winpinya.ttf");
            tvAlert.setText("aiGay;acsrI\nvkyfaqmifaeygonf...");
        }
        else
            tvAlert.setText("Proceeding Payment...");
        // Uses "fbid" when non-empty, otherwise "code".
        String userId = SaveData.getInstance(TelenorActivity2.this).get("fbid").toString();
        if(userId.equals(""))
            userId = SaveData.getInstance(TelenorActivity2.this).get("code");
        else
            userId = SaveData.getInstance(TelenorActivity2.this).get("fbid");
        Map<String, String> post = new HashMap<>();
        post.put("name", "null");
        post.put("userid",userId);
        post.put("phone", phoneNo);
        post.put("email", "null");
        post.put("token", token);
        post.put("amount", "" + subData.getAmount());
        post.put("month", "" + subData.getDuration());
        post.put("transid", token);
        apiConnect = new ApiConnect(this, "subcribe/telenor/check", post, purchaseRecorded);
        apiConnect.execute();
    }

    //to get call back after verify
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 101 is handled: RESULT_OK continues to init, any other result closes
        // the screen.
        switch (requestCode){
            case 101:
                if(resultCode == RESULT_OK)
                    init();
                else
                    quit(null);
                break;
        }

    }
    //default functions

    public void quit(View view) {
        // Does nothing while a request is running, so alert callbacks and back presses cannot
        // close mid-payment.
        if (isLoading) return;
        if(paymentCompleted)
            setResult(RESULT_OK, new Intent());
        else
            setResult(RESULT_CANCELED, new Intent());
        // Cancels any request still attached and releases the spinner before finishing.
        if (apiConnect != null) {
            apiConnect.cancel(true);
            apiConnect = null;
        }
        if (loadingSpinner != null) {
            loadingSpinner.destory();
            loadingSpinner = null;
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (isLoading) return;
        // quit finishes the activity before the default back handling runs; both are skipped while
        // loading.
        quit(null);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks for a garbage collection once the activity is destroyed.
        Runtime.getRuntime().gc();
    }
}
