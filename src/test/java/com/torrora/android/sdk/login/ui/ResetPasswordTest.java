/*
 * Tests the reset-password screen of LoginActivity and the input rules behind its form. The flow
 * test first registers an account through the SDK's account binder, waits until a login token is
 * stored, then opens LoginActivity on its reset screen. Each submit clears the toast record, taps
 * submit and waits for the expected toast. The email step runs in ResetPasswordFragment; a valid
 * email moves on to ResetPasswordFragment2, where the code the backend recorded for that email
 * completes the reset. The second test calls InputValidator and InputCharFilter directly.
 */
package com.torrora.android.sdk.login.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.InputFilter;
import android.text.SpannedString;
import android.text.TextUtils;
import android.widget.EditText;

import com.dranoro.plugins.SdkHost;
import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.R;
import com.torrora.android.sdk.account.AccountStore;
import com.torrora.android.sdk.resetpassword.view.InputCharFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {
    private static final String EMAIL = "kim@mail.io";
    /**
     * The activity under test; type and submit act on the views of its current fragment, so they
     * work only after the activity has been built.
     */
    private LoginActivity reset;

    @Before
    public void setUp() {
        SdkHost.start();
        SdkHost.launchGame();
    }

    @After
    public void tearDown() {
        SdkHost.stop();
    }

    /**
     * Text set this way still passes through the field's input filters, so the field can end up
     * holding less than what was typed.
     */
    private void type(int id, String text) {
        ((EditText) reset.findViewById(id)).setText(text);
    }

    /**
     * Resetting first matters when two submits in a row expect the same toast: otherwise the old
     * toast would end the wait at once.
     */
    private void submit(String toast) {
        ShadowToast.reset();
        reset.findViewById(R.id.tv_submit).performClick();
        SdkHost.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Reset by email: input checks, unknown email, wrong code refused, right code resets and closes. */
    @Test
    public void resetWithWrongThenRightCode() {
        // Registers EMAIL with a null code so there is an account to reset; the wait on the stored
        // token shows the registration finished.
        QuickGameManager.getInstance().accountBinder.registerAccount(EMAIL, "old123", null);
        SdkHost.waitFor(() -> !TextUtils.isEmpty(AccountStore.getInstance().getAccountInfo().getLoginToken()));
        reset = Robolectric.buildActivity(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                LoginActivity.class).putExtra(LoginActivity.EXTRA_SCREEN, LoginActivity.SCREEN_RESET_PASSWORD)).setup().get();
        submit(reset.getString(R.string.hw_error_email_empty));
        type(R.id.et_email, "kim@Mail.io");
        // An email with uppercase letters is refused before any request, so the backend records no
        // code for it.
        submit(reset.getString(R.string.hw_error_email_uppercase));
        assertNull(BackendServer.current.lastCode("kim@Mail.io"));
        type(R.id.et_email, "nobody@mail.io");
        // A well-formed email with no account is refused by the backend, and the screen stays on
        // the email step.
        submit("此電子郵件未綁定帳號");
        assertTrue(reset.current instanceof ResetPasswordFragment);
        type(R.id.et_email, "kim @mail.io");
        // The space is dropped by the field's filter, so typing "kim @mail.io" leaves exactly
        // EMAIL.
        assertEquals(EMAIL, ((EditText) reset.findViewById(R.id.et_email)).getText().toString());
        reset.findViewById(R.id.tv_submit).performClick();
        // Waits for the second step and for its inputView, so its fields exist before they are
        // typed into.
        SdkHost.waitFor(() -> reset.current instanceof ResetPasswordFragment2
                && ((ResetPasswordFragment2) reset.current).inputView != null);
        String code = BackendServer.current.lastCode(EMAIL);
        type(R.id.et_password, "new123");
        submit(reset.getString(R.string.hw_error_code_empty));
        // Picks a code that always differs from the real one: 111111 when the real code is 000000,
        // otherwise 000000.
        type(R.id.et_code, code.equals("000000") ? "111111" : "000000");
        submit("驗證碼錯誤");
        assertFalse(reset.isFinishing());
        type(R.id.et_code, code);
        submit("密碼已重設");
        // Only the right code resets the password, shows the toast and closes the screen.
        assertTrue(reset.isFinishing());
    }

    /** The form's rules: email, 6-digit code, 6-20 letter-or-digit password; blanks and non-ASCII are filtered out. */
    @Test
    public void inputRules() {
        // Plus signs, dots and hyphens are accepted, but a domain with no dot or a local part with
        // a space is refused.
        assertTrue(InputValidator.isValidEmail("a.b+c@x-y.co.uk"));
        assertFalse(InputValidator.isValidEmail("a@b"));
        assertFalse(InputValidator.isValidEmail("a b@x.io"));
        // A code must be exactly six digits: five, seven, or any letter fails.
        assertTrue(InputValidator.isValidCode("012345"));
        assertFalse(InputValidator.isValidCode("12345"));
        assertFalse(InputValidator.isValidCode("1234567"));
        assertFalse(InputValidator.isValidCode("12345a"));
        // Passwords take 6 to 20 letters or digits: 20 passes, 21 fails, 5 fails, and a symbol
        // fails.
        assertTrue(InputValidator.isValidPassword("abc123"));
        assertTrue(InputValidator.isValidPassword("A2345678901234567890"));
        assertFalse(InputValidator.isValidPassword("abc12"));
        assertFalse(InputValidator.isValidPassword("A23456789012345678901"));
        assertFalse(InputValidator.isValidPassword("abc12!"));
        InputFilter f = InputCharFilter.create();
        // Under the InputFilter contract, null means keep the source as typed; "a!~" is all
        // printable ASCII, so nothing is removed.
        assertNull(f.filter("a!~", 0, 3, new SpannedString(""), 0, 0));
        // Space, tab, a non-ASCII letter and the DEL control character are removed, leaving "ab".
        assertEquals("ab", f.filter(" a\tb密\u007f", 0, 6, new SpannedString(""), 0, 0).toString());
    }
}
