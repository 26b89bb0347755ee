/*
 * Shows a non-cancellable waiting dialog with an optional message, and forwards key releases to
 * the host activity when it implements BackKeyHandler. show stores the message first and then adds
 * the fragment by transaction; onCreateView reads the message when it builds the view. The dialog
 * uses a transparent style with no title.
 */
package com.torrora.android.sdk.login.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torrora.android.sdk.R;

public class WaitingDialog extends DialogFragment {

    /**
     * 提示文案
     */
    public String message = "";


    public static WaitingDialog newInstance() {
        return new WaitingDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DialogTransparentStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.hw_dialog_prompt_waiting, container);
        TextView messageView = rootView.findViewById(R.id.tv_title);
        // An empty or null message hides the title view completely instead of leaving a blank
        // line.
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }
        // With cancelable off, back and touches outside do not dismiss the dialog, so the key
        // listener below is the only reaction to them.
        setCancelable(false);
        if (getDialog() != null) {
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Reacts to the ACTION_UP of any key, not only back, and returns false in
                    // every case, so the event still reaches normal handling.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (getActivity() instanceof BackKeyHandler) {
                            Log.d("QGWaitingDialog", "onBack");
                            ((BackKeyHandler) getActivity()).onBackKey();
                        }
                    }
                    return false;
                }
            });
        }
        return rootView;
    }

    @Override
    public void show(FragmentManager manager, String message) {
        // The second argument, normally the fragment tag, is used as the message text; the tag is
        // always waiting.
        this.message = message;
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, "waiting");
        // Allowing state loss lets the dialog be added even after the activity has saved its
        // state, where a plain commit would throw.
        transaction.commitAllowingStateLoss();
    }

    public interface BackKeyHandler {
        void onBackKey();
    }
}
