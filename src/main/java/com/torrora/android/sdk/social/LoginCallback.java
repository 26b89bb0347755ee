package com.torrora.android.sdk.social;

/**
 * A provider sign-in's outcome; a caller overrides the ones it needs.
 */
public abstract class LoginCallback {
    public void onSuccess(String openId, String passwordToken, String platformToken, String permission, String loginChannel) {
    }

    public void onFailure(String why) {
    }

    public void onCancel() {
    }

    public void onLogout() {
    }
}
