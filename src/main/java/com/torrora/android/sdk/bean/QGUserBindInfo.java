/*
 * Tells, for each account provider, whether an account is bound and under which name, by reading
 * the backend's JSON object under a fixed key.
 */
package com.torrora.android.sdk.bean;

import org.json.JSONObject;

/**
 * Which accounts are bound to the user: the backend names each bound account under its
 * provider's key; a provider without a name is not bound.
 */
public class QGUserBindInfo {
    public JSONObject names = new JSONObject();

    public static QGUserBindInfo generateFromJson(JSONObject json) {
        QGUserBindInfo info = new QGUserBindInfo();
        // Keeps the given object itself, so later changes to it show up in every lookup.
        info.names = json;
        return info;
    }

    public final String name(String provider) {
        // optString gives an empty string for a missing key, so callers get "" rather than null.
        return names.optString(provider);
    }

    public final boolean bound(String provider) {
        // An empty name counts as not bound. For example, {"google":"player1"} makes isBindGoogle
        // true and isBindFacebook false.
        return name(provider).length() > 0;
    }

    public boolean isBindGoogle() { return bound("google"); }
    public String getGoogleAccountName() { return name("google"); }
    public boolean isBindFacebook() { return bound("facebook"); }
    public String getFbAccountName() { return name("facebook"); }
    public boolean isBindTwitter() { return bound("twitter"); }
    public String getTwitterAccountName() { return name("twitter"); }
    public boolean isBindGameCenter() { return bound("gamecenter"); }
    public String getGameCenterAccountName() { return name("gamecenter"); }
    public boolean isBindEmail() { return bound("email"); }
    public String getEmailAccountName() { return name("email"); }
    public boolean isBindVk() { return bound("vk"); }
    public String getVkAccountName() { return name("vk"); }
    public boolean isBindLine() { return bound("line"); }
    public String getLineAccountName() { return name("line"); }
    public boolean isBindNaver() { return bound("naver"); }
    public String getNaverAccountName() { return name("naver"); }
    public boolean isBindPlay() { return bound("play"); }
    public String getPlayAccountName() { return name("play"); }

    @Override
    public String toString() {
        return "QGUserBindInfo" + names;
    }
}
