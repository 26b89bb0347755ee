/*
 * Starts one social login as soon as the fragment is created and reports the outcome to a
 * ThirdPartyLoginListener. The loginType argument picks the provider, and each provider gets a
 * LoginCallback. Success passes straight through to the listener. Failure and cancel first finish
 * the host activity captured in onCreate, then report a reason, which is "cancel" for a cancel.
 * Activity results delivered to the fragment are forwarded to whichever provider object was
 * created.
 */
package com.torrora.android.sdk.login.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.torrora.android.sdk.base.BaseFragment;
import com.torrora.android.sdk.social.FacebookLogin;
import com.torrora.android.sdk.social.GoogleLogin;
import com.torrora.android.sdk.social.LineLogin;
import com.torrora.android.sdk.social.LoginCallback;
import com.torrora.android.sdk.thirdlogin.TwitterManager;

public class ThirdPartyLoginFragment extends BaseFragment {

    /**
     * Read in onCreate from the arguments that newInstance set, so each instance, a restored one
     * too, keeps its own type.
     */
    public String loginType;
    /**
     * Every provider callback calls this directly; set it through setListener before a login can
     * finish.
     */
    public ThirdPartyLoginListener listener = null;
    /**
     * Each provider field stays null unless onCreate chose its type, so at most one of them is
     * non-null.
     */
    public FacebookLogin facebookLogin = null;
    public GoogleLogin googleLogin = null;
    public LineLogin lineLogin = null;
    public TwitterManager twitterManager = null;
    /**
     * Captured in onCreate and used later by the callbacks and by onBackPressed to finish the
     * host.
     */
    public FragmentActivity activity = null;

    public interface ThirdPartyLoginListener {
        void onLoginSuccess(String openId, String passwordToken, String platformToken, String permission, String loginChannel);
        void onLoginFailure(String why);
    }

    /**
     * Arguments are how the type reaches onCreate; an instance made without this factory makes
     * requireArguments throw.
     */
    public static ThirdPartyLoginFragment newInstance(String specifiedLoginType) {
        ThirdPartyLoginFragment fragment = new ThirdPartyLoginFragment();
        Bundle args = new Bundle();
        args.putString("loginType", specifiedLoginType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("LoginFragmentYimi", "onCreate");
        super.onCreate(savedInstanceState);

        activity = getActivity();
        // requireArguments throws IllegalStateException if no arguments were set. A missing or
        // unknown type matches none of the branches below, so no login starts.
        loginType = requireArguments().getString("loginType");
        // Matching ignores case, so "Facebook" and "FACEBOOK" both pick this branch; the four
        // strings differ, so only one branch can run.
        if ("facebook".equalsIgnoreCase(loginType)) {
            facebookLogin = new FacebookLogin();
            // The callback is registered before init and login, unlike the other providers, which
            // take the callback in init.
            facebookLogin.setCallback(new LoginCallback() {
                @Override
                public void onSuccess(String openId, String passwordToken, String platformToken, String permission, String loginChannel) {
                    listener.onLoginSuccess(openId, passwordToken, platformToken, permission, loginChannel);
                }
                @Override
                public void onFailure(String why) {
                    // Finishing comes before the listener call, so the listener runs while the
                    // activity is already finishing.
                    activity.finish();
                    listener.onLoginFailure(why);
                }
                @Override
                public void onCancel() {
                    activity.finish();
                    // A cancel reaches the listener as onLoginFailure with the fixed reason
                    // "cancel"; there is no separate cancel callback.
                    listener.onLoginFailure("cancel");
                }
            });
            facebookLogin.init();
            facebookLogin.login(activity);
        }
        if ("google".equalsIgnoreCase(loginType)) {
            googleLogin = new GoogleLogin();
            // Unlike the first branch, init takes the activity and the callback together, and
            // login then starts the flow.
            googleLogin.init(activity, new LoginCallback() {
                @Override
                public void onSuccess(String openId, String passwordToken, String platformToken, String permission, String loginChannel) {
                    listener.onLoginSuccess(openId, passwordToken, platformToken, permission, loginChannel);
                }
                @Override
                public void onFailure(String why) {
                    activity.finish();
                    listener.onLoginFailure(why);
                }
                @Override
                public void onCancel() {
                    activity.finish();
                    listener.onLoginFailure("cancel");
                }
            });
            googleLogin.login(activity);
        }
        if ("line".equalsIgnoreCase(loginType)) {
            lineLogin = new LineLogin();
            lineLogin.init(activity, new LoginCallback() {
                @Override
                public void onSuccess(String openId, String passwordToken, String platformToken, String permission, String loginChannel) {
                    listener.onLoginSuccess(openId, passwordToken, platformToken, permission, loginChannel);
                }
                @Override
                public void onFailure(String why) {
                    activity.finish();
                    listener.onLoginFailure(why);
                }
                @Override
                public void onCancel() {
                    activity.finish();
                    listener.onLoginFailure("cancel");
                }
            });
            lineLogin.login(activity);
        }
        if ("twitter".equalsIgnoreCase(loginType)) {
            twitterManager = new TwitterManager();
            twitterManager.init(activity, new LoginCallback() {
                @Override
                public void onSuccess(String openId, String passwordToken, String platformToken, String permission, String loginChannel) {
                    listener.onLoginSuccess(openId, passwordToken, platformToken, permission, loginChannel);
                }
                @Override
                public void onFailure(String why) {
                    activity.finish();
                    listener.onLoginFailure(why);
                }
                @Override
                public void onCancel() {
                    activity.finish();
                    listener.onLoginFailure("cancel");
                }
            });
            twitterManager.login(activity);
        }
    }

    public void setListener(ThirdPartyLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onBackPressed() {
        activity.finish();
        // Leaving by back ends the whole host activity, not just this fragment, and no failure is
        // reported to the listener.
        return false;
    }

    @Override
    public void onAttach(Context context) {
        Log.d("LoginFragmentYimi", "onAttach");
        super.onAttach(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every non-null provider gets the result with unchanged codes; since onCreate creates at
        // most one provider, only the chosen one sees it.
        if (googleLogin != null) {
            googleLogin.onActivityResult(requestCode, resultCode, data);
        }
        if (facebookLogin != null) {
            facebookLogin.onActivityResult(requestCode, resultCode, data);
        }
        if (lineLogin != null) {
            lineLogin.onActivityResult(requestCode, resultCode, data);
        }
        if (twitterManager != null) {
            twitterManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
