/*
 * Shows a no-title dialog with the user name from the arguments and closes it about one second
 * after it is shown. Both show methods post a delayed message to DismissHandler, which dismisses
 * the dialog even if state was already saved. onDismiss then passes the event to an optional
 * listener.
 */
package com.torrora.android.sdk.login.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torrora.android.sdk.R;

import java.lang.ref.WeakReference;

/**
 * 登录成功提示框
 */

public class LoginSuccessDialog extends DialogFragment {

    public DialogInterface.OnDismissListener dismissListener;
    public TextView nameView;
    public String info;
    /**
     * The handler binds to the looper of the thread that constructs the dialog, so the dialog must
     * be created on a thread that has one, normally the main thread.
     */
    public final DismissHandler dismissHandler = new DismissHandler(this);

    public static class DismissHandler extends Handler {
        /**
         * Held weakly so that a pending message does not keep a dismissed dialog alive; if the
         * dialog has been collected, the message is ignored.
         */
        public WeakReference<LoginSuccessDialog> fragmentRef;

        public DismissHandler(LoginSuccessDialog dialog) {
            fragmentRef = new WeakReference<LoginSuccessDialog>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any message dismisses the dialog, whatever its what value is.
            DialogFragment dialog = fragmentRef.get();
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
        }
    }

    public static LoginSuccessDialog newInstance(Integer msg, String info) {
        LoginSuccessDialog fragment = new LoginSuccessDialog();
        Bundle bundle = new Bundle();
        // msg is unboxed here, so it must not be null.
        bundle.putInt("type", msg);
        bundle.putString("info", info);
        fragment.setArguments(bundle);
        return fragment;
    }

    public int show(FragmentTransaction transaction, String tag) {
        // Scheduled before the dialog is added, so the one-second countdown starts at this call,
        // not when the view appears.
        dismissHandler.sendEmptyMessageDelayed(1, 1000);
        return super.show(transaction, tag);
    }

    public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        // Commits allowing state loss, so showing the dialog after the host has saved its state
        // does not throw; the delayed dismiss also tolerates lost state.
        transaction.commitAllowingStateLoss();
        dismissHandler.sendEmptyMessageDelayed(1, 1000);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.QGTransparent);
        Bundle mArgs = getArguments();
        if (mArgs != null) {
            info = mArgs.getString("info");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.hw_dialog_prompt_login_success, container);
        nameView = v.findViewById(R.id.tv_userName);

        String username = info;
        // Names of 15 or more characters are cut to 15 and marked: a 20-character name shows its
        // first 15 characters plus "...", and a name of exactly 15 also gets the suffix.
        if(username.length() >= 15) {
            username = username.substring(0, 15) + "...";
        }
        nameView.setText(username);
        return v;
    }

    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // The listener is optional; without it, only the framework's own dismiss handling runs.
        if (dismissListener == null) {
            return;
        }
        dismissListener.onDismiss(dialogInterface);
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }
}
