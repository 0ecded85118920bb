/*
 * Reacts to Firebase instance ID token refresh callbacks by writing a string from
 * FirebaseInstanceId to the app log.
 */
package com.cylenex.autosync.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import tt.AppLog;

public class FirebaseIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.a().d();
        // The {} placeholder takes the token value.
        AppLog.log("Firebase refreshed token: {}", token);
    }
}
