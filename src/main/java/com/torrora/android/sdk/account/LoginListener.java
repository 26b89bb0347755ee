package com.torrora.android.sdk.account;

/**
 * The callback type UserSession keeps for a login.
 */
public interface LoginListener {
}
