/*
 * Facebook sign-in: provider facebook, open type 6, request code 9001.
 */
package com.torrora.android.sdk.social;

public class FacebookLogin extends ProviderLogin {
    public FacebookLogin() {
        super("facebook", "6", 9001);
    }

    public void init() {
    }
}
