/*
 * Twitter sign-in: provider twitter, open type 10, request code 9004.
 */
package com.torrora.android.sdk.thirdlogin;

import com.torrora.android.sdk.social.ProviderLogin;

public class TwitterManager extends ProviderLogin {
    public TwitterManager() {
        super("twitter", "10", 9004);
    }
}
