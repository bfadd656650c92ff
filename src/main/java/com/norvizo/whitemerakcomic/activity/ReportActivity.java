/*
 * Lets the user report a post in two server round trips: onCreate reads the post id from the
 * intent and fetches the list of report reasons. The getPolicy listener turns that JSON array into
 * reportItems and shows a single-choice picker. Choosing a reason calls sendReport, and the
 * reported listener maps its reply to a result dialog. Each request calls loading(true) first and
 * each listener starts with loading(false), so touches and back are blocked while a request is
 * out. Every path that closes the screen runs clearMemory, which cancels the current request and
 * drops the spinner.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends AppCompatActivity {

    /**
     * Reply handlers built once in setUpListener; each request is handed one of them when it is
     * created, so they must be set before the first request.
     */
    ApiConnect.TaskListener getPolicy, reported;
    /**
     * postId comes from the "PostId" intent extra; reason is the picker's chosen text, set before
     * sendReport reads it.
     */
    String postId, reason;
    /**
     * Picker rows, one per element of the policy array, in the order the server sent them.
     */
    String[] reportItems;

    /**
     * Only the latest request is kept here, so clearMemory and onDestroy cancel whichever one is
     * current.
     */
    ApiConnect apiConnect;
    LoadingSpinner loadingSpinner;
    /**
     * Starts true and is kept in step by loading(); while it is true, onBackPressed ignores back.
     */
    Boolean isLoading = true;


    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report);

        loadingSpinner = (LoadingSpinner) findViewById(R.id.loadingSpinner);

        postId = getIntent().getStringExtra("PostId");

        // Listeners are built before loadPolicy because getPolicy is passed into the request at
        // construction.
        setUpListener();

        loadPolicy();
    }

    private void setUpListener() {
        getPolicy = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String response, Map<String, String> params) {

                // The screen is unblocked before any dialog opens, so the dialog can be touched.
                loading(false);

                switch (response) {
                    case "error":
                        errorDialog(true);
                        break;
                    default:

                        JSONArray json = LazyCode.jsonDecode(response);


                        if (json != null) {
                            try {

                                // Sized from the array: three policy objects give three picker
                                // rows, each holding that object's "reason" field.
                                reportItems = new String[json.length()];

                                for (int c = 0; c < json.length(); c++) {
                                    JSONObject jsonObject = json.getJSONObject(c);
                                    reportItems[c] = LazyCode.jsonElement(jsonObject, "reason");
                                }

                                reportDialog();
                            } catch (JSONException e) {
                                // A malformed element refetches the policy at once, with no
                                // dialog; the same happens below when the reply does not decode to
                                // an array.
                                loadPolicy();
                            }
                        } else {
                            loadPolicy();
                        }
                        break;
                }
            }
        };
        reported = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String response, Map<String, String> params) {

                loading(false);

                // Each known status string picks its own result dialog; anything else, like
                // "error", offers a retry.
                switch (response) {
                    case "error":
                        errorDialog(false);
                        break;
                    case "success":
                        showResponseDialog("Reported!", "You've reported this post.");
                        break;
                    case "pending":
                        showResponseDialog("Report in Progress!", "You've already reported this post.\nWe are trying to make action as soon as possible.");
                        break;
                    case "allowed":
                        showResponseDialog("Report Invalid!", "You've already reported this post.\nBut this post doesn't violate any rule.");
                        break;
                    case "deleted":
                        showResponseDialog("Report!", "This post had been deleted.\nPlease reload the application.");
                        break;

                    default:
                        errorDialog(false);
                        break;
                }
            }
        };
    }

    private void loadPolicy() {

        // Blocks touches and starts the spinner; getPolicy undoes this when the reply arrives.
        loading(true);

        // The policy request sends no parameters.
        apiConnect = new ApiConnect(ReportActivity.this, "post/report/policy", null, getPolicy);
        apiConnect.execute();
    }

    private void sendReport() {

        loading(true);

        Map<String, String> params = new HashMap<String, String>();

        String userId;

        // The "fbid" value is sent when one is saved, otherwise the "code" value; an empty fbid
        // sends code, since matches("") is true only for an empty string.
        String fbId = SaveData.getInstance(ReportActivity.this).get("fbid");
        if (fbId.matches("")) {
            userId = SaveData.getInstance(ReportActivity.this).get("code");
        } else {
            userId = fbId;
        }

        params.put("userid", userId);
        params.put("postid", postId);
        params.put("reason", reason);

        // Replaces the finished policy request, so a later cancel targets this report.
        apiConnect = new ApiConnect(ReportActivity.this, "post/report", params, reported);
        apiConnect.execute();
    }


    private void reportDialog() {
        new MaterialDialog.Builder(ReportActivity.this)
                .title("Report")
                .content("Give a reason.")
                .backgroundColor(ContextCompat.getColor(ReportActivity.this, R.color.blackalmost))
                .contentColor(ContextCompat.getColor(ReportActivity.this, R.color.graylight))
                .titleColor(ContextCompat.getColor(ReportActivity.this, R.color.graylight))
                .items(reportItems)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence cs) {

                        // Report with no reason chosen gives no text; the picker opens again.
                        if (cs == null) {
                            reportDialog();
                            return false;
                        }

                        // The chosen row's text, not its index, is sent as the reason.
                        reason = cs.toString();

                        sendReport();

                        // The picker is closed by hand once the request is under way.
                        materialDialog.dismiss();
                        return false;
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Backing out of the picker leaves the screen; loading is already false
                        // here, so onBackPressed goes through.
                        clearMemory();
                        onBackPressed();
                    }
                })
                .positiveText("Report")
                .show();
    }

    /**
     * Shows the outcome of a report; any button or a cancel leaves the screen, so there is no
     * second attempt from here.
     */
    private void showResponseDialog(String title, String content) {

        new MaterialDialog.Builder(ReportActivity.this)
                .title(title)
                .content(content)
                .neutralText("OK")
                .backgroundColor(ContextCompat.getColor(ReportActivity.this, R.color.blackalmost))
                .contentColor(ContextCompat.getColor(ReportActivity.this, R.color.graylight))
                .titleColor(ContextCompat.getColor(ReportActivity.this, R.color.graylight))
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        clearMemory();
                        onBackPressed();
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        clearMemory();
                        onBackPressed();
                    }
                })
                .show();
    }


    /**
     * isLoadingPolicy picks what Retry repeats: true reloads the reasons, false resends the report
     * with the postId and reason already stored.
     */
    private void errorDialog(final Boolean isLoadingPolicy) {
        new MaterialDialog.Builder(ReportActivity.this)
                .title("Connection Error!")
                .content("Please Try Again.")
                .backgroundColor(ContextCompat.getColor(ReportActivity.this, R.color.blackalmost))
                .contentColor(ContextCompat.getColor(ReportActivity.this, R.color.graylight))
                .titleColor(ContextCompat.getColor(ReportActivity.this, R.color.graylight))
                .positiveText("Retry")
                .negativeText("Cancel")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        if (isLoadingPolicy) {
                            loadPolicy();
                        } else {
                            sendReport();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        clearMemory();
                        onBackPressed();
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        clearMemory();
                        onBackPressed();
                    }
                })
                .show();
    }

    /**
     * Pairs touch blocking with the spinner: true sets FLAG_NOT_TOUCHABLE and starts it, false
     * stops it and clears the flag. It also updates isLoading, which gates back.
     */
    private void loading(Boolean actionStart) {
        isLoading = actionStart;

        if (actionStart) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            loadingSpinner.start();

        } else {
            loadingSpinner.destory();

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Cancels and forgets the current request and stops the spinner, nulling both so a second call
     * finds nothing to do; callers run it before leaving.
     */
    private void clearMemory() {

        if (apiConnect != null) {
            apiConnect.cancel(true);
            apiConnect = null;
        }

        if (loadingSpinner != null) {
            loadingSpinner.destory();
            loadingSpinner = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a request runs, so the user waits for its reply or its error
        // dialog.
        if (isLoading) {
            return;
        }
        clearMemory();

        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending request is cancelled so that its reply opens no dialog on this destroyed screen.
        if (apiConnect != null) apiConnect.cancel(true);
    }
}
