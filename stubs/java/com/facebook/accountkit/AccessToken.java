// Stand-in for Account Kit's AccessToken: an opaque token of a phone sign-in.
package com.facebook.accountkit;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
