/*
 * Dialog that shows one text passed in through its arguments and closes on any touch. newInstance
 * stores the text under "content". onCreate reads it back and sets a no-title style, onCreateView
 * inflates rootView, and onActivityCreated fills the text view and installs the touch listener, so
 * it depends on rootView being ready. When a dismissListener is set, it receives the dialog's
 * dismiss callback.
 */
package com.torrora.android.sdk.gift.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.torrora.android.sdk.R;

import java.lang.ref.WeakReference;

/**
 * Dialog showing a text content, created by {@link InfoDialogFragment#newInstance(String)}.
 * It is dismissed when touched.
 *
 * @see DialogFragment
 */
public class InfoDialogFragment extends DialogFragment {

    public String content;
    public TextView contentView;
    public View rootView;

    public DialogInterface.OnDismissListener dismissListener;

    public InfoDialogFragment() {
        new DismissHandler(this);
    }

    public static InfoDialogFragment newInstance(String content) {
        InfoDialogFragment fragment = new InfoDialogFragment();
        Bundle bundle = new Bundle();
        // The key must match the one onCreate reads back.
        bundle.putString("content", content);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        contentView = rootView.findViewById(R.id.hw_dialog_fragment_content);
        contentView.setText(content);
        bindDismissOnTouch();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.QGTransparent);

        Bundle data = getArguments();
        // Without arguments, for example after a plain constructor call, content stays null.
        if (data != null) {
            content = data.getString("content");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hw_dialog_fragment_info, container);
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is optional and is called only after super.onDismiss has run.
        if (dismissListener == null) {
            return;
        }
        dismissListener.onDismiss(dialog);
    }

    public void bindDismissOnTouch() {
        rootView.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            // Any touch action, starting with the first down,
                                            // closes the dialog, and returning true consumes the
                                            // event.
                                            dismiss();
                                            return true;
                                        }
                                    }
        );
    }

    /**
     * Holds the fragment through a WeakReference so a queued message does not keep it alive. Any
     * message dismisses it with dismissAllowingStateLoss, which does not fail after the state has
     * been saved.
     */
    public static class DismissHandler extends Handler {
        public WeakReference<InfoDialogFragment> fragmentRef;

        public DismissHandler(InfoDialogFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DialogFragment fragment = fragmentRef.get();
            // The fragment has been collected, so there is nothing to dismiss.
            if (fragment == null) {
                return;
            }
            fragment.dismissAllowingStateLoss();
        }
    }

}
