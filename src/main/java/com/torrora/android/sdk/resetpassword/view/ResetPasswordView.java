/*
 * Manages the code and new-password inputs of a reset screen inside an activity. It validates each
 * input on request, toggles password visibility and shows a clear button for the code. It keeps
 * the submit view enabled only while the code, the password and any email field each hold at least
 * 6 characters. Either constructor binds views, then installs listeners, then shows the password
 * as plain text; setupListeners dereferences the bound views, so that order matters. Both text
 * watchers write the same submit state, each reading the other field's current length, so the
 * field edited last decides it.
 */
package com.torrora.android.sdk.resetpassword.view;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrora.android.sdk.R;
import com.torrora.android.sdk.login.ui.InputValidator;

public class ResetPasswordView {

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
     * 验证码输入框图层
     */
    public LinearLayout codeLayout = null;

    /**
     * 验证码输入框
     */
    public EditText codeInput = null;

    /**
     * 清空验证码按钮
     */
    public ImageView codeClearButton = null;

    /**
     * 新密码输入框图层
     */
    public LinearLayout passwordLayout = null;

    /**
     * 新密码输入框
     */
    public EditText passwordInput = null;

    /**
     * 密码可见按钮
     */
    public ImageView passwordEyeButton = null;

    /**
     * 提交按钮
     */
    public TextView submitView = null;

    /**
     * 邮箱输入框
     */
    public EditText emailInput = null;

    /**
     * 获取验证码
     */
    public String getCode() {
        // On failure validateCode has already shown a toast and turned the border red, and the
        // empty return tells the caller the code was rejected.
        if (validateCode()) {
            return codeInput.getText().toString();
        }
        return "";
    }

    /**
     * 获取新密码
     */
    public String getPassword() {
        // Behaves like getCode: an empty result means the password failed validation and the user
        // has already been told why.
        if (validatePassword()) {
            return passwordInput.getText().toString();
        }
        return "";
    }

    /**
     * 聚焦视图
     */
    public TextView focusView = null;

    public ResetPasswordView(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;

        bindViews();
        setupListeners();
        // The password starts out shown as plain text; the eye button toggles masking from this
        // state.
        passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    public final void bindViews() {
        decorView = activity.getWindow().getDecorView();
        codeLayout = rootView.findViewById(R.id.ll_code);
        codeInput = rootView.findViewById(R.id.et_code);
        codeClearButton = rootView.findViewById(R.id.iv_code_clear);
        passwordLayout = rootView.findViewById(R.id.ll_password);
        passwordInput = rootView.findViewById(R.id.et_password);
        // passwordInput is used without a null check, so the layout must contain it, while
        // submitView and emailInput may be missing.
        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordEyeButton = rootView.findViewById(R.id.iv_password_eye);
        focusView = rootView.findViewById(R.id.tv_focus);
        submitView = rootView.findViewById(R.id.tv_submit);
        if (submitView != null) {
            submitView.setBackgroundResource(R.drawable.hw_button_coloured_bg_unable);
            submitView.setClickable(false);
        }
        // emailInput is optional. When it is present, both watchers also require it to hold at
        // least 6 characters before enabling submit.
        emailInput = rootView.findViewById(R.id.et_email);
    }

    public final boolean validateCode() {
        String code = codeInput.getText().toString();
        // Empty and invalid codes get separate toasts. The border returns to normal once the code
        // passes, clearing any earlier error.
        boolean result = InputValidator.isValidCode(code);
        if (!result) {
            if (TextUtils.isEmpty(code)) {
                showToast(getString(R.string.hw_error_code_empty));
            } else {
                showToast(getString(R.string.hw_error_code_invalid));
            }
            codeLayout.setBackgroundResource(R.drawable.hw_inputbox_bg_error);
        } else {
            codeLayout.setBackgroundResource(R.drawable.hw_inputbox_bg_normal);
        }
        return result;
    }

    public final boolean validatePassword() {
        String password = passwordInput.getText().toString();
        // Same pattern as validateCode, using the password rules and the password row's border.
        boolean result = InputValidator.isValidPassword(password);
        if (!result) {
            if (TextUtils.isEmpty(password)) {
                showToast(getString(R.string.hw_error_password_empty));
            } else {
                showToast(getString(R.string.hw_error_password_invalid));
            }
            passwordLayout.setBackgroundResource(R.drawable.hw_inputbox_bg_error);
        } else {
            passwordLayout.setBackgroundResource(R.drawable.hw_inputbox_bg_normal);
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
                // The first layout only records the height. After that, focus moves only when the
                // visible height grows by more than 150, for example from 1000 to 1200 but not
                // from 1000 to 1100.
                if (previousHeight != 0 && previousHeight <= (height + 150)) {
                    // 可见高度增加超过 150，视为虚拟键盘收起
                    if (previousHeight + 150 < height) {
                        focusInput();
                    }
                }
                previousHeight = height;
            }
        });

        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // 不处理焦点变化
            }
        };

        codeInput.setOnFocusChangeListener(onFocusChangeListener);
        passwordInput.setOnFocusChangeListener(onFocusChangeListener);
        // Only the password gets this filter and a 20-character cap; the code field is left
        // unfiltered.
        InputFilter filter = InputCharFilter.create();
        passwordInput.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(20)});
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button shows for any non-empty code and hides when the code is
                // emptied.
                if (!"".equals(codeInput.getText().toString())) {
                    codeClearButton.setVisibility(View.VISIBLE);
                } else {
                    codeClearButton.setVisibility(View.GONE);
                }

                if (submitView == null) {
                    return;
                }
                // This watcher needs at least 6 characters in both the code and password fields.
                // When an email field is present, it also needs at least 6. This only sets the
                // button state; getCode and getPassword validate separately.
                if (passwordInput.getText().length() >= 6 && editable.length() >= 6) {
                    submitView.setBackgroundResource(R.drawable.hw_button_coloured_bg_selector);
                    submitView.setClickable(true);
                    if (emailInput != null && emailInput.getText().length() < 6) {
                        submitView.setBackgroundResource(R.drawable.hw_button_coloured_bg_unable);
                        submitView.setClickable(false);
                    }
                } else {
                    submitView.setBackgroundResource(R.drawable.hw_button_coloured_bg_unable);
                    submitView.setClickable(false);
                }
            }
        });
        codeClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text runs the code watcher, which hides the clear button and
                // disables submit.
                codeInput.setText("");
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!"".equals(passwordInput.getText().toString())) {
                    passwordEyeButton.setVisibility(View.VISIBLE);
                } else {
                    passwordEyeButton.setVisibility(View.GONE);
                }
                if (submitView == null) {
                    return;
                }
                // Mirrors the code watcher, so submit is enabled whether the code or the password
                // reaches 6 characters last.
                if (codeInput.getText().length() >= 6 && editable.length() >= 6) {
                    submitView.setBackgroundResource(R.drawable.hw_button_coloured_bg_selector);
                    submitView.setClickable(true);
                    if (emailInput != null && emailInput.getText().length() < 6) {
                        submitView.setBackgroundResource(R.drawable.hw_button_coloured_bg_unable);
                        submitView.setClickable(false);
                    }
                } else {
                    submitView.setBackgroundResource(R.drawable.hw_button_coloured_bg_unable);
                    submitView.setClickable(false);
                }
            }
        });
        passwordEyeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares identity with the shared instance: any other method, including the
                // masked one, switches to plain text with the open eye, while plain text switches
                // to masking with the closed eye.
                if (passwordInput.getTransformationMethod() != HideReturnsTransformationMethod.getInstance()) {
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // After each switch the cursor is put back at the end of the text, so typing
                    // continues where it left off.
                    passwordInput.setSelection(passwordInput.getText().length());
                    passwordEyeButton.setBackgroundResource(R.drawable.hw_eye_open);
                } else {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordInput.setSelection(passwordInput.getText().length());
                    passwordEyeButton.setBackgroundResource(R.drawable.hw_eye_close);
                }
            }
        });
    }


    public void showToast(final String msg) {
        ToastUtils.show(activity, msg);
    }

    public final String getString(int resId) {
        return activity.getResources().getString(resId);
    }

    public final void bindViewsFromActivity(Activity activity) {
        // Activity-based binding leaves rootView null and finds every view in the activity's
        // content, with the same required and optional views as bindViews.
        decorView = activity.getWindow().getDecorView();
        codeLayout = activity.findViewById(R.id.ll_code);
        codeInput = activity.findViewById(R.id.et_code);
        codeClearButton = activity.findViewById(R.id.iv_code_clear);
        passwordLayout = activity.findViewById(R.id.ll_password);
        passwordInput = activity.findViewById(R.id.et_password);
        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordEyeButton = activity.findViewById(R.id.iv_password_eye);
        focusView = activity.findViewById(R.id.tv_focus);
        submitView = activity.findViewById(R.id.tv_submit);
        if (submitView != null) {
            submitView.setBackgroundResource(R.drawable.hw_button_coloured_bg_unable);
            submitView.setClickable(false);
        }
        emailInput = activity.findViewById(R.id.et_email);
    }

    public ResetPasswordView(final Activity activity) {
        this.activity = activity;
        bindViewsFromActivity(activity);
        setupListeners();
        // Runs the same steps in the same order as the root-view constructor, so the password also
        // starts visible here.
        passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    public final void focusInput() {
        // Making the focus view focusable, even in touch mode, lets it take focus from the inputs
        // when the layout listener detects keyboard dismissal.
        focusView.setFocusable(true);
        focusView.setFocusableInTouchMode(true);
        focusView.requestFocus();
        focusView.requestFocusFromTouch();
    }
}
