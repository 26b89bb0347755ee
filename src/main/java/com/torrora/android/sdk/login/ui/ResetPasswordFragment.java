/*
 * Shows an email form for password reset and reports user actions to a ResetPasswordListener,
 * which must be set before the user interacts. The back key and the close button both call
 * onClose. Submit reads the address from an EmailInputView built on the inflated root and calls
 * onSubmit only when the address is not empty.
 */
package com.torrora.android.sdk.login.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torrora.android.sdk.R;
import com.torrora.android.sdk.base.BaseFragment;
import com.torrora.android.sdk.resetpassword.view.EmailInputView;

public class ResetPasswordFragment extends BaseFragment {

    public View rootView = null;
    public FrameLayout closeButton = null;
    public EmailInputView sendCodeHelper = null;
    public TextView submitText = null;
    public ResetPasswordListener listener = null;

    public interface ResetPasswordListener {
        void onClose();
        void onSubmit(String email);
    }

    public static ResetPasswordFragment newInstance() {
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.hw_fragment_resetpassword_sendcode, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView has set rootView; the helper is created after the listeners are
        // bound but before any click can reach the submit handler.
        initViews();
        bindListeners();
        sendCodeHelper = new EmailInputView(getActivity(), rootView);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void setListener(ResetPasswordListener listener) {
        this.listener = listener;
    }

    public final void initViews() {
        closeButton = rootView.findViewById(R.id.fl_exit);
        submitText = rootView.findViewById(R.id.tv_submit);
    }

    public final void bindListeners() {
        //获取焦点,事件分发时才能接收到key事件
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of back is consumed, so one press calls onClose once; the
                // matching key-up returns false.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    listener.onClose();
                    return true;
                }
                return false;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                listener.onClose();
            }
        });

        submitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = sendCodeHelper.getEmail();
                // An empty address is dropped silently; a null address is not equal to "" and is
                // passed on.
                if("".equals(email)) {
                    return;
                }
                listener.onSubmit(email);
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
