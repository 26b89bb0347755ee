package com.torrora.android.sdk.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The store's purchase data travels to the backend in Base64.
 */
public class PurchaseCodec {
    public static String encode(String purchaseData) {
        return Base64.encodeToString(purchaseData.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
