// Stand-in for the Facebook SDK's LoginButton: a click asks for the identity it signs in (a name and an id) in a plain dialog.
package com.facebook.login.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                askIdentity();
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
    }

    /**
     * The callback manager goes unused: results come straight from the dialog, while the real
     * button delivers them through CallbackManager.onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void askIdentity() {
        final EditText name = new EditText(getContext());
        name.setHint("Name");
        final EditText id = new EditText(getContext());
        id.setHint("ID");
        LinearLayout fields = new LinearLayout(getContext());
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(name);
        fields.addView(id);
        new AlertDialog.Builder(getContext())
                .setTitle("Log in with Facebook")
                .setView(fields)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            // Whatever is typed becomes the identity, blanks included; nothing is
                            // checked with Facebook, and onError is never called, unlike the real
                            // login.
                            AccessToken token = new AccessToken(id.getText().toString(), name.getText().toString());
                            callback.onSuccess(new LoginResult(token));
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                })
                .show();
    }
}
