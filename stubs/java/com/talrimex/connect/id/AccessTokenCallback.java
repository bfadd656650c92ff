// Stand-in for the operator Connect SDK's AccessTokenCallback.
package com.talrimex.connect.id;

public interface AccessTokenCallback {
    void onSuccess(String accessToken);

    void onError(Object error);
}
