package com.torrora.android.sdk.resetpassword.view;

import android.content.Context;
import android.widget.Toast;

import com.torrora.android.sdk.R;

import org.json.JSONObject;

public class ToastUtils {
    public static void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the message of a failure answer (the backend's whole answer or its error object), or
     * the connect-service text when it has none.
     */
    public static void showError(Context context, String answer) {
        String message = "";
        try {
            JSONObject json = new JSONObject(answer);
            message = (json.has("error") ? json.getJSONObject("error") : json).getString("message");
        } catch (Exception e) {
            // no readable answer
        }
        show(context, message.isEmpty() ? context.getString(R.string.qg_err_connect_service) : message);
    }
}
