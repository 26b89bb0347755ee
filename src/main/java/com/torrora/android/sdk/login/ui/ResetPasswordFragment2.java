/*
 * Drives the second reset-password screen, where the user enters a verification code and a new
 * password, and reports cancel, resend and submit to a Callback set by the host. onCreateView
 * inflates the layout. onActivityCreated then binds the views, installs the listeners and wraps
 * the same root in a ResetPasswordView, which validates the two inputs. One CountDownTimer locks
 * the resend control for 60 seconds; it starts when the listeners are installed and restarts on
 * each resend, and stop, destroy, cancel and back cancel it. The host must call setAccount and
 * setCallback before the user acts, because the listeners read both fields.
 */
package com.torrora.android.sdk.login.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torrora.android.sdk.R;
import com.torrora.android.sdk.base.BaseFragment;
import com.torrora.android.sdk.resetpassword.view.ResetPasswordView;

public class ResetPasswordFragment2 extends BaseFragment {

    /**
     * 视图容器
     */
    public View rootView = null;

    /**
     * 返回按钮
     */
    public FrameLayout backLayout = null;

    /**
     * 重置密码输入框
     */
    public ResetPasswordView inputView = null;

    /**
     * 提交按钮
     */
    public TextView submitView = null;

    /**
     * 重新发送文本
     */
    public TextView resendView = null;

    /**
     * 重置密码账号
     */
    public String account = "";

    /**
     * 回调监听
     */
    public Callback callback = null;

    /**
     * 计时器
     */
    public CountDownTimer timer = null;

    public static ResetPasswordFragment2 newInstance() {
        return new ResetPasswordFragment2();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // bindViews must run first because setListeners dereferences backLayout, submitView and
        // resendView. inputView can be created afterwards because the submit listener reads it
        // only when clicked.
        bindViews();
        setListeners();
        inputView = new ResetPasswordView(getActivity(), rootView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hw_fragment_resetpassword_reset, container, false);
        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        // Returns false for every back press. The back key is instead caught by the root view's
        // key listener installed in setListeners.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onStop() {
        // Besides cancelling, this restores the resend text, clickability and selectable
        // background that onFinish would have set. A countdown cut short by leaving the screen
        // therefore does not leave resend locked when the user returns.
        if (timer != null) {
            timer.cancel();
            resendView.setText(getString(R.string.hw_inputBox_resendCode));
            resendView.setClickable(true);
            resendView.setBackgroundResource(R.drawable.hw_button_send_bg_selector);
        }
        super.onStop();
    }

    public final void bindViews() {
        backLayout = rootView.findViewById(R.id.fl_exit);
        submitView = rootView.findViewById(R.id.tv_submit);
        resendView = rootView.findViewById(R.id.tv_code_resend);
    }

    public final void setListeners() {
        // The root view must be focusable in touch mode and hold focus to receive key events;
        // otherwise the back-key listener below never fires.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of the back key is handled and consumed, so cancel runs
                // once per press. The matching up event and every other key return false and pass
                // on.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        callback.onCancel();
                        if (timer != null) {
                            timer.cancel();
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
                if (timer != null) {
                    timer.cancel();
                }
            }
        });
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each getter validates its own field and returns an empty string on failure,
                // after showing a toast and marking that field red. Both getters run before the
                // check, so a single click updates the state of both fields.
                String code = inputView.getCode();
                String password = inputView.getPassword();
                boolean canSubmit = true;
                canSubmit &= !"".equals(code);
                canSubmit &= !"".equals(password);
                if (canSubmit) {
                    callback.onSubmit(account, code, password);
                }
            }
        });
        // The first countdown starts as soon as the screen is set up, so resend stays locked for
        // the first 60 seconds the screen is shown.
        startCountdown(60);
        resendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account passed here is whatever setAccount stored, or the empty default if
                // it was never called.
                callback.onResend(account);
                // Starting again replaces the timer held in the field; resend is only clickable
                // after the previous countdown's onFinish or onStop.
                startCountdown(60);
            }
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public final void startCountdown(long duration) {
        // The background switches to the unclickable style at once, while clickability itself is
        // turned off on each tick.
        resendView.setBackgroundResource(R.drawable.hw_button_send_bg_unclickable);
        // Duration is in seconds: 60 becomes 60000 ms with a tick every 1000 ms.
        timer = new CountDownTimer(duration * 1000, 1000) {

            @Override
            public void onTick(long l) {
                resendView.setClickable(false);
                // Integer division truncates the remaining milliseconds, so 59400 ms left shows as
                // 59s.
                resendView.setText((l / 1000) + "s");
            }

            @Override
            public void onFinish() {
                // Restores the resend label, clickability and selectable background once the full
                // duration has elapsed.
                resendView.setText(getString(R.string.hw_inputBox_resendCode));
                resendView.setClickable(true);
                resendView.setBackgroundResource(R.drawable.hw_button_send_bg_selector);
            }
        }.start();
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public interface Callback {
        /**
         * 点击返回按钮或返回键
         */
        void onCancel();

        /**
         * 点击重新发送按钮
         */
        void onResend(String account);

        /**
         * 点击提交按钮
         *
         * @param account  重置密码账户
         * @param code     验证码
         * @param password 新密码
         */
        void onSubmit(String account, String code, String password);
    }
}
