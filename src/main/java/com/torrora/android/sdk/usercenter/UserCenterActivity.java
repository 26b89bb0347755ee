/*
 * Builds the user center screen in code: one row per provider under a title, then a reset-password
 * button and a close button. A bind button opens the login screen's third-party page for a result
 * and passes the returned account to the user center binder; an unbind button sends the stored
 * account name and open type to that binder. Both requests answer through broadcasts that the
 * receiver turns into new bind info, a redraw and a report to the game's bind callback, which also
 * hears when the screen is destroyed.
 */
package com.torrora.android.sdk.usercenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.R;
import com.torrora.android.sdk.bean.QGUserBindInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.login.ui.LoginActivity;
import com.torrora.android.sdk.resetpassword.view.ToastUtils;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.session.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user center: each provider's bind state, with bind (the provider's sign-in, then the
 * backend) and unbind, and the password reset. The game hears of each bind result and of leaving.
 */
public class UserCenterActivity extends Activity {
    public static final String THIRD_LOGIN_BIND = "com.torrora.android.sdk.THIRD_LOGIN_BIND";
    public static final String THIRD_LOGIN_UNBIND = "com.torrora.android.sdk.THIRD_LOGIN_UNBIND";
    /**
     * Request code of the bind sign-in; only results under it are passed on to the binder.
     */
    public static final int REQUEST_BIND = 701;
    /** Provider, its open type and the name shown. */
    public static final String[][] PROVIDERS = {{"google", "8", "Google"}, {"facebook", "6", "Facebook"},
            {"line", "11", "LINE"}, {"twitter", "10", "Twitter"}};

    /**
     * Holds the provider rows only, so render can clear and rebuild them without touching the
     * title or buttons.
     */
    public LinearLayout rows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("會員中心");
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        root.addView(title);
        root.addView(rows);
        root.addView(button(this, "重設密碼", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserCenterActivity.this, LoginActivity.class)
                        .putExtra(LoginActivity.EXTRA_SCREEN, LoginActivity.SCREEN_RESET_PASSWORD));
            }
        }));
        root.addView(button(this, "關閉", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }));
        setContentView(root);
        // Registered for both bind and unbind actions before the first render; onDestroy
        // unregisters the same receiver.
        QuickGameManager.register(this, receiver, THIRD_LOGIN_BIND, THIRD_LOGIN_UNBIND);
        render();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        QuickGameManager.QGUserBindCallback callback = QuickGameManager.getInstance().userBindCallback;
        if (callback != null) {
            // Tells the game the user center is gone on every destroy, including a close by the
            // button.
            callback.onexitUserCenter();
        }
        super.onDestroy();
    }

    /** A plain button of the SDK's code-built screens. */
    public static Button button(Context context, String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    public final QGUserBindInfo bindInfo() {
        QGUserBindInfo info = UserSession.getInstance().getBindInfo();
        // With no stored bind info an empty one is used, so every provider shows as unbound.
        return info == null ? new QGUserBindInfo() : info;
    }

    /**
     * One row per provider: its state and the button that changes it.
     */
    public void render() {
        // Clearing first keeps the redraw after each broadcast from stacking duplicate rows.
        rows.removeAllViews();
        QGUserBindInfo info = bindInfo();
        for (final String[] provider : PROVIDERS) {
            LinearLayout row = new LinearLayout(this);
            TextView state = new TextView(this);
            // Captured per row at draw time: the button acts on the state it showed until the next
            // render.
            final boolean bound = info.bound(provider[0]);
            state.setText(provider[2] + "：" + (bound ? "已綁定 " + info.name(provider[0]) : "未綁定"));
            row.addView(state);
            row.addView(button(UserCenterActivity.this, bound ? "解除綁定" : "綁定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bound) {
                        // Unbind reads the account name afresh from the session and sends the
                        // provider's open type, for example 8 for google.
                        QuickGameManager.getInstance().userCenterBinder.unbindThirdLogin(bindInfo().name(provider[0]), provider[1]);
                    } else {
                        startActivityForResult(new Intent(UserCenterActivity.this, LoginActivity.class)
                                .putExtra(LoginActivity.EXTRA_SCREEN, LoginActivity.SCREEN_THIRD_PARTY)
                                .putExtra(LoginActivity.EXTRA_PROVIDER, provider[0]), REQUEST_BIND);
                    }
                }
            }));
            rows.addView(row);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed sign-in returns another result code and sends nothing to the
        // backend.
        if (requestCode == REQUEST_BIND && resultCode == RESULT_OK) {
            // The openId, accountName, openType and accessToken extras are passed in that order,
            // with an empty final argument.
            QuickGameManager.getInstance().userCenterBinder.bindThirdLogin(data.getStringExtra("openId"),
                    data.getStringExtra("accountName"), data.getStringExtra("openType"), data.getStringExtra("accessToken"), "");
        }
    }

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra(QuickGameSdkService.EXTRA_SUCCESS, false);
            String data = intent.getStringExtra(QuickGameSdkService.EXTRA_DATA);
            try {
                if (success) {
                    // A success answer's data is the new bind info as JSON and replaces the
                    // session's copy.
                    UserSession.getInstance().setBindInfo(QGUserBindInfo.generateFromJson(new JSONObject(data)));
                } else {
                    ToastUtils.showError(UserCenterActivity.this, data);
                }
            } catch (JSONException e) {
                // Unparsable success data shows the connect-service message and leaves the old
                // bind info.
                ToastUtils.show(UserCenterActivity.this, getString(R.string.qg_err_connect_service));
            }
            // Redrawn after every answer, success or not.
            render();
            QGUserData user = UserSession.getInstance().getUserData();
            QuickGameManager.QGUserBindCallback callback = QuickGameManager.getInstance().userBindCallback;
            if (callback != null) {
                // The reported success is the broadcast's flag, even when its data failed to
                // parse; with no user the uid is empty.
                callback.onBindInfoChanged(user == null ? "" : user.getUid(), success, bindInfo());
            }
        }
    };
}
