// Stand-in for the operator Connect SDK: holds the token of the phone number signed in through ConnectActivity, for this run only.
package com.talrimex.connect;

import android.content.Context;

import com.talrimex.connect.id.AccessTokenCallback;
import com.talrimex.connect.id.UserInfo;

import java.util.Date;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;

public final class ConnectSdk {
    private static final long TOKEN_LIFETIME = 60 * 60 * 1000;

    private static String accessToken;
    private static Date expirationTime;
    private static String phoneNumber;

    private ConnectSdk() {
    }

    public static void sdkInitialize(Context context) {
    }

    static void signIn(String phone) {
        phoneNumber = phone;
        accessToken = UUID.randomUUID().toString();
        expirationTime = new Date(System.currentTimeMillis() + TOKEN_LIFETIME);
    }

    public static Date getAccessTokenExpirationTime() {
        return expirationTime;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    // A signed-in token is always renewed; without one the user has to sign in.
    public static void updateTokens(AccessTokenCallback callback) {
        if (accessToken == null) {
            callback.onError("Not signed in");
            return;
        }
        expirationTime = new Date(System.currentTimeMillis() + TOKEN_LIFETIME);
        callback.onSuccess(accessToken);
    }

    public static void getValidAccessToken(AccessTokenCallback callback) {
        updateTokens(callback);
    }

    public static void getUserInfo(Callback<UserInfo> callback) {
        if (accessToken == null) {
            callback.failure(RetrofitError.unexpectedError("userinfo", new IllegalStateException("Not signed in")));
            return;
        }
        callback.success(new UserInfo(phoneNumber), null);
    }
}
