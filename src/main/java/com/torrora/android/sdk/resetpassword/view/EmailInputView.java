/*
 * Wraps an email input row inside an activity window. It validates the address with toasts and
 * error backgrounds, shows a clear button while text is present, and enables the submit view only
 * when the typed lengths reach 6. It binds either through a given root view or directly from the
 * activity; both constructors bind views before calling setupListeners, which dereferences them. A
 * global layout listener on the decor view detects keyboard dismissal by the visible area growing,
 * and then moves focus to a dedicated focus view. Code and password inputs are optional and are
 * read only for the submit state.
 */
package com.torrora.android.sdk.resetpassword.view;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrora.android.sdk.R;
import com.torrora.android.sdk.login.ui.InputValidator;

import java.util.regex.Pattern;

public class EmailInputView {
    public Activity activity;
    /**
     * 视图容器
     */
    public View rootView = null;

    /**
     * 视图容器
     */
    public View decorView = null;

    /**
     * 绑定邮箱输入框图层
     */
    public LinearLayout emailLayout = null;

    /**
     * 绑定邮箱输入框
     */
    public EditText emailInput = null;

    /**
     * 清空绑定邮箱按钮
     */
    public ImageView emailClearButton = null;

    /**
     * 聚焦View
     */
    public TextView focusView = null;

    /**
     * 提交按钮
     */
    public TextView submitView = null;

    /**
     * 密码输入框
     */
    public EditText passwordInput = null;

    /**
     * 验证码输入框
     */
    public EditText codeInput = null;

    public EmailInputView(final Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
        bindViews();
        setupListeners();
    }

    public final void bindViews() {
        decorView = activity.getWindow().getDecorView();
        emailLayout = rootView.findViewById(R.id.ll_email);
        emailInput = rootView.findViewById(R.id.et_email);
        emailClearButton = rootView.findViewById(R.id.iv_email_clear);
        focusView = rootView.findViewById(R.id.tv_focus);
        submitView = rootView.findViewById(R.id.tv_submit);
        // The submit view may be missing from the layout. When it is present it starts disabled
        // until the text watcher sees enough input.
        if (submitView != null) {
            submitView.setBackgroundResource(R.drawable.hw_button_coloured_bg_unable);
            submitView.setClickable(false);
        }
        codeInput = rootView.findViewById(R.id.et_code);
        passwordInput = rootView.findViewById(R.id.et_password);
        if (passwordInput != null) {
            passwordInput.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * 获取绑定邮箱
     */
    public String getEmail() {
        // Returns an empty string for invalid input, after validateEmail has already shown its
        // toast. Callers can therefore test for empty instead of validating again.
        if (validateEmail()) {
            return emailInput.getText().toString();
        }
        return "";
    }

    public final boolean validateEmail() {
        String email = emailInput.getText().toString();
        Pattern pattern1 = Pattern.compile("(.*)[A-Z]");
        boolean result = InputValidator.isValidEmail(email);
        if (!result) {
            // Empty and malformed input get different messages but the same red border.
            if (TextUtils.isEmpty(email)) {
                showToast(getString(R.string.hw_error_email_empty));
            } else {
                showToast(getString(R.string.hw_error_email_invalid));
            }
            emailLayout.setBackgroundResource(R.drawable.hw_inputbox_bg_error);
        } else {
            if (pattern1.matcher(email).lookingAt()) {
                showToast(getString(R.string.hw_error_email_uppercase));
                emailLayout.setBackgroundResource(R.drawable.hw_inputbox_bg_error);
                result = false;
            } else {
                // The normal border is restored only when both checks pass, clearing any earlier
                // error state.
                emailLayout.setBackgroundResource(R.drawable.hw_inputbox_bg_normal);
            }
        }
        return result;
    }

    public final void setupListeners() {
        //虚拟键盘收起时把焦点移到聚焦视图
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect displayFrame = new Rect();

            private int previousHeight;

            @Override
            public void onGlobalLayout() {
                decorView.getWindowVisibleDisplayFrame(displayFrame);

                int height = displayFrame.height();
                // A previousHeight of 0 means no earlier layout, so the first pass only records
                // the height. A change from 1000 to 1400 passes both tests (1000 <= 1550 and 1150
                // < 1400) and moves focus. A shrink from 1400 to 1000 fails the first test, and a
                // small rise from 1000 to 1100 fails the second.
                if (previousHeight != 0 && previousHeight <= (height + 150)) {
                    // 可见高度增加超过 150，视为虚拟键盘收起
                    if (previousHeight + 150 < height) {
                        focusInput();
                    }
                }
                previousHeight = height;
            }
        });
        emailInput.setFilters(new InputFilter[]{InputCharFilter.create(), new InputFilter.LengthFilter(32)});
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!"".equals(emailInput.getText().toString())) {
                    emailClearButton.setVisibility(View.VISIBLE);
                } else {
                    emailClearButton.setVisibility(View.GONE);
                }
                if (submitView == null) {
                    return;
                }
                // Enabling is applied first and then undone if code and password fields both exist
                // and either holds fewer than 6 characters. For example, an 8-character email with
                // a 5-digit code leaves submit disabled. Only edits to the email run this check.
                if (editable.length() >= 6) {
                    submitView.setBackgroundResource(R.drawable.hw_button_coloured_bg_selector);
                    submitView.setClickable(true);
                    if (codeInput != null && passwordInput != null) {
                        if (codeInput.getText().length() < 6 || passwordInput.getText().length() < 6) {
                            submitView.setBackgroundResource(R.drawable.hw_button_coloured_bg_unable);
                            submitView.setClickable(false);
                        }
                    }
                } else {
                    submitView.setBackgroundResource(R.drawable.hw_button_coloured_bg_unable);
                    submitView.setClickable(false);
                }
            }
        });
        emailClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text triggers afterTextChanged, which hides this button and
                // disables submit.
                emailInput.setText("");
            }
        });
    }

    public void showToast(final String msg) {
        ToastUtils.show(activity, msg);
    }

    public final String getString(int resId) {
        return activity.getResources().getString(resId);
    }

    /**
     * 初始化View
     */
    public final void bindViewsFromActivity(Activity activity) {
        // Unlike the root-view path, this leaves rootView null and finds every view in the
        // activity's content.
        decorView = activity.getWindow().getDecorView();
        emailLayout = activity.findViewById(R.id.ll_email);
        emailInput = activity.findViewById(R.id.et_email);
        emailClearButton = activity.findViewById(R.id.iv_email_clear);
        focusView = activity.findViewById(R.id.tv_focus);
        submitView = activity.findViewById(R.id.tv_submit);
        if (submitView != null) {
            submitView.setBackgroundResource(R.drawable.hw_button_coloured_bg_unable);
            submitView.setClickable(false);
        }
        codeInput = activity.findViewById(R.id.et_code);
        passwordInput = activity.findViewById(R.id.et_password);
        if (passwordInput != null) {
            passwordInput.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Same sequence as the root-view constructor, except the lookups search the whole activity.
     */
    public EmailInputView(final Activity activity) {
        this.activity = activity;
        bindViewsFromActivity(activity);
        setupListeners();
    }

    public final void focusInput() {
        // Making the focus view focusable, including in touch mode, lets it take focus away from
        // the input when the layout listener calls this.
        focusView.setFocusable(true);
        focusView.setFocusableInTouchMode(true);
        focusView.requestFocus();
        focusView.requestFocusFromTouch();
    }
}
