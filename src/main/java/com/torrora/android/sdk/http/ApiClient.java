/*
 * Sends form-encoded POST requests to the backend and parses each answer as one JSON object. post
 * does the work; every other method only fixes a path and passes the body through. All calls
 * therefore share the same timeouts, headers and error handling. The calls block on the network,
 * so they must run off the main thread.
 */
package com.torrora.android.sdk.http;

import com.torrora.android.sdk.GameSdk;
import com.torrora.android.sdk.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's backend calls: each posts a body from RequestBuilder to its own path under the
 * backend's address (the string setting qg_server_url) and returns the JSON answer.
 */
public class ApiClient {
    public static JSONObject post(String path, String body) throws IOException, JSONException {
        // The path is appended with no separator, so qg_server_url must end in a slash for a path
        // like user/login to land under it. GameSdk must already hold a context here.
        String base = GameSdk.getInstance().getContext().getString(R.string.qg_server_url);
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        // The connection gets ten seconds to connect and fifteen to read; a timeout reaches the
        // caller as an IOException.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        // Allowing output makes HttpURLConnection use POST. The body is written and its stream
        // closed before the response code is read below.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Statuses of 400 and above are read from the error stream, so the backend's JSON error
        // body is still parsed and returned rather than thrown as an IOException.
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until read returns -1 at the end of the stream. The bytes are decoded as UTF-8
            // only after all have arrived, so a multi-byte character split across two reads stays
            // intact.
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            // A body that is not a JSON object, such as an empty one, throws JSONException.
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            // Runs after both success and failure, releasing the connection.
            conn.disconnect();
        }
    }

    /**
     * Each wrapper posts its body to the path shown; for example, login posts to user/login under
     * the base address.
     */
    public static JSONObject initProduct(String p) throws IOException, JSONException { return post("product/init", p); }
    public static JSONObject verifyToken(String p) throws IOException, JSONException { return post("user/verifyToken", p); }
    public static JSONObject loginByKey(String p) throws IOException, JSONException { return post("user/loginByKey", p); }
    public static JSONObject checkRegVisitor(String p) throws IOException, JSONException { return post("user/checkRegVisitor", p); }
    public static JSONObject loginRandom(String p) throws IOException, JSONException { return post("user/loginRandom", p); }
    public static JSONObject login(String p) throws IOException, JSONException { return post("user/login", p); }
    public static JSONObject register(String p) throws IOException, JSONException { return post("user/register", p); }
    public static JSONObject resetPassword(String p) throws IOException, JSONException { return post("user/resetPassword", p); }
    public static JSONObject fetchUserAgreement(String p) throws IOException, JSONException { return post("user/agreement", p); }
    public static JSONObject sendVerifyCode(String p) throws IOException, JSONException { return post("user/sendVerifyCode", p); }
    public static JSONObject bindGuestEmail(String p) throws IOException, JSONException { return post("user/bindGuestEmail", p); }
    public static JSONObject thirdPartyLogin(String p) throws IOException, JSONException { return post("user/thirdLogin", p); }
    public static JSONObject thirdPartyBind(String p) throws IOException, JSONException { return post("user/thirdBind", p); }
    public static JSONObject bindThirdLogin(String p) throws IOException, JSONException { return post("user/bindThird", p); }
    public static JSONObject unbindThirdLogin(String p) throws IOException, JSONException { return post("user/unbindThird", p); }
    public static JSONObject getCdKey(String p) throws IOException, JSONException { return post("user/cdKey", p); }
    public static JSONObject getUserInfo(String p) throws IOException, JSONException { return post("user/info", p); }
    public static JSONObject modifyPassword(String p) throws IOException, JSONException { return post("user/modifyPassword", p); }
    public static JSONObject dataDeliverEvent(String p) throws IOException, JSONException { return post("data/event", p); }
    public static JSONObject createOrder(String p) throws IOException, JSONException { return post("pay/createOrder", p); }
    public static JSONObject verifyGooglePlay(String p) throws IOException, JSONException { return post("pay/verifyGooglePlay", p); }
    public static JSONObject fbActInit(String p) throws IOException, JSONException { return post("fb/actInit", p); }
    public static JSONObject fbLikeEvent(String p) throws IOException, JSONException { return post("fb/like", p); }
    public static JSONObject fbShareEvent(String p) throws IOException, JSONException { return post("fb/share", p); }
    public static JSONObject fbUserClaimEvent(String p) throws IOException, JSONException { return post("fb/claim", p); }
}
