// Stand-in for the operator Connect SDK's ConnectLoginButton: a click opens ConnectActivity for a result in the hosting activity.
package com.talrimex.connect.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.talrimex.connect.ConnectActivity;
import com.talrimex.connect.id.Claims;

public class ConnectLoginButton extends Button {
    private static final int REQUEST_CODE = 0xc0de;

    public ConnectLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                while (!(context instanceof Activity)) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                Activity activity = (Activity) context;
                activity.startActivityForResult(new Intent(activity, ConnectActivity.class), REQUEST_CODE);
            }
        });
    }

    public void setLoginScopeTokens(String scopeTokens) {
    }

    public void setClaims(Claims claims) {
    }

    public void setAcrValues(String acrValues) {
    }
}
