package com.torrora.android.sdk.model;

/**
 * The outcome of a login: LOGIN_SUCCESS, LOGIN_CANCEL (the player closed the screen) or
 * LOGIN_FAIL (the backend refused).
 */
public class QGUserHolder {
    public static final int LOGIN_SUCCESS = 1;
    public static final int LOGIN_CANCEL = 2;
    public static final int LOGIN_FAIL = 3;

    public final int stateCode;

    public QGUserHolder(int stateCode) {
        this.stateCode = stateCode;
    }

    public int getStateCode() {
        return stateCode;
    }
}
