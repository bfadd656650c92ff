/*
 * Deletes one post after the user confirms, using two server requests, and hands the post's list
 * position back to the caller on success. onCreate reads the post id and position from the intent
 * and shows a confirmation dialog. Confirming calls createToken; its reply is turned into a token
 * by LazyCode.createToken and passed to deletePost. The two listeners built in setUpListener route
 * each reply: "error" or any unexpected reply opens a retry dialog, and "deleted" sets RESULT_OK.
 * While a request runs, the window ignores touches and back presses do nothing. Each dialog exit
 * goes through clearMemory and onBackPressed.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;

import java.util.HashMap;
import java.util.Map;

public class PostDeleteActivity extends AppCompatActivity {

    /**
     * Holds the request currently in flight so that clearMemory can cancel it. Each new request
     * replaces it.
     */
    ApiConnect apiConnect;

    String postId;
    /**
     * Position string from the intent. It is returned unchanged in the result extra so the caller
     * can find the deleted item.
     */
    String dataIndex;
    /**
     * True from createToken until a listener calls loading(false). While it is true, onBackPressed
     * returns without doing anything.
     */
    Boolean isLoading = false;

    LoadingSpinner loadingSpinner;

    ApiConnect.TaskListener getToken;
    ApiConnect.TaskListener postDelete;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.post_delete_activity);

        postId = getIntent().getStringExtra("PostId");
        dataIndex = getIntent().getStringExtra("position");

        loadingSpinner = (LoadingSpinner) findViewById(R.id.loadingSpinner);

        // The listeners are built before the dialog opens, so getToken and postDelete are already
        // set when Delete calls createToken.
        setUpListener();
        confirmDelete();

    }

    private void setUpListener() {
        getToken = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String data, Map<String, String> params) {
                // Only the literal "error" counts as a failure here. Any other text is taken as
                // the raw value for LazyCode.createToken, and loading stays on through the second
                // request.
                switch (data) {
                    case "error":
                        loading(false);
                        errorDialog();
                        break;
                    default:
                        String token = LazyCode.createToken(data);
                        deletePost(token);
                        break;
                }
            }
        };

        postDelete = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String data, Map<String, String> params) {
                // Loading ends on every delete reply before any dialog opens, so touches and back
                // presses work again inside the dialogs.
                loading(false);
                switch (data) {
                    case "error":
                        errorDialog();
                        break;
                    case "deleted":
                        showResponseDialog("Delete Successful", "This Post is deleted.", true);
                        break;
                    // A reply other than "deleted" is handled the same way as a connection error.
                    default:
                        errorDialog();
                        break;
                }
            }
        };
    }

    private void confirmDelete() {
        new MaterialDialog.Builder(this)
                .title("Delete Post")
                .content("Are you sure want to delete this post?")
                .positiveText("Delete")
                .backgroundColor(ContextCompat.getColor(this, R.color.blackalmost))
                .contentColor(ContextCompat.getColor(this, R.color.graylight))
                .titleColor(ContextCompat.getColor(this, R.color.graylight))
                .negativeText("Cancel").onNegative(new MaterialDialog.SingleButtonCallback() {
            // Cancel and dismissing the dialog both leave without any request, so the caller gets
            // no RESULT_OK.
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                clearMemory();
                onBackPressed();
            }
        }).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                createToken();
            }
        }).cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clearMemory();
                onBackPressed();
            }
        }).show();
    }

    /**
     * First step of every attempt. Retry in errorDialog also starts here, so each retry fetches a
     * new token instead of reusing the earlier one.
     */
    private void createToken() {
        loading(true);
        Map<String, String> param = new HashMap<String, String>();
        param.put("token", "1");
        apiConnect = new ApiConnect(PostDeleteActivity.this, "timestamp", param, getToken);
        apiConnect.execute();
    }

    private void deletePost(String token) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("postid", postId);
        param.put("token", token);
        apiConnect = new ApiConnect(PostDeleteActivity.this, "post/delete", param, postDelete);
        apiConnect.execute();
    }

    private void showResponseDialog(String title, String content, final Boolean deleteCompleted) {
        // Only a completed delete sets RESULT_OK with the position, however the dialog is closed.
        // Otherwise no result is set here.
        if (deleteCompleted) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("position", dataIndex);
            setResult(RESULT_OK, resultIntent);
        }
        // The OK button and a dismissal both close the screen, so the result set above is what the
        // caller receives.
        new MaterialDialog.Builder(this)
                .title(title)
                .content(content)
                .backgroundColor(ContextCompat.getColor(this, R.color.blackalmost))
                .contentColor(ContextCompat.getColor(this, R.color.graylight))
                .titleColor(ContextCompat.getColor(this, R.color.graylight))
                .neutralText("OK").onAny(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                clearMemory();
                onBackPressed();
            }
        }).cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clearMemory();
                onBackPressed();
            }
        }).show();
    }

    /**
     * Offered after a failure of either request. Retry restarts the whole two-step sequence, and
     * Cancel or dismissal leave with no result set.
     */
    private void errorDialog() {
        new MaterialDialog.Builder(this)
                .title("Connection Error!")
                .content("Please Try Again.")
                .backgroundColor(ContextCompat.getColor(this, R.color.blackalmost))
                .contentColor(ContextCompat.getColor(this, R.color.graylight))
                .titleColor(ContextCompat.getColor(this, R.color.graylight))
                .positiveText("Retry").negativeText("Cancel")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        createToken();
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                clearMemory();
                onBackPressed();
            }
        }).cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clearMemory();
                onBackPressed();
            }
        }).show();
    }

    /**
     * Blocking touches and setting isLoading together keep the user from leaving or pressing
     * buttons mid-request. Every reply must reach loading(false), or the screen stays untouchable.
     */
    private void loading(Boolean show) {
        isLoading = show;
        if (show) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loadingSpinner.start();
        } else {
            loadingSpinner.destory();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Cancels any pending request and stops the spinner, then clears both fields. The dialog paths
     * call this and then onBackPressed, which calls it again; the null checks make that second
     * call do nothing.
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
        // Back is ignored while a request is pending, so the activity cannot finish with a request
        // still running and its listener waiting.
        if (isLoading) {
            return;
        }
        clearMemory();
        finish();
        super.onBackPressed();
    }
}
