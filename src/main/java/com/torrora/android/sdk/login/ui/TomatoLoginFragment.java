/*
 * Shows the account login screen with a guest option, a consent checkbox and a clause text with
 * two tappable links. Guest login and account login run only when the checkbox is ticked. Account
 * login and registration open RedeemCode for a result under request code 601, and onActivityResult
 * turns a successful result's mid and token into an onTomatoLogin call. The clause links and
 * password reset open RedeemCode without waiting for a result. Closing by back key or close button
 * clears UserSession, tells the listener and finishes the host activity.
 */
package com.torrora.android.sdk.login.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrora.android.sdk.R;
import com.torrora.android.sdk.activity.RedeemCode;
import com.torrora.android.sdk.base.BaseFragment;
import com.torrora.android.sdk.session.UserSession;

public class TomatoLoginFragment extends BaseFragment {

    public View rootView = null;
    public FrameLayout closeButton = null;
    public LinearLayout guestLayout = null;
    public LinearLayout tomatoLoginLayout = null;
    /**
     * Called from the click handlers, the result handler and onBackPressed; set it with
     * setListener before the view is shown.
     */
    public TomatoLoginFragment.TomatoLoginListener listener = null;
    public TextView clauseText = null;
    public TextView registerText = null;
    public TextView resetPasswordText = null;
    /**
     * Gates the guest and account login buttons; register and reset password work without it.
     */
    public CheckBox agreeCheckBox = null;

    public interface TomatoLoginListener {
        void onTomatoLogin(String mid, String account, String token, String permission, String loginChannel);
        void onGuestLogin();
        void onClose();
    }

    public static TomatoLoginFragment newInstance() {
        TomatoLoginFragment fragment = new TomatoLoginFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("LoginFragmentTomato", "onCreateView");
        rootView = inflater.inflate(R.layout.hw_fragment_tomato_login, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d("LoginFragmentTomato", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // rootView from onCreateView must exist before these run; views are looked up first so
        // that bindListeners can attach to them.
        initViews();
        bindListeners();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("LoginFragmentTomato", "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        Log.d("LoginFragmentTomato", "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d("LoginFragmentTomato", "onStop");
        super.onStop();
    }

    public void setListener(TomatoLoginFragment.TomatoLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        Log.d("LoginFragmentTomato", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        Log.d("LoginFragmentTomato", "onAttach");
        super.onAttach(context);
    }

    public final void initViews() {
        guestLayout = rootView.findViewById(R.id.ll_guest);
        tomatoLoginLayout = rootView.findViewById(R.id.ll_tomato_login);
        closeButton = rootView.findViewById(R.id.fl_exit);
        clauseText = rootView.findViewById(R.id.tv_clause_content);
        registerText = rootView.findViewById(R.id.tv_tomato_register);
        resetPasswordText = rootView.findViewById(R.id.tv_tomato_reset_password);
        agreeCheckBox = rootView.findViewById(R.id.cb_tomato_agree);

        // The span offsets index into the resource text, so changing that string means checking
        // the ranges; a text shorter than 22 characters makes setSpan throw
        // IndexOutOfBoundsException.
        SpannableString spannable = new SpannableString(getString(R.string.hw_94hi_clause_content));
        // The first link covers characters 7 to 10, since end 11 is exclusive; tapping it opens
        // RedeemCode with type tomato_clause1.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.d("LoginFragmentTomato", "tomato clause1");
                Intent intent = new Intent(getActivity(), RedeemCode.class);
                intent.putExtra("type", "tomato_clause1");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Uses the clause color and removes the default link underline.
                ds.setColor(getResources().getColor(R.color.hw_clause_content_color));
                ds.setUnderlineText(false);
            }
        }, 7, 11, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // The second link covers characters 12 to 21, so the character at 11 between the two links
        // stays plain.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.d("LoginFragmentTomato", "tomato clause2");
                Intent intent = new Intent(getActivity(), RedeemCode.class);
                intent.putExtra("type", "tomato_clause2");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.hw_clause_content_color));
                ds.setUnderlineText(false);
            }
        }, 12, 22, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        clauseText.setText(spannable);
        // Without LinkMovementMethod the spans would draw but ignore taps; the transparent
        // highlight hides the tap background.
        clauseText.setMovementMethod(LinkMovementMethod.getInstance());
        clauseText.setHighlightColor(Color.TRANSPARENT);
    }

    public final void bindListeners() {
        //获取焦点,事件分发时才能接收到key事件
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the back key-down is consumed, so one press runs onBackPressed once.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                    return true;
                }
                return false;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d("LoginFragmentTomato", "closeFL onclick");
                onBackPressed();
            }
        });

        guestLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d("LoginFragmentTomato", "guest");
                // Without consent nothing is sent to the listener; a toast asks the user to agree
                // first.
                if(agreeCheckBox.isChecked()) {
                    listener.onGuestLogin();
                } else {
                    Toast.makeText(getActivity(), "請先同意會員條款和隱私權政策",Toast.LENGTH_SHORT).show();
                }
            }
        });

        tomatoLoginLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d("LoginFragmentTomato", "tomato login");
                if(agreeCheckBox.isChecked()) {
                    Intent intent = new Intent(getActivity(), RedeemCode.class);
                    intent.putExtra("type", "tomato_login");
                    // Request code 601 routes the result to onActivityResult below.
                    startActivityForResult(intent, 601);
                } else {
                    Toast.makeText(getActivity(), "請先同意會員條款和隱私權政策",Toast.LENGTH_SHORT).show();
                }
            }
        });

        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("LoginFragmentTomato", "tomato register");
                Intent intent = new Intent(getActivity(), RedeemCode.class);
                intent.putExtra("type", "tomato_register");
                // Uses the same request code as login but skips the consent check, so a
                // registration that returns RESULT_OK with mid and token logs the user in the same
                // way.
                startActivityForResult(intent, 601);
            }
        });

        resetPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("LoginFragmentTomato", "tomato reset password");
                Intent intent = new Intent(getActivity(), RedeemCode.class);
                intent.putExtra("type", "tomato_reset_password");
                // Started without a result, so nothing comes back to this fragment from reset.
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Session data is cleared before the listener hears onClose, and the activity finishes
        // last.
        UserSession.getInstance().clear();
        listener.onClose();
        getActivity().finish();
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes, or a cancel, are ignored.
        if(requestCode == 601 && resultCode == Activity.RESULT_OK) {
            if(data != null) {
                String mid = data.getStringExtra("mid");
                String token = data.getStringExtra("token");
                // Account and permission are sent empty and the channel is fixed as "18"; missing
                // extras reach the listener as null.
                listener.onTomatoLogin(mid, "", token, "", "18");
            } else {
                Log.e("LoginFragmentTomato", "onActivityResult data is null");
            }
        }
    }
}
