package com.torrora.android.sdk.assets;

import android.content.Context;

import com.torrora.android.sdk.R;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Passwords go to the backend only as their MD5 digest in lower-case hex.
 */
public class PasswordEncoder {
    public static String encode(String password) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * Whether accounts are made in the pre-registration period: a setting, off by default.
     */
    public static boolean isPreRegister(Context context) {
        return context.getResources().getBoolean(R.bool.qg_pre_register);
    }
}
