/*
 * Builds an input filter that drops spaces, control characters and anything above code 126 from
 * each edit.
 */
package com.torrora.android.sdk.resetpassword.view;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps blanks and characters outside printable ASCII out of the email and password fields.
 */
public class InputCharFilter {
    public static InputFilter create() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char ch = source.charAt(i);
                    // Keeps codes 33 through 126, so pasting a b with a space inserts ab.
                    if (ch > ' ' && ch < 127) {
                        kept.append(ch);
                    }
                }
                // Null accepts the edit unchanged when nothing was dropped.
                return kept.length() == end - start ? null : kept;
            }
        };
    }
}
