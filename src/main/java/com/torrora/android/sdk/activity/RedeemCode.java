package com.torrora.android.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrora.android.sdk.R;

/**
 * Shows one Tomato page from the backend; "type" picks it (tomato_login, tomato_register,
 * tomato_reset_password, tomato_clause1, tomato_clause2). When a sign-in page sends the player on
 * with a member id and token, they are returned as the "mid" and "token" extras with RESULT_OK.
 */
public class RedeemCode extends Activity {
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onRedirect(url);
            }
        });
        String type = getIntent().getStringExtra("type");
        webView.loadUrl(getString(R.string.qg_server_url) + "tomato/" + type.substring("tomato_".length()));
    }

    public boolean onRedirect(String url) {
        Uri uri = Uri.parse(url);
        String mid = uri.getQueryParameter("mid");
        String token = uri.getQueryParameter("token");
        if (mid == null || token == null) {
            return false;
        }
        setResult(RESULT_OK, new Intent().putExtra("mid", mid).putExtra("token", token));
        finish();
        return true;
    }
}
