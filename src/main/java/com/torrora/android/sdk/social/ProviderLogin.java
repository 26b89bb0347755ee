/*
 * Wraps one provider's sign-in screen: subclasses fix the provider name, open type and request
 * code, and an activity forwards its results here.
 */
package com.torrora.android.sdk.social;

import android.app.Activity;
import android.content.Intent;

import signin.ProviderSignInActivity;

/**
 * One provider's sign-in: login starts the provider's sign-in screen for a result and
 * onActivityResult reads the account from it; the callback gets the open id, the account name,
 * the provider's token and the provider's open type.
 */
public class ProviderLogin {
    public final String provider;
    public final String openType;
    public final int requestCode;
    /**
     * Set by init or setCallback; while null, logout still signs out and results are dropped.
     */
    public LoginCallback callback;

    public ProviderLogin(String provider, String openType, int requestCode) {
        this.provider = provider;
        this.openType = openType;
        this.requestCode = requestCode;
    }

    public void init(Activity activity, LoginCallback callback) {
        this.callback = callback;
    }

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    public void login(Activity activity) {
        Intent intent = new Intent(activity, ProviderSignInActivity.class);
        intent.putExtra(ProviderSignInActivity.EXTRA_PROVIDER, provider);
        activity.startActivityForResult(intent, requestCode);
    }

    public void logout() {
        ProviderSignInActivity.signOut(provider);
        if (callback != null) {
            callback.onLogout();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored, so one activity can forward every result to
        // each provider.
        if (requestCode != this.requestCode || callback == null) {
            return;
        }
        // RESULT_OK with no data intent skips this branch and the CANCELED one, reaching onFailure
        // with the provider name.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // The permission argument is always empty here.
            callback.onSuccess(data.getStringExtra(ProviderSignInActivity.EXTRA_OPEN_ID),
                    data.getStringExtra(ProviderSignInActivity.EXTRA_ACCOUNT),
                    data.getStringExtra(ProviderSignInActivity.EXTRA_TOKEN), "", openType);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            // Any other result code reports the screen's error extra, or the provider name when no
            // data came back.
            callback.onFailure(data == null ? provider : data.getStringExtra(ProviderSignInActivity.EXTRA_ERROR));
        }
    }
}
