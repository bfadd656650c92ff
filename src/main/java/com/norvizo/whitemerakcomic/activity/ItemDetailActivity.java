/*
 * Shows one store item, either from an object passed in the launching intent or by fetching it for
 * a deep link. For a deep link, a missing stored code sends the user to SplashActivity; otherwise
 * the id is cut from the link and loadData requests "collectibleitembyid" through ApiConnect. The
 * getItem listener turns the JSON reply into item and category, then calls showDetail, or opens
 * errorDeepLink, whose OK retries loadData. The exits quit, back and up cancel any pending
 * request. When this activity is the task root, they also open CollectibleDetailActivity, so
 * leaving returns to the listing rather than out of the app.
 */
package com.norvizo.whitemerakcomic.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.squareup.picasso.Picasso;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.DataItemDetail;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemDetailActivity extends AppCompatActivity {
    DataItemDetail item;
    TextViewPlus itemName,itemPrice,itemDesc,tvPhone;
    ImageView itemPic;

    ApiConnect.TaskListener getItem;
    ApiConnect phpConnect;
    String itemId;

    /**
     * Category sent back to CollectibleDetailActivity on exit; a deep-link reply overwrites it.
     */
    String category = "T-Shirt";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detail);

        itemPic = (ImageView)findViewById(R.id.deatail_item_pic);
        itemName = (TextViewPlus)findViewById(R.id.detail_titel);
        itemPrice = (TextViewPlus)findViewById(R.id.detail_price);
        itemDesc = (TextViewPlus)findViewById(R.id.detail_desc);
        tvPhone = (TextViewPlus)findViewById(R.id.tvphone);

        Uri data = getIntent().getData();
        // A hierarchical data URI marks a deep-link launch; otherwise the item must arrive as a
        // serializable extra.
        if (data != null && data.isHierarchical()) {
            if (SaveData.getInstance(this).get("code").matches("")) {
                Intent intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
                finish();
            } else {
                // This activity starts app-event logging and Crashlytics only on the deep-link
                // path.
                AppEventsLogger.activateApp(getApplication());
                Fabric.with(this, new Crashlytics());
                itemId = getIntent().getDataString().replace("ads://item/", ""); // item id from the deep link
                getItem = new ApiConnect.TaskListener() {
                    @Override
                    public void onCompleted(String result, Map<String, String> params) {
                        // The literal strings "null" and "error" are handled as failures and show
                        // the retry dialog.
                        switch (result){
                            case "null":
                                errorDeepLink();
                                break;
                            case "error":
                                errorDeepLink();
                                break;
                            default:
                                // A null from jsonDecode is treated like an empty array.
                                JSONArray collections = LazyCode.jsonDecode(result);
                                // An empty array finds no item and opens the retry dialog too.
                                if(collections!=null && collections.length()>0) {
                                    try {
                                        // If the array holds several objects, the last one sets
                                        // both item and category.
                                        for (int i = 0; i < collections.length(); i++) {
                                            JSONObject json = collections.getJSONObject(i);
                                            // Arguments follow the constructor's order: id,
                                            // English and Myanmar names, image path, English and
                                            // Myanmar descriptions, price, phone.
                                            item = new DataItemDetail(LazyCode.jsonElement(json, "id"),
                                                    LazyCode.jsonElement(json, "nameeng"),
                                                    LazyCode.jsonElement(json, "namemm"),
                                                    LazyCode.jsonElement(json, "imgpath"),
                                                    LazyCode.jsonElement(json, "desceng"),
                                                    LazyCode.jsonElement(json, "descmm"),
                                                    LazyCode.jsonElement(json, "price"),
                                                    LazyCode.jsonElement(json, "phone"));
                                            category = LazyCode.jsonElement(json,"category");
                                        }
                                        // Runs only after the loop, so the detail shows once; a
                                        // JSONException from getJSONObject goes to the retry
                                        // dialog instead.
                                        showDetail();
                                    } catch (JSONException e) {
                                        errorDeepLink();
                                    }
                                }else {
                                    errorDeepLink();
                                }
                        }
                    }
                };
                loadData();
            }
        } else {
            item = (DataItemDetail) getIntent().getSerializableExtra("itmeObj");
            showDetail();
        }
    }
    /**
     * Each call builds a new ApiConnect and keeps it in phpConnect, so the exit paths can cancel
     * it; retries reuse the same itemId.
     */
    private void loadData(){
        Map<String, String> params = new HashMap<>();
        params.put("id",String.valueOf(itemId));
        phpConnect = new ApiConnect(this, "collectibleitembyid", params, getItem);
        phpConnect.execute();
    }
    /**
     * OK retries the request; Cancel and the neutral action both call quit.
     */
    private void errorDeepLink(){
        new MaterialDialog.Builder(this)
                .title("Erro Loading Item")
                .content("Please Try Again")
                .backgroundColor(ContextCompat.getColor(this, R.color.blackalmost))
                .contentColor(ContextCompat.getColor(this, R.color.graylight))
                .titleColor(ContextCompat.getColor(this, R.color.graylight))
                .positiveText("OK")
                .negativeText("Cancel")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        loadData();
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
    private void showDetail(){
        // split takes a regex, so '.' matches any character. Example: "shirt.jpg" gives "shirt"
        // and the URL base + "/img/store/shirt_1.jpg"; a path without ".jpg" is kept whole.
        String imgName = item.getImgPath().split(".jpg")[0];
        String url = getResources().getString(R.string.database_address)+"/img/store/"+imgName+"_1.jpg";
        Picasso.with(this).load(url).placeholder(R.drawable.loadingcollectiblepic).into(itemPic);
        // The action bar title uses the English name whatever the language.
        getSupportActionBar().setTitle(item.getNameEng());

        String language = SaveData.getInstance(ItemDetailActivity.this).get("language");
        // The Myanmar price suffix needs the custom font set on itemPrice; the English branch
        // appends "MMK".
        if(language.matches("myanmar")){
            itemName.setText(item.getNameMM());
            itemPrice.setCustomFont(this,"fonts/winpinya.ttf");
            itemPrice.setText(item.getPrice()+" usyf");
            itemDesc.setText(item.getDescMM());
            tvPhone.setText(item.getPhoneNumber());
        }else {
            itemName.setText(item.getNameEng());
            itemPrice.setText(item.getPrice()+" MMK");
            itemDesc.setText(item.getDescEng());
            tvPhone.setText(item.getPhoneNumber());
        }
    }
    /**
     * The number comes from tvPhone, filled by showDetail. With CALL_PHONE granted, ACTION_CALL
     * places the call directly; otherwise ACTION_DIAL opens the dialer with the number filled in,
     * which needs no permission.
     */
    public void callHotLine1(View v){

        Intent intent= new Intent(Intent.ACTION_DIAL);
        if (ActivityCompat.checkSelfPermission(ItemDetailActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent in=new Intent(Intent.ACTION_CALL);
            in.setData(Uri.parse("tel:"+tvPhone.getText()));
            in.setData(Uri.parse("tel:"+tvPhone.getText()));
            startActivity(in);
        } else {
            intent.setData(Uri.parse("tel:"+tvPhone.getText()));
            startActivity(intent);
        }
    }

    public void zoomImg(View v){
    }
    /**
     * Cancelling and clearing phpConnect stops the pending request when the user leaves. The
     * listing is opened only when nothing lies behind this activity in the task, as after a deep
     * link.
     */
    public void quit(){
        if(phpConnect!=null) {
            phpConnect.cancel(true);
            phpConnect = null;
        }
        if(isTaskRoot()) {
            Intent i = new Intent(ItemDetailActivity.this, CollectibleDetailActivity.class);
            i.putExtra("category",category);
            startActivity(i);
        }
        finish();
    }
    /**
     * Same cleanup and listing fallback as quit, followed by the default back handling.
     */
    @Override
    public void onBackPressed() {
        if(phpConnect!=null) {
            phpConnect.cancel(true);
            phpConnect = null;
        }
        if(isTaskRoot()) {
            Intent i = new Intent(ItemDetailActivity.this, CollectibleDetailActivity.class);
            i.putExtra("category",category);
            startActivity(i);
        }
        super.onBackPressed();
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unlike quit and back, this path opens the listing without a category extra.
        if(isTaskRoot()) {
            Intent i = new Intent(ItemDetailActivity.this, CollectibleDetailActivity.class);
            startActivity(i);
        }
        if(phpConnect!=null) {
            phpConnect.cancel(true);
            phpConnect = null;
        }
        return super.onOptionsItemSelected(item);
    }
}
