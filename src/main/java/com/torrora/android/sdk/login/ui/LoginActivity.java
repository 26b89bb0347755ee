/*
 * Hosts the login, provider sign-in and password-reset screens in one fragment container; onCreate
 * chooses the screen once. The login screen starts guest or provider logins through AccountBinder
 * and learns their results from MessageBus. The reset screen sends code and reset requests and
 * learns their results from the EMAIL_VERIFY and RESET_PASSWORD broadcasts. The provider screen
 * hands its account back through setResult. showWaiting and hideWaiting bracket requests, and
 * current tracks the shown fragment for back presses, activity results and close.
 */
package com.torrora.android.sdk.login.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.base.BaseFragment;
import com.torrora.android.sdk.event.MessageBus;
import com.torrora.android.sdk.event.SdkMessage;
import com.torrora.android.sdk.resetpassword.view.ToastUtils;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.account.AccountBinder;
import com.torrora.android.sdk.session.UserSession;

import java.util.Arrays;
import java.util.List;

/**
 * The SDK's screen host. EXTRA_SCREEN picks what it shows: the login screen (the default), one
 * provider's sign-in (EXTRA_PROVIDER), which returns the account to the activity that asked, or
 * the password reset.
 */
public class LoginActivity extends FragmentActivity implements TomatoLoginFragment.TomatoLoginListener,
        ThirdPartyLoginFragment.ThirdPartyLoginListener, ResetPasswordFragment.ResetPasswordListener,
        ResetPasswordFragment2.Callback, WaitingDialog.BackKeyHandler, MessageBus.Receiver {
    public static final String EXTRA_SCREEN = "screen";
    public static final String EXTRA_PROVIDER = "provider";
    public static final String SCREEN_THIRD_PARTY = "third_party";
    public static final String SCREEN_RESET_PASSWORD = "reset_password";
    public static final String EMAIL_VERIFY = "com.torrora.android.sdk.EMAIL_VERIFY";
    public static final String RESET_PASSWORD = "com.torrora.android.sdk.RESET_PASSWORD";
    /** The send type of a verification code for a password reset. */
    public static final String SEND_TYPE_RESET = "2";
    /** The bus actions that end a login on this screen. */
    public static final List<String> LOGIN_ACTIONS = Arrays.asList("com.torrora.android.sdk.LOGIN",
            "com.torrora.android.sdk.LOGIN_RAND", "com.torrora.android.sdk.AUTO_LOGIN", "com.torrora.android.sdk.ACCOUNT_REGIST");

    public int containerId;
    public BaseFragment current;
    public WaitingDialog waitingDialog;
    /**
     * Holds the email from the first reset step, passed to the second step once the code has been
     * sent.
     */
    public String resetAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        containerId = View.generateViewId();
        container.setId(containerId);
        setContentView(container);
        String screen = getIntent().getStringExtra(EXTRA_SCREEN);
        if (SCREEN_THIRD_PARTY.equals(screen)) {
            // A restored host keeps the restored sign-in, which starts its provider again itself.
            ThirdPartyLoginFragment fragment;
            if (savedInstanceState == null) {
                fragment = ThirdPartyLoginFragment.newInstance(getIntent().getStringExtra(EXTRA_PROVIDER));
                show(fragment);
            } else {
                // After a restore, the fragment manager already holds the sign-in fragment, so it
                // is taken as the first fragment instead of being added again. The listener is set
                // on it in both cases.
                fragment = (ThirdPartyLoginFragment) getSupportFragmentManager().getFragments().get(0);
                current = fragment;
            }
            fragment.setListener(this);
        } else if (SCREEN_RESET_PASSWORD.equals(screen)) {
            // Only this screen listens for the reset broadcasts; onDestroy unregisters under the
            // same screen check.
            QuickGameManager.register(this, resultReceiver, EMAIL_VERIFY, RESET_PASSWORD);
            ResetPasswordFragment fragment = ResetPasswordFragment.newInstance();
            fragment.setListener(this);
            show(fragment);
        } else {
            // Only the login screen subscribes to the bus; unregistering in onDestroy on other
            // screens finds nothing to remove.
            MessageBus.getDefault().register(this);
            TomatoLoginFragment fragment = TomatoLoginFragment.newInstance();
            fragment.setListener(this);
            show(fragment);
        }
    }

    @Override
    protected void onDestroy() {
        MessageBus.getDefault().unregister(this);
        if (SCREEN_RESET_PASSWORD.equals(getIntent().getStringExtra(EXTRA_SCREEN))) {
            unregisterReceiver(resultReceiver);
        }
        super.onDestroy();
    }

    public final void show(BaseFragment fragment) {
        current = fragment;
        // commitAllowingStateLoss lets a screen change triggered by a late result go through after
        // state was saved, instead of throwing.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
    }

    public final AccountBinder accountBinder() {
        return QuickGameManager.getInstance().accountBinder;
    }

    public final void showWaiting() {
        waitingDialog = WaitingDialog.newInstance();
        // Each request shows a new waiting dialog, which a result or the back key dismisses
        // through hideWaiting.
        waitingDialog.show(getSupportFragmentManager(), "");
    }

    public final void hideWaiting() {
        if (waitingDialog != null) {
            waitingDialog.dismissAllowingStateLoss();
            waitingDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The shown fragment gets the back press first and consumes it by returning true.
        if (current != null && current.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onBackKey() {
        hideWaiting();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A provider's sign-in answers this activity, which started it.
        if (current instanceof ThirdPartyLoginFragment) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }

    // The login screen.

    @Override
    public void onGuestLogin() {
        showWaiting();
        accountBinder().loginRandom();
    }

    @Override
    public void onTomatoLogin(String mid, String account, String token, String permission, String loginChannel) {
        showWaiting();
        accountBinder().thirdPartyLogin(loginChannel, mid, account, token, "", false);
    }

    @Override
    public void onClose() {
        // On the login screen, closing reports a cancelled login to QuickGameManager without
        // calling finish here; other screens simply finish.
        if (current instanceof TomatoLoginFragment) {
            QuickGameManager.getInstance().onLoginCancel();
        } else {
            finish();
        }
    }

    @Override
    public void onMessage(SdkMessage msg) {
        // The bus carries all SDK results, so anything other than the four login actions is
        // ignored.
        if (!LOGIN_ACTIONS.contains(msg.action)) {
            return;
        }
        hideWaiting();
        if (!msg.success) {
            ToastUtils.showError(this, msg.payload);
            return;
        }
        // A success reports the login, shows the welcome dialog with the session's user name, and
        // finishes only once that dialog is dismissed.
        QuickGameManager.getInstance().onLoginSuccess();
        LoginSuccessDialog dialog = LoginSuccessDialog.newInstance(1, UserSession.getInstance().getUserData().getUserName());
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show(getSupportFragmentManager(), "login_success");
    }

    // A provider's sign-in, for the activity that asked.

    @Override
    public void onLoginSuccess(String openId, String passwordToken, String platformToken, String permission, String loginChannel) {
        Intent data = new Intent();
        // The second argument goes out as accountName and the third as accessToken; the requesting
        // activity reads these four extras.
        data.putExtra("openId", openId);
        data.putExtra("accountName", passwordToken);
        data.putExtra("accessToken", platformToken);
        data.putExtra("openType", loginChannel);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onLoginFailure(String why) {
        ToastUtils.show(this, why);
    }

    // The password reset.

    @Override
    public void onSubmit(String email) {
        resetAccount = email;
        showWaiting();
        accountBinder().sendVerifyCode(email, SEND_TYPE_RESET);
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onResend(String account) {
        // A resend shows no waiting dialog, but its result still arrives as EMAIL_VERIFY.
        accountBinder().sendVerifyCode(account, SEND_TYPE_RESET);
    }

    @Override
    public void onSubmit(String account, String code, String password) {
        showWaiting();
        accountBinder().resetPassword(account, code, password);
    }

    public final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideWaiting();
            boolean success = intent.getBooleanExtra(QuickGameSdkService.EXTRA_SUCCESS, false);
            String data = intent.getStringExtra(QuickGameSdkService.EXTRA_DATA);
            // A reset result finishes the screen on success and shows EXTRA_ERROR on failure,
            // while a failed code request shows EXTRA_DATA.
            if (RESET_PASSWORD.equals(intent.getAction())) {
                if (success) {
                    ToastUtils.show(LoginActivity.this, "密碼已重設");
                    finish();
                } else {
                    ToastUtils.show(LoginActivity.this, intent.getStringExtra(QuickGameSdkService.EXTRA_ERROR));
                }
            } else if (!success) {
                ToastUtils.showError(LoginActivity.this, data);
            } else if (!(current instanceof ResetPasswordFragment2)) {
                ResetPasswordFragment2 fragment = ResetPasswordFragment2.newInstance();
                fragment.setAccount(resetAccount);
                fragment.setCallback(LoginActivity.this);
                show(fragment);
            }
        }
    };
}
