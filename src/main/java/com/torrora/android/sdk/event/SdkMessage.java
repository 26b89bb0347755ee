package com.torrora.android.sdk.event;

/**
 * A result the SDK posts on its message bus: the action it answers, whether it succeeded and,
 * on failure, the backend's answer or the error text.
 */
public class SdkMessage {
    public String action;
    public boolean success;
    public String payload;

    public SdkMessage(String action) {
        this.action = action;
    }

    public SdkMessage(String action, boolean success) {
        this.action = action;
        this.success = success;
    }
}
