/*
 * Wraps account operations in Runnables handed to service.runTask, so each call returns at once
 * and its outcome arrives later. The operations cover key, random, password, token and third-party
 * login, registration, password reset, guest email binding, verification codes and the user
 * agreement. Each task builds a parameter map, turns it into a request with RequestBuilder.build,
 * calls one ApiClient endpoint and branches on the response's boolean "result". On a successful
 * login-style call, LoginDataParser.parseLoginData consumes the "data" string and the service's
 * login type is set before a message is posted. UserSession is the shared state: password login
 * and unbound third-party login clear it, while guest email binding and third-party binding read
 * its uid and auth token.
 */
package com.torrora.android.sdk.service.account;

import android.os.Binder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.torrora.android.sdk.GameSdk;
import com.torrora.android.sdk.R;
import com.torrora.android.sdk.account.AccountInfo;
import com.torrora.android.sdk.analytics.LoginTracker;
import com.torrora.android.sdk.assets.PasswordEncoder;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.event.MessageBus;
import com.torrora.android.sdk.event.SdkMessage;
import com.torrora.android.sdk.http.ApiClient;
import com.torrora.android.sdk.http.RequestBuilder;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.session.LoginDataParser;
import com.torrora.android.sdk.session.UserSession;
import com.torrora.android.sdk.utils.log.QGLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs each account request on service.runTask and reports the outcome asynchronously. Login-style
 * calls report by posting an SdkMessage on MessageBus; the rest report through
 * service.notifyResult, sendResult, notifyData or sendErrorBroadcast. Only getSessionManager
 * returns a value directly.
 */
public class AccountBinder extends Binder {
    /**
     * The service is used for every request build, string resource, background task and result
     * callback, so every method dereferences it.
     */
    public QuickGameSdkService service;

    /**
     * No null check is made here, so a null service fails only later, inside the first method that
     * uses it.
     */
    public AccountBinder(QuickGameSdkService service) {
        this.service = service;
    }

    /**
     * Sends randKey to the server as "cdkey" and posts the LOGIN_RAND action, the same action
     * loginRandom posts, so listeners cannot tell the two apart by action alone.
     */
    public void loginByKey(final String randKey) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("cdkey", randKey);

                    JSONObject resp = ApiClient.loginByKey(RequestBuilder.build(service, map));
                    Log.d("QGAccountBinder", "loginBykey=" + resp.toString());
                    // A missing or non-boolean "result" throws JSONException, which reaches the
                    // catch below and posts the exception message as payload.
                    boolean isSuccess = resp.getBoolean("result");
                    SdkMessage loginMsg = new SdkMessage("com.torrora.android.sdk.LOGIN_RAND");
                    if (isSuccess) {
                        // 登录成功，处理回调信息
                        String loginJson = resp.getString("data");
                        // When parsing fails, reportError broadcasts the connect-service message
                        // and the loginMsg is still posted below without success, so two failure
                        // notifications go out for this case.
                        if (LoginDataParser.parseLoginData(loginJson)) {
                            // Login type 14 is the value loginRandom also sets on success.
                            service.setLoginType(14);
                            loginMsg.success = true;
                        } else {
                            reportError("com.torrora.android.sdk.LOGIN_RAND", null);
                        }
                    } else {
                        // 登录失败，上报失败回调
                        loginMsg.payload = resp.toString();
                    }
                    // Reached on every path that does not throw, so exactly one LOGIN_RAND message
                    // is posted per non-throwing run.
                    MessageBus.getDefault().post(loginMsg);
                } catch (Exception e) {
                    // A fresh message is built because loginMsg is scoped to the try block; the
                    // payload is the exception's message, which may be null.
                    SdkMessage loginMsg = new SdkMessage("com.torrora.android.sdk.LOGIN_RAND");
                    loginMsg.payload = e.getMessage();
                    MessageBus.getDefault().post(loginMsg);
                }
            }
        };
        service.runTask(task);
    }

    /**
     * The key is not sent to the server; it is only copied into the returned data object as
     * "cdkey", so the caller gets it back alongside the server's answer.
     */
    public void checkRegVisitor(final String key) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // No parameters are added, so only what RequestBuilder.build adds from the
                    // service is sent.
                    JSONObject resp = ApiClient.checkRegVisitor(RequestBuilder.build(service, null));
                    Log.d("QGAccountBinder", "checkVistor===" + resp.toString());
                    if (resp.getBoolean("result")) {
                        JSONObject data = resp.getJSONObject("data");
                        // put replaces any "cdkey" value the server may have returned in data.
                        data.put("cdkey",key);
                        Log.d("QGAccountBinder", "final data===" + data.toString());
                        service.sendResult("com.torrora.android.sdk.CHECK_REG_VISITOR", true, data.toString());
                    } else {
                        reportError("com.torrora.android.sdk.CHECK_REG_VISITOR", resp);
                    }
                } catch (Exception e) {
                    // Any exception, including a response without a "data" object, is reported
                    // with the generic connect-service message.
                    reportError("com.torrora.android.sdk.CHECK_REG_VISITOR", null);
                }
            }
        };
        service.runTask(task);
    }

    /**
     * Takes no user input; the only optional parameter is the pre-register flag.
     */
    public void loginRandom() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> map = new HashMap<>();
                    // The "prereg" key is sent as "1" only when isPreRegister is true; otherwise
                    // it is absent from the map.
                    if (PasswordEncoder.isPreRegister(service)) {
                        map.put("prereg", "1");
                    }

                    JSONObject resp = ApiClient.loginRandom(RequestBuilder.build(service, map));
                    boolean isSuccess = resp.getBoolean("result");
                    SdkMessage loginMsg = new SdkMessage("com.torrora.android.sdk.LOGIN_RAND");
                    if (isSuccess) {
                        // 登录成功，处理回调信息
                        String loginJson = resp.getString("data");
                        if (LoginDataParser.parseLoginData(loginJson)) {
                            // Success is tracked only after the login data parses, so a "result"
                            // of true with unparsable data is tracked as a failure.
                            LoginTracker.logLoginRandomSuccess();
                            service.setLoginType(14);
                            loginMsg.success = true;
                        } else {
                            // Unlike loginByKey, a parse failure here calls no reportError; only
                            // the LOGIN_RAND message without success is posted.
                            LoginTracker.logLoginRandomFailure();
                        }
                    } else {
                        // 登录失败，上报失败回调
                        LoginTracker.logLoginRandomFailure();
                        // The payload is the whole response JSON as text, so listeners receive the
                        // server's error object inside it.
                        loginMsg.payload = resp.toString();
                    }
                    MessageBus.getDefault().post(loginMsg);
                } catch (Exception e) {
                    LoginTracker.logLoginRandomFailure();
                    SdkMessage loginMsg = new SdkMessage("com.torrora.android.sdk.LOGIN_RAND");
                    loginMsg.payload = e.getMessage();
                    MessageBus.getDefault().post(loginMsg);
                }
            }
        };
        service.runTask(task);
    }

    /**
     * Password login posts the LOGIN action and sets login type 13 on success.
     */
    public void loginWithPassword(final String username, final String password) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Runs outside the try and before any network call, so the session is already
                // cleared even when the request later fails.
                UserSession.getInstance().clear();
                try {

                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("username", username);
                    // Only the encoded password goes into the map; the username is sent as given.
                    map.put("password", PasswordEncoder.encode(password));

                    if (PasswordEncoder.isPreRegister(service)) {
                        // 添加预注册标记
                        map.put("prereg", "1");
                    }

                    JSONObject resp = ApiClient.login(RequestBuilder.build(service, map));

                    boolean isSuccess = resp.getBoolean("result");
                    SdkMessage loginMsg = new SdkMessage("com.torrora.android.sdk.LOGIN");
                    if (isSuccess) {
                        // 登录成功，上报登录成功
                        String loadJson = resp.getString("data");
                        if (LoginDataParser.parseLoginData(loadJson)) {
                            LoginTracker.logLoginSuccess();
                            // Login type 13 is also set by registerAccount and thirdPartyLogin.
                            service.setLoginType(13);
                            loginMsg.success = true;
                        } else {
                            LoginTracker.logLoginFailure();
                        }
                    } else {
                        // 登录失败，上报登录失败信息
                        LoginTracker.logLoginFailure();
                        loginMsg.payload = resp.toString();
                    }
                    // One LOGIN message is posted per run: success true after a good parse,
                    // otherwise with the response text or no payload.
                    MessageBus.getDefault().post(loginMsg);
                } catch (Exception e) {
                    LoginTracker.logLoginFailure();
                    SdkMessage loginMsg = new SdkMessage("com.torrora.android.sdk.LOGIN");
                    loginMsg.payload = e.getMessage();
                    MessageBus.getDefault().post(loginMsg);
                }
            }
        };
        service.runTask(task);
    }

    /**
     * The only synchronous method: it returns the service's AccountInfo on the calling thread
     * without queuing a task.
     */
    public AccountInfo getSessionManager() {
        return this.service.getAccountInfo();
    }

    /**
     * The start event is tracked on the caller's thread before queuing. When authToken is null the
     * task does nothing, so no message is posted and no success or failure is tracked.
     */
    public void autoLogin(final String authToken) {
        LoginTracker.logAutoLoginStart();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (authToken != null) {
                    // The Message serves as an output holder: verifyAuthToken returns the verdict,
                    // and its obj field is read afterwards for the failure response.
                    Message msg = new Message();
                    if (service.verifyAuthToken(authToken, msg)) {
                        LoginTracker.logAutoLoginSuccess();
                        // Login type 11 is used by both token-based logins.
                        service.setLoginType(11);
                        SdkMessage loginMsg = new SdkMessage("com.torrora.android.sdk.AUTO_LOGIN", true);
                        MessageBus.getDefault().post(loginMsg);
                    } else {

                        SdkMessage loginMsg = new SdkMessage("com.torrora.android.sdk.AUTO_LOGIN", false);

                        try {
                            // With no obj, the failure is tracked and the AUTO_LOGIN message is
                            // posted with no payload.
                            if (msg.obj != null) {
                                // If obj is not a JSONObject the cast throws ClassCastException,
                                // which the catch turns into an exception-message payload.
                                JSONObject resp = (JSONObject) msg.obj;
                                LoginTracker.logAutoLoginFailure();
                                loginMsg.payload = resp.toString();
                            } else {
                                LoginTracker.logAutoLoginFailure();
                            }
                        } catch (Exception e) {
                            LoginTracker.logAutoLoginFailure();
                            loginMsg.payload = e.getMessage();
                            QGLog.LogException(e);
                        }
                        // Posted once on every failure path, whichever branch ran.
                        MessageBus.getDefault().post(loginMsg);
                    }
                }
            }
        };
        service.runTask(task);
    }

    /**
     * Resets a password by email and code; the response's data is parsed as login data, so a
     * successful reset also logs the user in with login type 12.
     */
    public void resetPassword(final String email, final String randcode, final String newpwd) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("email", email);
                    map.put("code", randcode);
                    // Only the new password is encoded; email and code are sent unchanged.
                    map.put("newPassword", PasswordEncoder.encode(newpwd));

                    JSONObject resp = ApiClient.resetPassword(RequestBuilder.build(service, map));
                    if (resp.getBoolean("result")) {
                        // 重置密码成功，处理回调信息
                        String loginJson = resp.getString("data");
                        if (LoginDataParser.parseLoginData(loginJson)) {
                            // Login type 12 is shared with bindGuestEmailSilently's success path.
                            service.setLoginType(12);
                            service.notifyResult("com.torrora.android.sdk.RESET_PASSWORD", true);
                            return;
                        } else {
                            // 返回数据为空，，上报失败回调信息
                            reportError("com.torrora.android.sdk.RESET_PASSWORD", null);
                            return;
                        }
                    } else {
                        // 重置密码失败，，上报失败回调信息
                        reportError("com.torrora.android.sdk.RESET_PASSWORD", resp);
                    }

                } catch (Exception e) {
                    reportError("com.torrora.android.sdk.RESET_PASSWORD", null);
                }
            }
        };

        service.runTask(task);
    }

    /**
     * Reads data.agreement from the response; a missing data object or agreement key throws and is
     * reported generically. The text is only handed to notifyData and is not stored here.
     */
    public void fetchUserAgreement() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject resp = ApiClient.fetchUserAgreement(RequestBuilder.build(service, null));
                    if (resp.getBoolean("result")) {
                        JSONObject data = resp.getJSONObject("data");
                        String agreement = data.getString("agreement");
                        service.notifyData("com.torrora.android.sdk.USER_AGREEMENT", agreement);
                    } else {
                        reportError("com.torrora.android.sdk.USER_AGREEMENT", resp);
                    }
                } catch (Exception e) {
                    reportError("com.torrora.android.sdk.USER_AGREEMENT", null);
                }
            }
        };
        service.runTask(task);
    }

    /**
     * Replies through sendResult with the raw data object on success or the raw error object on
     * failure, each as JSON text.
     */
    public void sendVerifyCode(final String email, final String sendType) {

        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("email", email);
                    map.put("sendType", sendType);

                    JSONObject resp = ApiClient.sendVerifyCode(RequestBuilder.build(service, map));
                    Boolean isSuccess = resp.getBoolean("result");
                    if (isSuccess) {
                        service.sendResult("com.torrora.android.sdk.EMAIL_VERIFY", isSuccess, resp.getJSONObject("data").toString());
                    } else {
                        // A failure response without an "error" object throws here, so the catch
                        // sends the fallback payload instead.
                        service.sendResult("com.torrora.android.sdk.EMAIL_VERIFY", isSuccess, resp.getJSONObject("error").toString());
                    }
                } catch (Exception e) {
                    // 异常
                    JSONObject ob = new JSONObject();
                    try {
                        // The fallback payload {"id":0,"message":""} has the same keys a server
                        // error object is sent with.
                        ob.put("id", 0);
                        ob.put("message", "");
                        service.sendResult("com.torrora.android.sdk.EMAIL_VERIFY", false, ob.toString());
                    } catch (Exception e1) {
                        // If building or sending the fallback throws, the exception is only
                        // printed and the caller receives no result.
                        e1.printStackTrace();
                    }
                }
            }
        };
        service.runTask(task);
    }

    /**
     * Calls the same endpoint as sendVerifyCode but always replies through notifyData with a flat
     * JSON object built here, holding result, sms_type and email plus either valid_time or an
     * error text.
     */
    public void sendVerifyCodeJson(final String email, final String sendType) {

        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("email", email);
                    map.put("sendType", sendType);

                    JSONObject resp = ApiClient.sendVerifyCode(RequestBuilder.build(service, map));
                    Boolean isSuccess = resp.getBoolean("result");
                    JSONObject jsonOb = new JSONObject();
                    if (isSuccess) {
                        // getString returns the data value as text, so an object becomes its JSON
                        // text; an empty string takes the else branch, and a missing key throws to
                        // the outer catch.
                        if (!TextUtils.isEmpty(resp.getString("data"))) {
                            // A numeric expires_in comes back as text, so a server value of 300 is
                            // sent as valid_time "300".
                            String validTime = resp.getJSONObject("data").getString("expires_in");
                            if (!TextUtils.isEmpty(validTime)) {
                                jsonOb.put("result", true);
                                // sendType must be a decimal integer string: "2" becomes sms_type
                                // 2. A non-numeric value throws here and again at the same
                                // conversion in the catch block, so only a stack trace results.
                                jsonOb.put("sms_type", Integer.valueOf(sendType));
                                jsonOb.put("valid_time", validTime);
                                jsonOb.put("email", email);
                                service.notifyData("com.torrora.android.sdk.EMAIL_VERIFY", jsonOb.toString());
                            } else {
                                jsonOb.put("result", false);
                                jsonOb.put("error", "server error, no return a valid time");
                                jsonOb.put("sms_type", Integer.valueOf(sendType));
                                jsonOb.put("email", email);
                                service.notifyData("com.torrora.android.sdk.EMAIL_VERIFY", jsonOb.toString());
                            }
                        } else {
                            jsonOb.put("result", false);
                            jsonOb.put("error", service.getString(R.string.qg_err_connect_service));
                            jsonOb.put("sms_type", Integer.valueOf(sendType));
                            jsonOb.put("email", email);
                            service.notifyData("com.torrora.android.sdk.EMAIL_VERIFY", jsonOb.toString());
                        }
                    } else {
                        jsonOb.put("result", false);
                        try {
                            // This path stores the server's text under "message", while every
                            // other failure path uses "error", so consumers must check both keys.
                            jsonOb.put("message", resp.getJSONObject("error").getString("message"));
                        } catch (Exception e1) {
                            // Used when the error object or its message is missing or malformed.
                            jsonOb.put("error", service.getString(R.string.qg_err_connect_service));
                        }

                        jsonOb.put("sms_type", Integer.valueOf(sendType));
                        jsonOb.put("email", email);
                        service.notifyData("com.torrora.android.sdk.EMAIL_VERIFY", jsonOb.toString());
                    }
                } catch (Exception e) {
                    // 异常
                    try {

                        JSONObject jsonOb = new JSONObject();
                        jsonOb.put("result", false);
                        jsonOb.put("error", service.getString(R.string.qg_err_connect_service));
                        jsonOb.put("sms_type", Integer.valueOf(sendType));
                        jsonOb.put("email", email);
                        service.notifyData("com.torrora.android.sdk.EMAIL_VERIFY", jsonOb.toString());
                    } catch (Exception ex) {
                        // 异常
                        ex.printStackTrace();
                    }
                }
            }
        };
        service.runTask(task);
    }

    /**
     * Tracks the start on the caller's thread, posts ACCOUNT_REGIST, and on success parses the
     * response as login data, so registration also logs the user in with login type 13.
     */
    public void registerAccount(final String username, final String password, final String vcode) {
        LoginTracker.logRegisterStart();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {

                    HashMap<String, Object> map = new HashMap<String, Object>();

                    // A null vcode leaves the key out entirely, while an empty string is still
                    // sent.
                    if (vcode != null) {
                        map.put("vcode", vcode);
                    }

                    map.put("username", username);
                    map.put("password", PasswordEncoder.encode(password));

                    if (PasswordEncoder.isPreRegister(service)) {
                        // 添加预注册标记
                        map.put("prereg", "1");
                    }

                    JSONObject resp = ApiClient.register(RequestBuilder.build(service, map));
                    boolean isSuccess = resp.getBoolean("result");
                    SdkMessage loginMsg = new SdkMessage("com.torrora.android.sdk.ACCOUNT_REGIST");
                    if (isSuccess) {
                        // 登录成功，上报登录成功信息
                        String loginJson = resp.getString("data");
                        if (LoginDataParser.parseLoginData(loginJson)) {
                            LoginTracker.logRegisterSuccess();
                            service.setLoginType(13);
                            loginMsg.success = true;
                        } else {
                            // As in loginRandom, a parse failure is tracked and the message is
                            // posted without success or payload.
                            LoginTracker.logRegisterFailure();
                        }

                    } else {
                        // 登录失败，上报登录失败信息
                        LoginTracker.logRegisterFailure();
                        loginMsg.payload = resp.toString();
                    }
                    MessageBus.getDefault().post(loginMsg);
                } catch (Exception e) {
                    LoginTracker.logRegisterFailure();
                    SdkMessage loginMsg = new SdkMessage("com.torrora.android.sdk.ACCOUNT_REGIST");
                    loginMsg.payload = e.getMessage();
                    MessageBus.getDefault().post(loginMsg);
                }
            }
        };
        service.runTask(task);
    }

    /**
     * Requires a session with a non-empty auth token and user data with a non-empty uid. Without
     * one it calls sendResult synchronously on the caller's thread with the id 0 fallback and
     * makes no request.
     */
    public void bindGuestEmail(final String email, final String code, final String password) {
        if (TextUtils.isEmpty(UserSession.getInstance().getAuthToken()) || UserSession.getInstance().getUserData() == null || TextUtils.isEmpty(UserSession.getInstance().getUserData().getUid())) {
            JSONObject ob = new JSONObject();
            try {
                ob.put("id", 0);
                ob.put("message", "");
                service.sendResult("com.torrora.android.sdk.GUEST_REGIST_EMAIL", false, ob.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // User data is read again when the task runs rather than taken from the check
                // above.
                QGUserData userData = UserSession.getInstance().getUserData();
                try {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("uid", userData.getUid());
                    map.put("email", email);
                    map.put("code", code);
                    map.put("password", PasswordEncoder.encode(password));

                    JSONObject resp = ApiClient.bindGuestEmail(RequestBuilder.build(service, map));
                    Boolean isSuccess = resp.getBoolean("result");
                    if (isSuccess) {
                        // Unlike bindGuestEmailSilently, success here forwards the data object as
                        // text without parsing login data or changing the login type.
                        service.sendResult("com.torrora.android.sdk.GUEST_REGIST_EMAIL", isSuccess, resp.getJSONObject("data").toString());
                    } else {
                        service.sendResult("com.torrora.android.sdk.GUEST_REGIST_EMAIL", isSuccess, resp.getJSONObject("error").toString());
                    }
                } catch (Exception e) {
                    // 异常
                    JSONObject ob = new JSONObject();
                    try {
                        ob.put("id", 0);
                        ob.put("message", "");
                        service.sendResult("com.torrora.android.sdk.GUEST_REGIST_EMAIL", false, ob.toString());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    // The trace is printed after the fallback result has been sent, whether or not
                    // sending succeeded.
                    e.printStackTrace();
                }
            }
        };
        service.runTask(task);
    }

    public void bindGuestEmailSilently(final String email, final String code, final String password) {
        // Same session precondition as bindGuestEmail, but a missing session is reported through
        // sendErrorBroadcast instead of a result payload.
        if (TextUtils.isEmpty(UserSession.getInstance().getAuthToken()) || UserSession.getInstance().getUserData() == null || TextUtils.isEmpty(UserSession.getInstance().getUserData().getUid())) {
            reportError("com.torrora.android.sdk.GUEST_REGIST_EMAIL", null);
            return;
        }
        // Same request as bindGuestEmail, but all results go through notifyResult or reportError
        // instead of sendResult payloads.
        Runnable task = new Runnable() {

            @Override
            public void run() {
                QGUserData userData = UserSession.getInstance().getUserData();
                try {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("uid", userData.getUid());
                    map.put("email", email);
                    map.put("code", code);
                    map.put("password", PasswordEncoder.encode(password));

                    JSONObject resp = ApiClient.bindGuestEmail(RequestBuilder.build(service, map));
                    if (resp.getBoolean("result")) {
                        // 绑定成功，处理回调信息
                        String loginJson = resp.getString("data");
                        // The bind response's data is treated as login data, so a successful bind
                        // replaces the session and sets login type 12, as resetPassword does.
                        if (LoginDataParser.parseLoginData(loginJson)) {
                            service.setLoginType(12);
                            service.notifyResult("com.torrora.android.sdk.GUEST_REGIST_EMAIL", true);
                            return;
                        } else {
                            // 返回数据为空，，上报失败回调信息
                            reportError("com.torrora.android.sdk.GUEST_REGIST_EMAIL", null);
                            return;
                        }
                    } else {
                        // 失败，，上报失败回调信息
                        reportError("com.torrora.android.sdk.GUEST_REGIST_EMAIL", resp);
                    }

                } catch (Exception e) {
                    reportError("com.torrora.android.sdk.GUEST_REGIST_EMAIL", null);
                }
            }
        };
        service.runTask(task);
    }

    /**
     * Reduces any failure to one message for service.sendErrorBroadcast. The server's error.message is
     * used when present and non-empty. Otherwise the connect-service string is used, which covers
     * a null resp, a missing "error" key, a malformed error object and an empty message. For
     * example, {"result":false} and {"error":{"message":""}} both fall back to that string.
     */
    public final void reportError(String action, JSONObject resp) {
        String errMsg = null;
        if (resp != null && resp.has("error")) {
            try {
                // getJSONObject throws when "error" is not an object and getString throws when
                // "message" is absent; both reach the catch.
                errMsg = resp.getJSONObject("error").getString("message");
            } catch (JSONException ignore) {
                errMsg = service.getString(R.string.qg_err_connect_service);
            }
        }
        // Also covers a null resp and a response without "error", where errMsg is still null at
        // this point.
        if (TextUtils.isEmpty(errMsg)) {
            errMsg = service.getString(R.string.qg_err_connect_service);
        }
        service.sendErrorBroadcast(action, errMsg, null);
    }

    /**
     * isBind selects the endpoint: binding sends the current uid and auth token, while login
     * clears the session first. Both paths post the LOGIN action, the same one password login
     * posts, and set login type 13 on success.
     */
    public void thirdPartyLogin(final String openType, final String userOpenId, final String otherAccountName, final String access_token, final String appToken, final boolean isBind) {
        LoginTracker.logThirdLoginStart(openType);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {

                    HashMap<String, Object> map = new HashMap<String, Object>();

                    map.put("openType", openType);
                    map.put("userOpenId", userOpenId);
                    map.put("otherAccountName", otherAccountName);
                    map.put("access_token", access_token);
                    map.put("appToken", appToken);

                    if (PasswordEncoder.isPreRegister(service)) {
                        // 添加预注册标记
                        map.put("prereg", "1");
                    }

                    // The bind path needs session user data; if getUserData() returns null, the
                    // NullPointerException lands in the catch and a failure message is posted.
                    if (isBind == true) {
                        Log.d("logindebug", "uid:" + UserSession.getInstance().getUserData().getUid());
                        map.put("uid", UserSession.getInstance().getUserData().getUid());
                        map.put("authToken", UserSession.getInstance().getAuthToken());
                    } else {
                        // Clearing happens inside the try after the map is filled, but before the
                        // request is built and sent.
                        UserSession.getInstance().clear();
                    }

                    Log.d("logindebug", "openType:" + openType);
                    Log.d("logindebug", "userOpenId:" + userOpenId);

                    // Built after the bind-only keys are added, so uid and authToken are part of
                    // the bind request.
                    String params = RequestBuilder.build(service, map);

                    JSONObject resp;

                    //绑定
                    if (isBind) {
                        resp = ApiClient.thirdPartyBind(params);
                    } else    //登录
                    {
                        resp = ApiClient.thirdPartyLogin(params);
                    }
                    boolean isSuccess = resp.getBoolean("result");
                    Log.d("onThirdLoginSuccess", "isSuccess:" + isSuccess);
                    Log.d("onThirdLoginSuccess", resp.toString());

                    SdkMessage loginMsg = new SdkMessage("com.torrora.android.sdk.LOGIN");
                    if (isSuccess) {
                        // 登录成功，上报登录成功
                        String loadJson = resp.getString("data");
                        // Success is tracked with openType only after the login data parses; a
                        // parse failure is tracked as a failure with no payload.
                        if (LoginDataParser.parseLoginData(loadJson)) {
                            Log.d("onThirdLoginSuccess", "ThirdLogin success....");
                            LoginTracker.logThirdLoginSuccess(openType);

                            service.setLoginType(13);
                            loginMsg.success = true;
                        } else {
                            Log.d("onThirdLoginSuccess", "newAuthToken == null");
                            LoginTracker.logThirdLoginFailure(openType);
                        }
                    } else {
                        // 登录失败，上报登录失败信息
                        LoginTracker.logThirdLoginFailure(openType);

                        loginMsg.payload = resp.toString();
                    }
                    MessageBus.getDefault().post(loginMsg);
                } catch (Exception e) {
                    Log.d("test", e.toString());
                    LoginTracker.logThirdLoginFailure(openType);

                    SdkMessage loginMsg = new SdkMessage("com.torrora.android.sdk.LOGIN");
                    loginMsg.payload = e.getMessage();
                    MessageBus.getDefault().post(loginMsg);
                }
            }
        };
        service.runTask(task);
    }

    /**
     * Makes no request: delivers the GameSdk.userAgreement static field if it is set, otherwise
     * reports the connect-service error under the same action fetchUserAgreement uses.
     */
    public void sendUserAgreement() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    if (GameSdk.userAgreement != null) {
                        service.notifyData("com.torrora.android.sdk.USER_AGREEMENT", GameSdk.userAgreement);
                    } else {
                        reportError("com.torrora.android.sdk.USER_AGREEMENT", null);
                    }
                } catch (Exception e) {
                    reportError("com.torrora.android.sdk.USER_AGREEMENT", null);
                }
            }
        };
        service.runTask(task);
    }

    /**
     * Follows autoLogin but has no LoginTracker calls, posts AUTO_LOGIN_WITHOUT_VIEW, and also
     * does nothing when authToken is null.
     */
    public void autoLoginWithoutView(final String authToken) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (authToken != null) {
                    Message msg = new Message();
                    if (service.verifyAuthToken(authToken, msg)) {
                        service.setLoginType(11);
                        SdkMessage loginMsg = new SdkMessage("com.torrora.android.sdk.AUTO_LOGIN_WITHOUT_VIEW", true);
                        MessageBus.getDefault().post(loginMsg);
                    } else {
                        // Uses the one-argument constructor, whereas autoLogin passes false
                        // explicitly.
                        SdkMessage loginMsg = new SdkMessage("com.torrora.android.sdk.AUTO_LOGIN_WITHOUT_VIEW");
                        try {
                            if (msg.obj != null) {
                                JSONObject resp = (JSONObject) msg.obj;
                                loginMsg.payload = resp.toString();
                            }
                        } catch (Exception e) {
                            // On a failed cast the exception is only logged, so the payload stays
                            // unset, unlike autoLogin, which puts the exception message in the
                            // payload.
                            QGLog.LogException(e);
                        }
                        MessageBus.getDefault().post(loginMsg);
                    }
                }
            }
        };
        service.runTask(task);
    }
}
