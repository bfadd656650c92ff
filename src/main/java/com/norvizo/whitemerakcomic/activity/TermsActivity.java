/*
 * Shows a text page fetched from the server. The "Title" extra serves as the request path and,
 * when it is "rules", also sets the heading. onCreate builds the listener, then calls loadData.
 * The listener hides the spinner and renders the result as HTML; on "error" it offers a retry that
 * calls loadData again, or closes the screen.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;

import java.util.Map;

public class TermsActivity extends AppCompatActivity {
    //objects
    TextView tvTitle, tvDescription;
    LoadingSpinner loadingSpinner;
    ApiConnect apiConnect;
    //data
    String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        loadingSpinner = (LoadingSpinner) findViewById(R.id.loadingSpinner);
        // The "Title" extra must be present, since it is compared on the next lines and used as
        // the endpoint.
        title = getIntent().getStringExtra("Title");

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvDescription = (TextView) findViewById(R.id.tvDescription);

        if (title.equals("rules")) tvTitle.setText("Rules And Regulations");

        // loadData passes getData into ApiConnect, so the listener has to be assigned first.
        setUpListener();
        loadData();
    }

    private void setUpListener() {
        getData = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                loading(false);
                if (result.equals("error")) {
                    new MaterialDialog.Builder(TermsActivity.this)
                            .title("Connection Error!")
                            .content("Please Try Again.")
                            .positiveText("Retry")
                            .negativeText("Cancel")
                            .backgroundColor(ContextCompat.getColor(TermsActivity.this,R.color.blackalmost))
                            .contentColor(ContextCompat.getColor(TermsActivity.this,R.color.graylight))
                            .titleColor(ContextCompat.getColor(TermsActivity.this,R.color.graylight))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    loadData();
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
                    return;
                }
                // The body is parsed as HTML, so tags in the response are rendered rather than
                // shown as text.
                tvDescription.setText(Html.fromHtml(result));
            }
        };
    }

    ApiConnect.TaskListener getData;

    //main function
    private void loadData() {
        loading(true);
        // No post data is sent; the title string alone selects what is fetched.
        apiConnect = new ApiConnect(this, title, null, getData);
        apiConnect.execute();
    }

    private void loading(Boolean enable) {
        if (enable) loadingSpinner.start();
        else loadingSpinner.destory();
    }

    //default functions
    public void quit(View view) {
        // Runs the default back handling, then finish.
        onBackPressed();
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the spinner and cancels any pending request when the screen is torn down.
        if (loadingSpinner != null) {
            loadingSpinner.destory();
            loadingSpinner = null;
        }
        if (apiConnect != null) {
            apiConnect.cancel(true);
            apiConnect = null;
        }
        Runtime.getRuntime().gc();
    }

}
