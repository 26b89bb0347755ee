/*
 * Wraps one private SharedPreferences file chosen by name. Reads go straight to the file. Writes
 * need startEdit first, which opens the editor that putString fills and commit saves.
 */
package com.torrora.android.sdk.assets;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file; writes go through startEdit, putString and commit.
 */
public class PrefsStore {
    public final SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public PrefsStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void startEdit() {
        // Each call opens a fresh editor, so uncommitted values put on the earlier editor are
        // lost.
        editor = prefs.edit();
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
    }

    public boolean commit() {
        // Writes synchronously on the calling thread and returns whether the values reached
        // storage.
        return editor.commit();
    }
}
