/*
 * Hosts the SDK's background work in an Android service: onBind picks a binder by the intent's
 * action, work goes through runTask, and results go out through the broadcast helpers, which all
 * fill the same four extras and differ only in which are set. Because the executor has a single
 * thread, tasks run one at a time in the order they were queued. The service also makes itself the
 * SDK's context on creation and answers account queries from the shared account store.
 */
package com.torrora.android.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import com.torrora.android.sdk.GameSdk;
import com.torrora.android.sdk.account.AccountInfo;
import com.torrora.android.sdk.account.AccountStore;
import com.torrora.android.sdk.http.ApiClient;
import com.torrora.android.sdk.http.RequestBuilder;
import com.torrora.android.sdk.service.account.AccountBinder;
import com.torrora.android.sdk.service.account.FacebookBinder;
import com.torrora.android.sdk.service.account.PaymentBinder;
import com.torrora.android.sdk.service.account.SdkServiceBinder;
import com.torrora.android.sdk.service.account.UserCenterBinder;
import com.torrora.android.sdk.session.LoginDataParser;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Runs the SDK's backend requests on one background executor. A client binds with the binder's
 * class name as the intent's action and gets that binder; results come back as broadcasts to
 * this app, carrying the action and the extras below.
 */
public class QuickGameSdkService extends Service {
    public static final String EXTRA_SUCCESS = "success";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_ERROR_ID = "errorId";

    /**
     * One thread: a task queued after another starts only when the earlier one has finished.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes this service the SDK's context as soon as it exists, before any binder is handed
        // out.
        GameSdk.getInstance().setContext(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // valueOf turns a missing action into the text null, which matches no binder name and
        // falls through to the default binder.
        String action = String.valueOf(intent.getAction());
        // Each match builds a new binder holding this service.
        if (action.equals(AccountBinder.class.getName())) {
            return new AccountBinder(this);
        } else if (action.equals(PaymentBinder.class.getName())) {
            return new PaymentBinder(this);
        } else if (action.equals(UserCenterBinder.class.getName())) {
            return new UserCenterBinder(this);
        } else if (action.equals(FacebookBinder.class.getName())) {
            return new FacebookBinder(this);
        }
        return new SdkServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        // Tasks already queued still run after shutdown, but a later runTask call is rejected by
        // the executor.
        executor.shutdown();
        super.onDestroy();
    }

    public void runTask(Runnable task) {
        executor.execute(task);
    }

    public final void broadcast(String action, boolean success, String data, String error, String errorId) {
        Intent intent = new Intent(action);
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_SUCCESS, success);
        intent.putExtra(EXTRA_DATA, data);
        intent.putExtra(EXTRA_ERROR, error);
        intent.putExtra(EXTRA_ERROR_ID, errorId);
        sendBroadcast(intent);
    }

    public void sendResult(String action, boolean success, String data) {
        broadcast(action, success, data, null, null);
    }

    public void notifyData(String action, String data) {
        broadcast(action, true, data, null, null);
    }

    public void sendErrorBroadcast(String action, String error, String errorId) {
        broadcast(action, false, null, error, errorId);
    }

    public void notifyResult(String action, boolean success) {
        broadcast(action, success, null, null, null);
    }

    public void setLoginType(int loginType) {
        AccountStore.getInstance().updateLoginType(loginType);
    }

    public AccountInfo getAccountInfo() {
        return AccountStore.getInstance().getAccountInfo();
    }

    /**
     * Asks the backend whether the token still logs its user in; on success the answer's login
     * data becomes the session, on refusal the answer is left in msg.obj.
     */
    public boolean verifyAuthToken(String token, Message msg) {
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("authToken", token);
            JSONObject resp = ApiClient.verifyToken(RequestBuilder.build(this, map));
            // Both must hold: a true result whose login data fails to parse also ends with the
            // answer in msg.obj and false.
            if (resp.getBoolean("result") && LoginDataParser.parseLoginData(resp.getString("data"))) {
                return true;
            }
            msg.obj = resp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
