/*
 * Holds the logged-in user's data. generateFromJson fills it from the backend's JSON in one step,
 * and the getters read it back. The public fields can also be written directly.
 */
package com.torrora.android.sdk.bean;

import org.json.JSONObject;

/**
 * The logged-in user as the backend's login data describes it.
 */
public class QGUserData {
    public String uid;
    public String userName;
    public String displayUid;
    public String token;
    public String fbUid;
    public String googleUid;
    public String openType;
    public boolean isTrash;
    public boolean isGuest;

    /**
     * Each field is read with optString or optBoolean, so a missing key gives an empty string or
     * false instead of throwing. For example, an answer without fbUid leaves fbUid as the empty
     * string.
     */
    public static QGUserData generateFromJson(JSONObject json) {
        QGUserData data = new QGUserData();
        data.uid = json.optString("uid");
        data.userName = json.optString("userName");
        data.displayUid = json.optString("displayUid");
        data.token = json.optString("token");
        data.fbUid = json.optString("fbUid");
        data.googleUid = json.optString("googleUid");
        data.openType = json.optString("openType");
        data.isTrash = json.optBoolean("isTrash");
        data.isGuest = json.optBoolean("isGuest");
        return data;
    }

    public String getUid() {
        return uid;
    }

    public String getUserName() {
        return userName;
    }

    public String getdisplayUid() {
        return displayUid;
    }

    public String getToken() {
        return token;
    }

    public String getFBUid() {
        return fbUid;
    }

    public String getGoogleUid() {
        return googleUid;
    }

    public String getOpenType() {
        return openType;
    }

    public boolean getIsTrash() {
        return isTrash;
    }

    public boolean isGuest() {
        return isGuest;
    }
}
