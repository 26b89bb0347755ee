/*
 * LINE sign-in: provider line, open type 11, request code 9003.
 */
package com.torrora.android.sdk.social;

public class LineLogin extends ProviderLogin {
    public LineLogin() {
        super("line", "11", 9003);
    }
}
