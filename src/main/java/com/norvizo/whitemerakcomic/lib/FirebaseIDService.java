/*
 * Receives Firebase instance ID token refreshes and passes the current token to
 * sendRegistrationToServer.
 */
package com.norvizo.whitemerakcomic.lib;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIDService extends FirebaseInstanceIdService {
    private static final String TAG="FirebaseIDService";


    @Override
    public void onTokenRefresh() {
        //Get Updated Token
        String token = FirebaseInstanceId.getInstance().getToken();

        //Send token to server
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {

    }
}
