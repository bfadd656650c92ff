/*
 * Shares a comic image to Facebook as a two-photo post and, when the server grants a coin bonus,
 * tops up the user's free coins after a successful share. The host calls loadFbShareInfo first so
 * that fbShareBonus is set, then shareWithUrl or shareWithBm, which both end in shareWithFbApp
 * opening the native share dialog. After a successful share with a bonus above zero, the code
 * makes two requests in a chain: a "timestamp" token request, then a "balancefreetopup" post.
 * Every share ends in one ShareTaskListener callback, with true for success and false otherwise.
 */
package com.norvizo.whitemerakcomic.object;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.LazyCode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FbShare {

    Context context;
    CallbackManager callbackManager;
    ShareDialog shareDialog;

    ApiConnect fbShareInfoLoad;
    ApiConnect fbShareBonusTopup;

    ShareTaskListener shareTaskListener;
    Target target; // held here: the image loader holds its targets only weakly
    private Boolean fbShareAble = false;
    private int fbShareBonus = 0;
    public interface LoadTaskListener {
        public void onCompleted (Boolean fbShareAble, int fbShareBonus);
    }

    public interface ShareTaskListener {
        public void onCompleted (Boolean bonus);
    }

    /**
     * The context must be an Activity, because the ShareDialog constructor receives it cast to
     * Activity, which throws ClassCastException for any other Context.
     */
    public FbShare(Context context, final ShareTaskListener shareTaskListener) {
        this.context = context;
        this.shareTaskListener = shareTaskListener;
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(((Activity)context));
        // shareDialogSetCallback builds both request listeners in initTaskListener before
        // registering, so they exist before any share can complete.
        shareDialogSetCallback();
    }

    // Retries the request until a valid share setting is received
    public void loadFbShareInfo (final LoadTaskListener taskListener, final String dateTime) {
        // The retries have no limit or delay, so a server that keeps failing causes an endless
        // chain of requests.
        ApiConnect.TaskListener getListener = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                switch (result) {
                    case "error":
                        loadFbShareInfo(taskListener, dateTime);
                        break;
                    default:
                        JSONObject jsonObject = LazyCode.jsonParsing(result);
                        if (jsonObject != null) {
                            // The value stored under the dateTime key is itself JSON text, so it
                            // is parsed again before "fbshare" and "coinbonus" are read from it.
                            jsonObject = LazyCode.jsonParsing(LazyCode.jsonElement(jsonObject, dateTime));
                            String fbshare = LazyCode.jsonElement(jsonObject, "fbshare");
                            String coinBonus = LazyCode.jsonElement(jsonObject, "coinbonus");
                            if (fbshare.matches("error") || coinBonus.matches("error")) {
                                loadFbShareInfo(taskListener, dateTime);
                            } else {
                                // Only "on" changes the flag, and nothing resets it, so once it
                                // has been set to true, later loads leave it true.
                                if (fbshare.equals("on")) fbShareAble = true;
                                // A non-numeric coinbonus throws NumberFormatException here; for
                                // example, "5" yields a bonus of 5 coins.
                                fbShareBonus = Integer.parseInt(coinBonus);
                                taskListener.onCompleted(fbShareAble, fbShareBonus);
                            }
                        } else loadFbShareInfo(taskListener, dateTime);
                        break;
                }
            }
        };
        fbShareInfoLoad = new ApiConnect(context, "book/episode/fbshare", null, getListener);
        fbShareInfoLoad.execute();
    }

    private void shareDialogSetCallback () {
        initTaskListener();
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // A bonus above zero starts the token and then top-up chain, which sends the
                // listener result later; with no bonus the share is reported as successful at
                // once.
                if (fbShareBonus>0)
                    tokenForFbShareBonus();
                else
                    shareTaskListener.onCompleted(true);
            }

            @Override
            public void onCancel() {
                shareTaskListener.onCompleted(false);
            }

            @Override
            public void onError(FacebookException e) {
                // Failure is always reported, but the alert appears only when a bonus was at
                // stake.
                shareTaskListener.onCompleted(false);
                if (fbShareBonus>0)
                    LazyCode.showAlertSimple(context,"Unknow Error!\nPlease try again.", null, false, false);
            }
        });
    }

    public void shareWithUrl (final String url) {
        target = new Target() {
            @Override
            public void onBitmapLoaded (Bitmap bm, Picasso.LoadedFrom loadedFrom) {
                shareWithFbApp(bm);
            }

            @Override
            public void onPrepareLoad (Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapFailed (Drawable errorDrawable) {
                shareTaskListener.onCompleted(false);
                LazyCode.showAlertSimple(context,"Connection Error!.\nPlease Try Again.", null, false, false);
            }
        };
        // The image loads asynchronously, and either onBitmapLoaded or onBitmapFailed continues
        // the flow.
        Picasso.with(context).load(url).into(target);
    }

    public void shareWithBm (Bitmap bitmap) {
        shareWithFbApp(bitmap);
    }

    private void shareWithFbApp (Bitmap bitmap) {

        // The post carries two photos with the same caption: the given bitmap and the bundled
        // R.drawable.ads image, decoded on each share.
        SharePhoto comic = new SharePhoto.Builder()
                .setBitmap(bitmap)
                .setCaption("Example Art House")
                .build();

        SharePhoto ads = new SharePhoto.Builder()
                .setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ads))
                .setCaption("Example Art House")
                .build();

        SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder()
                .addPhoto(comic)
                .addPhoto(ads)
                .build();
        // NATIVE mode asks for the share to go through the installed Facebook app.
        shareDialog.show(sharePhotoContent, ShareDialog.Mode.NATIVE);
    }

    ApiConnect.TaskListener getTokenForFbShare;
    private void tokenForFbShareBonus () {
        Map<String, String> mapToken = new HashMap<>();
        // The "timestamp" response is handled by getTokenForFbShare, which turns it into a token
        // and passes it to topUpBonusCoin.
        mapToken.put("token", "1");
        fbShareBonusTopup = new ApiConnect(context, "timestamp", mapToken, getTokenForFbShare);
        fbShareBonusTopup.execute();
    }
    private void topUpBonusCoin (int coin, String token) {
        String code, fbid;
        // Only one identifier is sent with a real value: if no "fbid" is stored, the saved "code"
        // is sent and fbid is "0"; otherwise fbid is sent and code is "0".
        if (SaveData.getInstance(context).get("fbid").matches("")) {
            fbid = "0";
            code = SaveData.getInstance(context).get("code");
        } else {
            code = "0";
            fbid =  SaveData.getInstance(context).get("fbid");
        }
        Map<String, String> postString = new HashMap<>();
        postString.put("code", code);
        postString.put("fbid", fbid);
        postString.put("amount", coin+"");
        postString.put("updatefreecoin", "1");
        postString.put("token", LazyCode.crytoString(token, true));
        // This reuses the fbShareBonusTopup field, replacing the reference to the token request.
        fbShareBonusTopup = new ApiConnect(context, "balancefreetopup", postString, fbShareBonusTopuped);
        fbShareBonusTopup.execute();
    }
    ApiConnect.TaskListener fbShareBonusTopuped;

    private void initTaskListener() {
        getTokenForFbShare = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                switch (result) {
                    case "error":
                        shareTaskListener.onCompleted(false);
                        LazyCode.showAlertSimple(context,"Connection Error!.\nPlease Try Again.", null, false, false);
                        break;
                    default:
                        // fbShareBonus is read when the token response arrives, so it reflects the
                        // most recent load.
                        topUpBonusCoin(fbShareBonus, LazyCode.createToken(result));
                        break;
                }
            }
        };
        fbShareBonusTopuped = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                switch (result) {
                    case "error":
                        shareTaskListener.onCompleted(false);
                        LazyCode.showAlertSimple(context, "Connection Error!\nPlease Try Again.", null, false, false);
                        break;
                    default:
                        // On success the listener is told true, the user sees the bonus amount,
                        // and the server response is saved under "coinfree".
                        shareTaskListener.onCompleted(true);
                        LazyCode.showAlertSimple(context, "Your coins has been updated.\nYou get "+fbShareBonus+" coins.", null, false, false);
                        SaveData.getInstance(context).add("coinfree", result);
                        break;
                }
            }
        };
    }

    /**
     * The hosting Activity has to pass its activity results to this manager, or the share callback
     * registered above never fires.
     */
    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    /**
     * This returns false until loadFbShareInfo has received an "on" setting.
     */
    public Boolean getFbShareAble() {
        return fbShareAble;
    }

    /**
     * A value of 0, which is the default before loading, means a successful share reports true
     * without any top-up request.
     */
    public int getFbShareBonus() {
        return fbShareBonus;
    }

}
