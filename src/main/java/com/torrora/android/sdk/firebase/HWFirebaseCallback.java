package com.torrora.android.sdk.firebase;

import com.google.firebase.messaging.RemoteMessage;

/**
 * What the game hears from push messaging.
 */
public interface HWFirebaseCallback {
    void onGetToken(boolean isSuccess, String errormessage);

    void onNewToken(String token);

    void onMessageReceived(RemoteMessage remoteMessage);
}
