package com.torrora.android.sdk.login.ui;

import java.util.regex.Pattern;

/**
 * The rules the reset form checks: an email address, a 6-digit code, and a password of 6 to 20
 * letters or digits.
 */
public class InputValidator {
    public static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    public static final Pattern CODE = Pattern.compile("\\d{6}");
    public static final Pattern PASSWORD = Pattern.compile("[A-Za-z0-9]{6,20}");

    public static boolean isValidEmail(String email) {
        return EMAIL.matcher(email).matches();
    }

    public static boolean isValidCode(String code) {
        return CODE.matcher(code).matches();
    }

    public static boolean isValidPassword(String password) {
        return PASSWORD.matcher(password).matches();
    }
}
