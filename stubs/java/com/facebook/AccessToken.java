// Stand-in for the Facebook SDK's AccessToken: carries the identity the user signed in with.
package com.facebook;

public final class AccessToken {
    private final String userId;
    private final String name;

    public AccessToken(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    String getUserId() {
        return userId;
    }

    String getName() {
        return name;
    }
}
