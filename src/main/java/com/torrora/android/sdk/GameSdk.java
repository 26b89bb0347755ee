package com.torrora.android.sdk;

import android.content.Context;

import com.torrora.android.sdk.assets.PrefsStore;

import java.util.UUID;

/**
 * Holds what the whole SDK shares: the application context, the product code given to init and
 * the user agreement the backend sent at init.
 */
public class GameSdk {
    public static String userAgreement;
    public static final GameSdk instance = new GameSdk();

    public Context context;
    public String productCode;

    public static GameSdk getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * An id made once per installation and kept in the prefs file.
     */
    public String getDeviceId() {
        PrefsStore store = new PrefsStore(context, "qg_device");
        String id = store.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.startEdit();
            store.putString("device_id", id);
            store.commit();
        }
        return id;
    }
}
