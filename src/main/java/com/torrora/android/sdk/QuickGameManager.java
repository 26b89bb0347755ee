/*
 * Drives the SDK for the game through one shared instance. init binds QuickGameSdkService once for
 * each of four binder actions and registers one receiver for payment broadcasts. It then runs the
 * product init request on a single worker thread and posts the outcome to the main thread. Each
 * binder is stored as it connects. Once the payment binder is connected, a user is logged in and
 * onCreate has asked for it, unfinished store purchases are sent for verification. Login, logout
 * and payment results go back through the SDKCallback and QGPaymentCallback the game supplied.
 * onDestroy undoes init and voids any init still running.
 */
package com.torrora.android.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.torrora.android.sdk.account.AccountInfo;
import com.torrora.android.sdk.account.AccountStore;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.bean.QGUserBindInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.event.MessageBus;
import com.torrora.android.sdk.event.SdkMessage;
import com.torrora.android.sdk.firebase.FirebaseManager;
import com.torrora.android.sdk.firebase.HWFirebaseCallback;
import com.torrora.android.sdk.http.ApiClient;
import com.torrora.android.sdk.http.RequestBuilder;
import com.torrora.android.sdk.login.ui.LoginActivity;
import com.torrora.android.sdk.manager.FloatManager;
import com.torrora.android.sdk.model.QGUserHolder;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.account.AccountBinder;
import com.torrora.android.sdk.service.account.DataDeliverHelper;
import com.torrora.android.sdk.service.account.FacebookBinder;
import com.torrora.android.sdk.service.account.PaymentBinder;
import com.torrora.android.sdk.service.account.UserCenterBinder;
import com.torrora.android.sdk.session.UserSession;
import com.torrora.android.sdk.usercenter.UserCenterActivity;
import com.torrora.android.sdk.utils.log.QGLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.Analytics;
import store.PlayStore;

/**
 * The SDK's entry point for the game: init, login, logout, pay, role data, the user center and
 * the analytics calls. It binds the SDK service and drives its binders.
 */
public class QuickGameManager {
    /**
     * The game's main listener. It hears the init outcome, each login result with a holder marking
     * success, failure or cancel, each logout, and each subscription purchase that completed.
     */
    public interface SDKCallback {
        void onLogout();
        void onLoginFinished(QGUserData userData, QGUserHolder holder);
        void onInitFinished(boolean isInit);
        /**
         * Called only from the payment receiver, after a successful subscription order, with both
         * flags set to true.
         */
        void onGooglePlaySub(String productId, String orderId, boolean isSub, boolean isConfirm);
    }

    public interface QGUserBindCallback {
        void onBindInfoChanged(String uid, boolean isBindUnBindSuccess, QGUserBindInfo bindInfo);
        void onexitUserCenter();
    }

    /**
     * Each call on it comes after payCallback has been cleared, so later broadcasts for the same
     * order find no callback and are dropped.
     */
    public interface QGPaymentCallback {
        void onPaySuccess(String sdkOrderCode, String orderCode, String skuType, String extStr);
        void onPayFailed(String sdkOrderCode, String orderCode, String skuType);
        void onPayCancel(String sdkOrderCode, String orderCode, String skuType);
    }

    /**
     * The receiver treats these three actions as follows. On success, PAY_ORDER starts the store
     * purchase. VERIFY_ON_START is handled on its own and consumes the order named in its answer.
     * Any other successful action, such as VERIFY_GOOGLE_PLAY, completes the pending order.
     */
    public static final String PAY_ORDER = "com.torrora.android.sdk.PAY_ORDER";
    public static final String VERIFY_GOOGLE_PLAY = "com.torrora.android.sdk.VERIFY_GOOGLE_PLAY";
    public static final String VERIFY_ON_START = "com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_START";
    /**
     * Action of the MessageBus message that answers autoLoginWithoutView; it is not one of the
     * broadcast actions.
     */
    public static final String AUTO_LOGIN_WITHOUT_VIEW = "com.torrora.android.sdk.AUTO_LOGIN_WITHOUT_VIEW";

    public static final QuickGameManager instance = new QuickGameManager();

    /**
     * Posts work to the main thread, where the init result and its callback are applied.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single background thread, so init requests and role deliveries run one at a time in the
     * order they were submitted.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds one connection per bound action. onDestroy uses it to unbind each connection and to
     * tell whether init registered the receiver.
     */
    public final List<ServiceConnection> connections = new ArrayList<>();
    public SDKCallback sdkCallback;
    public QGUserBindCallback userBindCallback;
    public HWFirebaseCallback firebaseCallback;
    public Activity activity;
    /**
     * True only after the latest init's backend answer carried result true. freeLogin does nothing
     * while it is false.
     */
    public boolean initialized;
    /**
     * Counts init and onDestroy calls. A posted init result is applied only if the counter still
     * equals the value that init captured.
     */
    public int initRun;
    /**
     * Set by onCreate and cleared when verification runs, so history orders are verified at most
     * once per onCreate.
     */
    public boolean verifyHistoryPending;
    public AccountBinder accountBinder;
    public PaymentBinder paymentBinder;
    public UserCenterBinder userCenterBinder;
    public FacebookBinder facebookBinder;
    /**
     * State of the single order in progress; a new pay call replaces all three fields.
     */
    public QGOrderInfo payOrder;
    public Activity payActivity;
    public QGPaymentCallback payCallback;

    public static QuickGameManager getInstance() {
        return instance;
    }

    /**
     * Binds the SDK service and asks the backend to initialise the product; the callback hears
     * the outcome on the main thread.
     */
    public void init(final Activity activity, String productCode, SDKCallback callback) {
        this.activity = activity;
        this.sdkCallback = callback;
        GameSdk.getInstance().setContext(activity);
        GameSdk.getInstance().productCode = productCode;
        Context app = activity.getApplicationContext();
        // Registered on the application context, because onDestroy unregisters from that same
        // context.
        register(app, payReceiver, PAY_ORDER, VERIFY_GOOGLE_PLAY, VERIFY_ON_START);
        // Each binder's class name becomes the intent action, so the service can return a
        // different binder for each action. All four connections report to onBinderConnected,
        // which sorts the binders by type.
        for (Class<?> binder : new Class<?>[]{AccountBinder.class, PaymentBinder.class, UserCenterBinder.class, FacebookBinder.class}) {
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    onBinderConnected(service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            connections.add(connection);
            app.bindService(new Intent(app, QuickGameSdkService.class).setAction(binder.getName()), connection, Context.BIND_AUTO_CREATE);
        }
        // For example, init raises initRun to 1 and captures 1. If onDestroy or a second init
        // raises it to 2 before the response arrives, the posted check fails and neither
        // initialized nor the callback is touched.
        final int run = ++initRun;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    JSONObject resp = ApiClient.initProduct(RequestBuilder.build(activity, null));
                    // A failed request or a missing field throws and is logged. That leaves ok
                    // false, so the callback hears false.
                    if (resp.getBoolean("result")) {
                        GameSdk.userAgreement = resp.getJSONObject("data").getString("userAgreement");
                        ok = true;
                    }
                } catch (Exception e) {
                    QGLog.LogException(e);
                }
                final boolean result = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (run != initRun) {
                            return;
                        }
                        initialized = result;
                        sdkCallback.onInitFinished(result);
                    }
                });
            }
        });
    }

    public final void onBinderConnected(IBinder binder) {
        if (binder instanceof AccountBinder) {
            accountBinder = (AccountBinder) binder;
        } else if (binder instanceof PaymentBinder) {
            paymentBinder = (PaymentBinder) binder;
            // The payment binder may connect after login, so a pending history verification is
            // tried again here.
            verifyHistoryOrders();
        } else if (binder instanceof UserCenterBinder) {
            userCenterBinder = (UserCenterBinder) binder;
        } else if (binder instanceof FacebookBinder) {
            facebookBinder = (FacebookBinder) binder;
        }
    }

    /**
     * Registers a receiver for the service's result broadcasts, which only this app sends.
     */
    public static void register(Context context, BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // From API 33 the receiver is registered as not exported; older versions use the plain
        // registration.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void setUserBindCallback(QGUserBindCallback callback) {
        this.userBindCallback = callback;
    }

    public void setFirbMsgCallback(Context context, HWFirebaseCallback callback) {
        this.firebaseCallback = callback;
    }

    /**
     * When the SDK starts, the store's purchases that were never verified are verified again,
     * for the user who logs in.
     */
    public void onCreate(Activity activity) {
        verifyHistoryPending = true;
        verifyHistoryOrders();
    }

    public final void verifyHistoryOrders() {
        // All three conditions must hold. Because onCreate, onBinderConnected and onLoginSuccess
        // all call this method, whichever of them meets the last condition starts the run.
        if (!verifyHistoryPending || paymentBinder == null || !UserSession.getInstance().isLoggedIn()) {
            return;
        }
        // Cleared before sending, so later triggers within the same onCreate do not send the
        // purchases again.
        verifyHistoryPending = false;
        for (PlayStore.Purchase purchase : PlayStore.unfinishedPurchases()) {
            paymentBinder.verifyHistoryOrder(purchase.data, purchase.signature, purchase.orderNo);
        }
    }

    public String getDeviceId(Activity activity) {
        return GameSdk.getInstance().getDeviceId();
    }

    /**
     * Logs in with the stored login token, or shows the login screen when there is none. Does
     * nothing before init has succeeded.
     */
    public void freeLogin(Activity activity) {
        if (!initialized) {
            return;
        }
        this.activity = activity;
        // A null or empty saved token means there is no saved login, so the login screen is shown
        // instead.
        String token = AccountStore.getInstance().getAccountInfo().getLoginToken();
        if (TextUtils.isEmpty(token)) {
            activity.startActivity(new Intent(activity, LoginActivity.class));
            return;
        }
        // Registered before the request so the answer cannot arrive unheard. The receiver removes
        // itself on the first matching message, so each attempt has one listener.
        MessageBus.getDefault().register(new MessageBus.Receiver() {
            @Override
            public void onMessage(SdkMessage msg) {
                if (!AUTO_LOGIN_WITHOUT_VIEW.equals(msg.action)) {
                    return;
                }
                MessageBus.getDefault().unregister(this);
                if (msg.success) {
                    onLoginSuccess();
                } else {
                    // Only a token the backend refused is dropped; a failed connection keeps it.
                    if (msg.payload != null) {
                        forgetLoginToken();
                    }
                    sdkCallback.onLoginFinished(null, new QGUserHolder(QGUserHolder.LOGIN_FAIL));
                }
            }
        });
        accountBinder.autoLoginWithoutView(token);
    }

    public void onLoginSuccess() {
        // The session is marked logged in before verifyHistoryOrders runs, because that method
        // requires a logged-in user.
        UserSession.getInstance().setLoggedIn(true);
        FloatManager.getInstance().show(activity);
        verifyHistoryOrders();
        sdkCallback.onLoginFinished(UserSession.getInstance().getUserData(), new QGUserHolder(QGUserHolder.LOGIN_SUCCESS));
    }

    public void onLoginCancel() {
        sdkCallback.onLoginFinished(null, new QGUserHolder(QGUserHolder.LOGIN_CANCEL));
    }

    public final void forgetLoginToken() {
        AccountInfo info = AccountStore.getInstance().getAccountInfo();
        info.setLoginToken(null);
        AccountStore.getInstance().saveAccountInfo();
    }

    /**
     * Clears the session and the saved login token, so the next freeLogin shows the login screen
     * instead of logging in automatically.
     */
    public void logout(Activity activity) {
        UserSession session = UserSession.getInstance();
        session.clear();
        session.setAuthToken(null);
        session.setLoggedIn(false);
        forgetLoginToken();
        FloatManager.getInstance().hide();
        sdkCallback.onLogout();
    }

    public QGUserBindInfo getUserBindInfo() {
        return UserSession.getInstance().getBindInfo();
    }

    public void enterUserCenter(Activity activity) {
        activity.startActivity(new Intent(activity, UserCenterActivity.class));
    }

    public void updateRoleInfo(boolean isCreate, QGRoleInfo roleInfo) {
        // Function codes sent to the backend: 1 for a created role, 2 for an updated role and 3
        // for a submitted role.
        deliverRole(isCreate ? 1 : 2, roleInfo);
    }

    public void submitRoleInfo(String roleId, QGRoleInfo roleInfo) {
        deliverRole(3, roleInfo);
    }

    /**
     * Keeps the role in the session and sends it to the backend off the main thread.
     */
    public final void deliverRole(final int funcCode, QGRoleInfo role) {
        UserSession.getInstance().setRoleInfo(role);
        final JSONObject evt = new JSONObject();
        try {
            QGUserData user = UserSession.getInstance().getUserData();
            // Without a logged-in user the event carries an empty uid rather than failing.
            evt.put("uid", user == null ? "" : user.getUid());
            evt.put("roleId", role.getRoleId());
            evt.put("roleName", role.getRoleName());
            evt.put("roleLevel", role.getRoleLevel());
            evt.put("serverId", role.getServerId());
            evt.put("serverName", role.getServerName());
            evt.put("vipLevel", role.getVipLevel());
        } catch (Exception e) {
            QGLog.LogException(e);
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                DataDeliverHelper.dataDeliverEvent(GameSdk.getInstance().getContext(), funcCode, evt.toString());
            }
        });
    }

    /**
     * Creates the order on the backend; the order's broadcasts carry the rest: the store's
     * purchase, its verification and the callback.
     */
    public void pay(Activity activity, QGOrderInfo orderInfo, QGRoleInfo roleInfo, QGPaymentCallback callback) {
        // Kept in fields because the result arrives later, as broadcasts handled by payReceiver.
        payOrder = orderInfo;
        payActivity = activity;
        payCallback = callback;
        paymentBinder.createOrder(orderInfo, roleInfo);
    }

    public final BroadcastReceiver payReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the success extra counts as a failure.
            boolean success = intent.getBooleanExtra(QuickGameSdkService.EXTRA_SUCCESS, false);
            // Start-up verifications do not belong to the current order. On success the purchase
            // named in the answer is consumed, and no callback is called.
            if (VERIFY_ON_START.equals(intent.getAction())) {
                try {
                    if (success) {
                        JSONObject answer = new JSONObject(intent.getStringExtra(QuickGameSdkService.EXTRA_DATA));
                        PlayStore.consume(answer.getJSONObject("data").getString("orderNo"));
                    }
                } catch (JSONException e) {
                    QGLog.LogException(e);
                }
                return;
            }
            // Copied first so the purchase listener keeps this order's callback and order even
            // after the fields are cleared or replaced.
            final QGPaymentCallback callback = payCallback;
            final QGOrderInfo order = payOrder;
            // When no order is pending or the order has already finished, the broadcast is
            // ignored.
            if (callback == null) {
                return;
            }
            if (!success) {
                payCallback = null;
                callback.onPayFailed(order.getQkOrderNo(), order.getProductOrderId(), order.getSkuType());
            } else if (PAY_ORDER.equals(intent.getAction())) {
                // The order was created, so the store purchase starts. A completed purchase goes
                // to the payment binder for verification, and its successful answer arrives as
                // another broadcast that lands in the last branch.
                PlayStore.purchase(payActivity, order.getGoodsId(), order.getSkuType(), order.getQkOrderNo(), new PlayStore.Listener() {
                    @Override
                    public void onPurchased(PlayStore.Purchase purchase) {
                        paymentBinder.verifyGooglePlay(purchase.data, purchase.signature, purchase.orderNo);
                    }

                    @Override
                    public void onUnpaid() {
                        payCallback = null;
                        callback.onPayFailed(order.getQkOrderNo(), order.getProductOrderId(), order.getSkuType());
                    }

                    @Override
                    public void onCancelled() {
                        payCallback = null;
                        callback.onPayCancel(order.getQkOrderNo(), order.getProductOrderId(), order.getSkuType());
                    }
                });
            } else {
                // Cleared before the callback so a repeated broadcast cannot report the order
                // twice. The purchase is consumed under the SDK's order number.
                payCallback = null;
                PlayStore.consume(order.getQkOrderNo());
                callback.onPaySuccess(order.getQkOrderNo(), order.getProductOrderId(), order.getSkuType(), order.getExtrasParams());
                // A subscription also informs the main callback, with the goods id and the SDK
                // order number.
                if ("subs".equals(order.getSkuType())) {
                    sdkCallback.onGooglePlaySub(order.getGoodsId(), order.getQkOrderNo(), true, true);
                }
            }
        }
    };

    public FirebaseManager getFirebaseManager(Activity activity) {
        return new FirebaseManager(activity);
    }

    public void logEvent(String eventName, Bundle bundle) {
        StringBuilder params = new StringBuilder();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Keys level=5 and coin=10 give "level=5&coin=10", in the bundle's key order. A
                // null or empty bundle sends an empty string.
                params.append(params.length() == 0 ? "" : "&").append(key).append('=').append(bundle.get(key));
            }
        }
        Analytics.logEvent("firebase", eventName, params.toString());
    }

    public void logCreateRoleEvent(String roleId, String roleName) {
        Analytics.logEvent("firebase", "create_role", "roleId=" + roleId + "&roleName=" + roleName);
    }

    public void logInitiateCheckoutEvent(String contentType, String contentId, String skuType, int numItems,
                                         boolean paymentInfoAvailable, String currency, double totalPrice) {
        Analytics.logEvent("facebook", "initiated_checkout", "contentId=" + contentId + "&contentType=" + contentType
                + "&skuType=" + skuType + "&numItems=" + numItems + "&paymentInfoAvailable=" + paymentInfoAvailable
                + "&currency=" + currency + "&price=" + totalPrice);
    }

    public void logPurchaseEvent(String productId, String currency, double price) {
        Analytics.logEvent("firebase", "purchase", "productId=" + productId + "&currency=" + currency + "&price=" + price);
    }

    public void logFbPurchase(double amount, String currency, Bundle parameters) {
        Analytics.logEvent("facebook", "purchase", "amount=" + amount + "&currency=" + currency);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onStart(Activity activity) {
    }

    /**
     * The float button lives on the game's window: shown again when the game comes back while a
     * user is logged in, taken off while it is paused.
     */
    public void onResume(Activity activity) {
        // Keeps the activity in front, so the float button and a later login success use the
        // window being shown.
        this.activity = activity;
        if (UserSession.getInstance().isLoggedIn()) {
            FloatManager.getInstance().show(activity);
        }
    }

    public void onPause(Activity activity) {
        // Hidden on every pause; onResume shows it again only while a user is logged in.
        FloatManager.getInstance().hide();
    }

    public void onStop(Activity activity) {
    }

    /**
     * Unbinds the service; init must run again before the SDK is used, and an init still running answers no one.
     */
    public void onDestroy(Activity activity) {
        FloatManager.getInstance().hide();
        Context app = activity.getApplicationContext();
        // Only init registers the receiver, and init also fills connections, so a non-empty list
        // means there is a receiver to unregister.
        if (!connections.isEmpty()) {
            app.unregisterReceiver(payReceiver);
        }
        for (ServiceConnection connection : connections) {
            app.unbindService(connection);
        }
        connections.clear();
        // Voids any init still on the worker, because its check against initRun now fails.
        initRun++;
        initialized = false;
        // Dropping the binders makes verifyHistoryOrders wait until a new init connects the
        // payment binder again.
        accountBinder = null;
        paymentBinder = null;
        userCenterBinder = null;
        facebookBinder = null;
    }
}
