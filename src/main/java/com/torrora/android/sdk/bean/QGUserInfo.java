/*
 * Parses the account details into three public fields: uid is required, while userName and email
 * fall back to empty strings.
 */
package com.torrora.android.sdk.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account details the user center loads.
 */
public class QGUserInfo {
    public String uid;
    public String userName;
    public String email;

    public static QGUserInfo parseFromJson(JSONObject json) throws JSONException {
        QGUserInfo info = new QGUserInfo();
        // getString throws JSONException when uid is absent, and parseFromJson passes that
        // exception to its caller.
        info.uid = json.getString("uid");
        info.userName = json.optString("userName");
        info.email = json.optString("email");
        return info;
    }
}
