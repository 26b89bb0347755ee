/*
 * Turns a field map into the form body that ApiClient sends. Keys are sorted, productCode and
 * deviceId are added, and each value is URL-encoded.
 */
package com.torrora.android.sdk.http;

import android.content.Context;
import android.net.Uri;

import com.torrora.android.sdk.GameSdk;

import java.util.Map;
import java.util.TreeMap;

/**
 * Builds a request body: the caller's fields plus the product code and device id, form-encoded
 * in key order.
 */
public class RequestBuilder {
    public static String build(Context context, Map<String, Object> fields) {
        TreeMap<String, Object> all = new TreeMap<>();
        if (fields != null) {
            all.putAll(fields);
        }
        GameSdk sdk = GameSdk.getInstance();
        if (sdk.getContext() == null) {
            sdk.setContext(context);
        }
        // These are put after the caller's fields, so they replace any caller values under the
        // same keys.
        all.put("productCode", sdk.productCode);
        all.put("deviceId", sdk.getDeviceId());
        Uri.Builder body = new Uri.Builder();
        for (Map.Entry<String, Object> e : all.entrySet()) {
            // Null values become empty. For example, fields uid=7 and name=null give deviceId,
            // name=, productCode and uid=7, in that key order.
            body.appendQueryParameter(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
        }
        return body.build().getEncodedQuery();
    }
}
