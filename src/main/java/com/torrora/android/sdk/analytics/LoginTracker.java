/*
 * Maps each login, auto-login, registration and third-party login outcome to a fixed event name
 * and sends it to the analytics library on the firebase channel.
 */
package com.torrora.android.sdk.analytics;

import analytics.Analytics;

/**
 * The login events the account calls log, handed to analytics.
 */
public class LoginTracker {
    /**
     * Only third-party events carry a parameter, written as openType=<type>; all others pass null.
     * For example, logThirdLoginStart("google") sends third_login_start with "openType=google".
     */
    public static void log(String event, String openType) {
        Analytics.logEvent("firebase", event, openType == null ? null : "openType=" + openType);
    }

    public static void logLoginRandomSuccess() { log("login_random_success", null); }
    public static void logLoginRandomFailure() { log("login_random_failure", null); }
    public static void logLoginSuccess() { log("login_success", null); }
    public static void logLoginFailure() { log("login_failure", null); }
    public static void logAutoLoginStart() { log("auto_login_start", null); }
    public static void logAutoLoginSuccess() { log("auto_login_success", null); }
    public static void logAutoLoginFailure() { log("auto_login_failure", null); }
    public static void logRegisterStart() { log("register_start", null); }
    public static void logRegisterSuccess() { log("register_success", null); }
    public static void logRegisterFailure() { log("register_failure", null); }
    public static void logThirdLoginStart(String openType) { log("third_login_start", openType); }
    public static void logThirdLoginSuccess(String openType) { log("third_login_success", openType); }
    public static void logThirdLoginFailure(String openType) { log("third_login_failure", openType); }
}
