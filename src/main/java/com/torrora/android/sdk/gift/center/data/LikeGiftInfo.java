/*
 * Holds one gift activity parsed from the backend's JSON by fromJson. The gift list reads it
 * through the getters, and toLogString formats it for logs.
 */
package com.torrora.android.sdk.gift.center.data;

import org.json.JSONObject;

/**
 * One gift activity of the role: liking or sharing a page finishes it, then its reward can be
 * claimed once.
 */
public class LikeGiftInfo {
    public static final String TYPE_SHARE = "share";

    public String actId;
    public String type;
    public String title;
    public String subtitle;
    public String fbUrl;
    public String edgeType;
    public String reward;
    public boolean finished;
    public boolean claimed;

    /**
     * Missing keys give empty strings and false, so a gift without finished or claimed counts as
     * not done and unclaimed.
     */
    public static LikeGiftInfo fromJson(JSONObject json) {
        LikeGiftInfo info = new LikeGiftInfo();
        info.actId = json.optString("actId");
        info.type = json.optString("type");
        info.title = json.optString("title");
        info.subtitle = json.optString("subtitle");
        // The JSON key is fburl in lower case, unlike the field name.
        info.fbUrl = json.optString("fburl");
        info.edgeType = json.optString("edgeType");
        info.reward = json.optString("reward");
        info.finished = json.optBoolean("finished");
        info.claimed = json.optBoolean("claimed");
        return info;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isClaimed() {
        return claimed;
    }

    public String toLogString() {
        // The log text leaves out subtitle, fbUrl, edgeType and reward.
        return "LikeGiftInfo{actId=" + actId + ", type=" + type + ", title=" + title + ", finished=" + finished + ", claimed=" + claimed + "}";
    }
}
