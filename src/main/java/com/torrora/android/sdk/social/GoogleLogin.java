/*
 * Google sign-in: provider google, open type 8, request code 9002.
 */
package com.torrora.android.sdk.social;

public class GoogleLogin extends ProviderLogin {
    public GoogleLogin() {
        super("google", "8", 9002);
    }
}
