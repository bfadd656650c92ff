// Stand-in for Firebase's FirebaseInstanceId: one fixed token, since no push service is reached.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return "stand-in-instance-id-token";
    }
}
