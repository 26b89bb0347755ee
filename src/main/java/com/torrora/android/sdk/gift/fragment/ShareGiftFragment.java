/*
 * Fragment that shows share content either in a WebView or in an ImageView from one layout.
 * useWebView picks the view when onActivityCreated calls bindContent, and only the picked view is
 * made visible and set up. loadUrl works only in web mode and needs bindContent to have run first.
 */
package com.torrora.android.sdk.gift.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrora.android.sdk.R;
import com.torrora.android.sdk.base.BaseFragment;

/**
 * Shows the share gift content either as a web page or as an image.
 *
 * @see BaseFragment
 */
public class ShareGiftFragment extends BaseFragment {

    public WebView webView;
    public ImageView imageView;

    public View rootView;

    /**
     * Read in bindContent and loadUrl, so it has to be set before onActivityCreated to take
     * effect.
     */
    public boolean useWebView = true;

    public static ShareGiftFragment newInstance() {
        Bundle args = new Bundle();
        ShareGiftFragment fragment = new ShareGiftFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public final void bindImage(View view) {
        imageView = view.findViewById(R.id.hw_share_image);
        imageView.setVisibility(View.VISIBLE);
    }

    public final void bindWebView(View view) {
        webView = view.findViewById(R.id.hw_webview);
        webView.setVisibility(View.VISIBLE);
        WebSettings settings = webView.getSettings();
        // A wide viewport together with overview mode zooms the page out to fit the view's width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindContent(rootView);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hw_fragment_share_gift, container, false);
        return rootView;
    }

    /**
     * Called from onActivityCreated with the view inflated in onCreateView.
     */
    public void bindContent(View view) {
        if (useWebView) {
            bindWebView(view);
        } else {
            // Only reveals the ImageView; no image is set on it here.
            bindImage(view);
        }
    }

    public void loadUrl(String url) {
        // In image mode the URL is ignored; in web mode, a call before onActivityCreated finds
        // webView still null.
        if (useWebView) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean isCloseable() {
        return false;
    }
}
