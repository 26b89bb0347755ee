/*
 * Forwards each new push token and each received message to the callback that QuickGameManager
 * holds. When no callback is set, both are dropped.
 */
package com.torrora.android.sdk.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torrora.android.sdk.QuickGameManager;

/**
 * Hands push tokens and messages to the callback the game set with setFirbMsgCallback.
 */
public class HWFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // The callback is read at every event, so a callback set after the service starts still
        // gets later events.
        HWFirebaseCallback callback = QuickGameManager.getInstance().firebaseCallback;
        if (callback != null) {
            callback.onNewToken(token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        HWFirebaseCallback callback = QuickGameManager.getInstance().firebaseCallback;
        if (callback != null) {
            callback.onMessageReceived(remoteMessage);
        }
    }
}
