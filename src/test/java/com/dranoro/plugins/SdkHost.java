/*
 * Builds and drives the host around the SDK for the tests and the start example. start must run
 * first: it starts BackendServer and resets the static singletons and queues an earlier run left
 * behind. It also registers QuickGameSdkService's binders with Robolectric, so the SDK's
 * bindService calls connect. launchGame and loginAsGuest then act as the activity lifecycle and
 * the player would. waitFor and lastMessage let callers wait on and read the messages sent to the
 * game through UnityPlayer.messages.
 */
package com.dranoro.plugins;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;



import com.torrora.android.sdk.GameSdk;
import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.account.AccountStore;
import com.torrora.android.sdk.event.MessageBus;
import com.torrora.android.sdk.login.ui.LoginActivity;
import com.torrora.android.sdk.manager.FloatManager;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.account.AccountBinder;
import com.torrora.android.sdk.service.account.FacebookBinder;
import com.torrora.android.sdk.service.account.PaymentBinder;
import com.torrora.android.sdk.service.account.UserCenterBinder;
import com.torrora.android.sdk.session.UserSession;
import com.unity3d.player.UnityPlayer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import analytics.Analytics;
import backend.BackendServer;
import store.PlayStore;

/**
 * Plays the Android host's part for tests and the start example: the backend stand-in, the
 * SDK service that bindService reaches, a clean state and a launched game activity.
 */
public class SdkHost {
    /**
     * Created anew by each start; its onBind results are what the SDK's bindService calls receive.
     */
    public static QuickGameSdkService service;

    /** A clean process: the backend started anew, the static state reset, the service bound. */
    public static void start() {
        BackendServer.start();
        // Statics are reset by hand, so no value set by an earlier test or start reaches this one.
        SDKControler._instance = null;
        MainActivity.instance = null;
        QuickGameManager qgm = QuickGameManager.getInstance();
        qgm.connections.clear();
        qgm.initialized = false;
        qgm.payCallback = null;
        qgm.firebaseCallback = null;
        qgm.userBindCallback = null;
        // A new session replaces the holder's instance, dropping user data, token, role and bind
        // info together.
        UserSession.SessionHolder.instance = new UserSession();
        AccountStore.getInstance().accountInfo = null;
        FloatManager.getInstance().activity = null;
        FloatManager.getInstance().normalView = null;
        FloatManager.getInstance().hideView = null;
        FloatManager.getInstance().menuView = null;
        FloatManager.isOnLeft = true;
        GameSdk.userAgreement = null;
        MessageBus.getDefault().receivers.clear();
        UnityPlayer.messages.clear();
        Analytics.events.clear();
        // The store answers UNPAID by default, and purchases an earlier run left unfinished are
        // consumed, so none remains for the next pay flow.
        PlayStore.setAnswer(PlayStore.UNPAID);
        for (PlayStore.Purchase p : PlayStore.unfinishedPurchases()) {
            PlayStore.consume(p.orderNo);
        }
        Application app = RuntimeEnvironment.getApplication();
        GameSdk.getInstance().setContext(app);
        // productCode comes from the app's product_code string resource.
        GameSdk.getInstance().productCode = app.getString(R.string.product_code);
        // create() runs the service's onCreate; this one instance serves all four binders below.
        service = Robolectric.buildService(QuickGameSdkService.class).create().get();
        // Robolectric answers a bindService only for an equal intent, so each binder is keyed by
        // this component with its class name as the action.
        for (Class<?> binder : new Class<?>[]{AccountBinder.class, PaymentBinder.class, UserCenterBinder.class, FacebookBinder.class}) {
            Intent intent = new Intent(app, QuickGameSdkService.class).setAction(binder.getName());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, QuickGameSdkService.class), service.onBind(intent));
        }
    }

    /**
     * Stopping with no backend running does nothing.
     */
    public static void stop() {
        if (BackendServer.current != null) {
            BackendServer.current.stop();
        }
    }

    /** Launches the game's activity and waits until the SDK's init has answered. */
    public static ActivityController<MainActivity> launchGame() {
        // setup() drives the activity through create, start, resume and visible, so the game's
        // init begins; the wait ends on the first MSG_SDK_INIT, whether SUCC or FAIL.
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> UnityPlayer.messages.stream().anyMatch(m -> m.startsWith("MSG_SDK_INIT")));
        return game;
    }

    /** Logs in as a guest as the player does: LoginIn, tick the agreement, tap guest; answers the uid. */
    public static String loginAsGuest(ActivityController<MainActivity> game) {
        // Clearing first means lastMessage("loginSuccess") can find only this login's answer.
        UnityPlayer.messages.clear();
        SDKControler.GetInstance().LoginIn();
        // The login screen is built from the intent the game started, which getNextStartedActivity
        // also removes from the queue.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(game.get()).getNextStartedActivity()).setup();
        login.get().findViewById(com.torrora.android.sdk.R.id.cb_tomato_agree).performClick();
        login.get().findViewById(com.torrora.android.sdk.R.id.ll_guest).performClick();
        waitFor(() -> lastMessage("loginSuccess") != null);
        // Takes the login activity through pause, stop and destroy once the login has answered.
        login.pause().stop().destroy();
        // The payload starts with the uid before "::", e.g. "u1::rest" gives "u1".
        return lastMessage("loginSuccess").split("::")[0];
    }

    /** Runs the main thread until the condition holds, as background work answers. */
    public static void waitFor(BooleanSupplier condition) {
        // Ten-second limit. Each pass idles the main looper so posted callbacks run, checks the
        // condition, then sleeps 5 ms so background threads can advance; a timeout fails with
        // "timed out", and an interrupt becomes an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The last message the game received by that method name, or null. */
    public static String lastMessage(String method) {
        // Messages read "method payload", and the method must be followed by a space, so a longer
        // method name with the same prefix doesn't match. Later matches overwrite earlier ones, so
        // the last wins; e.g. "MSG_SDK_INIT SUCC" gives "SUCC".
        String found = null;
        for (String m : UnityPlayer.messages) {
            if (m.startsWith(method + " ")) {
                found = m.substring(method.length() + 1);
            }
        }
        return found;
    }
}
