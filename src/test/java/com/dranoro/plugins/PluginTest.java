/*
 * Exercises SDKControler, the game-side bridge, and the SDK it drives under Robolectric by calling
 * it as the game would. Results are checked in UnityPlayer.messages, the backend's stored events,
 * Analytics.events and Android shadows. Each test starts from SdkHost.start and a launched
 * MainActivity whose init has already answered, so singletons hold nothing from an earlier test.
 * Tests that need a user log in as a guest through the login screen via SdkHost.loginAsGuest.
 * Background results are awaited with SdkHost.waitFor, which also runs the main looper.
 */
package com.dranoro.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.torrora.android.sdk.GameSdk;
import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.bean.QGUserBindInfo;
import com.torrora.android.sdk.firebase.HWFirebaseMessagingService;
import com.torrora.android.sdk.login.ui.LoginActivity;
import com.torrora.android.sdk.manager.FloatManager;
import com.torrora.android.sdk.session.UserSession;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import analytics.Analytics;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * The only "7," substring is the roleLevel value, since serverID and serverName end in 7"
     * rather than 7,; this lets ROLE.replace("7,", ...) rewrite just the level.
     */
    static final String ROLE = "{\"roleID\":\"42\",\"roleName\":\"Kai\",\"roleLevel\":7,\"serverID\":\"7\",\"serverName\":\"S7\",\"vip\":1}";
    /**
     * Controller of the activity launched in setUp; tests pause and resume the game and read its
     * started intents through it.
     */
    ActivityController<MainActivity> game;
    SDKControler sdk;

    @Before
    public void setUp() {
        SdkHost.start();
        launch();
    }

    @After
    public void tearDown() {
        if (BackendServer.current != null) {
            SdkHost.stop();
        }
    }

    /**
     * Used by setUp and by tests that restart the host; sdk is read after launchGame, because
     * SdkHost.start clears SDKControler._instance.
     */
    void launch() {
        game = SdkHost.launchGame();
        sdk = SDKControler.GetInstance();
    }


    /**
     * Reads a named field of o through LuaCallJavaUtil, so tests can check SDKControler state that
     * has no getter.
     */
    static Object field(Object o, String name) {
        return LuaCallJavaUtil.CallGetFieldByInstance(o, name);
    }

    /** InitSDK tells the game SUCC with the device id, and FAIL with a toast when the backend is down. */
    @Test
    public void initSdk() throws Exception {
        // The first message the game gets is the init request to the server, sent before any
        // answer.
        assertEquals("MSG_SEND_TO_SERVER initSDK::{}", UnityPlayer.messages.get(0));
        assertEquals("SUCC", SdkHost.lastMessage("MSG_SDK_INIT"));
        JSONObject cb = initAnswer();
        assertEquals(GameSdk.getInstance().getDeviceId(), cb.getString("sdk_udid"));
        assertEquals("Success", cb.getString("sdkStatus"));

        // Starting and then at once stopping the backend resets the statics but leaves no server,
        // so the next launch's init gets no answer and reports FAIL, still with the device id.
        SdkHost.start();
        SdkHost.stop();
        launch();
        assertEquals("FAIL", SdkHost.lastMessage("MSG_SDK_INIT"));
        cb = initAnswer();
        assertEquals("Fail", cb.getString("sdkStatus"));
        assertEquals(GameSdk.getInstance().getDeviceId(), cb.getString("sdk_udid"));
        // The failed init also shows a toast.
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    /** LoginIn before init has answered: init runs again, only the new one answers, and one login screen opens. */
    @Test
    public void loginInBeforeInitAnswers() throws Exception {
        // Resets the state again; create() alone runs onCreate without the rest of setup, so init
        // can still be pending when LoginIn is called.
        SdkHost.start();
        game = Robolectric.buildActivity(MainActivity.class).create();
        SDKControler.GetInstance().LoginIn();
        // Submits an empty task to the SDK's worker and blocks until it has run, before the waits
        // and counts below.
        QuickGameManager.getInstance().worker.submit(() -> { }).get();
        SdkHost.waitFor(() -> SdkHost.lastMessage("MSG_SDK_INIT") != null);
        // Counting matches by prefix: exactly one MSG_SDK_INIT and one initSdkCallBack payload,
        // even though init was started twice.
        assertEquals(1, UnityPlayer.messages.stream().filter(m -> m.startsWith("MSG_SDK_INIT")).count());
        assertEquals(1, UnityPlayer.messages.stream().filter(m -> m.contains("initSdkCallBack::")).count());
        // getNextStartedActivity removes the intent it returns, so the following null shows
        // LoginActivity was started once.
        assertEquals(LoginActivity.class.getName(), shadowOf(game.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(game.get()).getNextStartedActivity());
    }

    /**
     * Takes the latest MSG_SEND_TO_SERVER payload; 17 is the length of "initSdkCallBack::", so the
     * substring is the JSON after it.
     */
    JSONObject initAnswer() throws JSONException {
        String m = SdkHost.lastMessage("MSG_SEND_TO_SERVER");
        assertTrue(m.startsWith("initSdkCallBack::"));
        return new JSONObject(m.substring(17));
    }

    /** SubmitExtraData: 2/3/4/8 keep the role and send it to the backend, the rest only parse; faults throw. */
    @Test
    public void submitExtraData() throws Exception {
        String uid = SdkHost.loginAsGuest(game);
        // Each call sets roleLevel to id + 10, and the order ends on 8, so the kept role has level
        // 18 while the id-4 call logs level 14.
        for (int id : new int[]{1, 5, 9, 2, 3, 4, 8}) {
            sdk.SubmitExtraData(ROLE.replace("7,", (id + 10) + ","), id);
        }
        QGRoleInfo role = UserSession.getInstance().getRoleInfo();
        assertEquals("42", role.getRoleId());
        assertEquals("18", role.getRoleLevel());
        assertEquals("S7", role.getServerName());
        assertEquals("1", role.getVipLevel());
        // Only ids 2, 3, 4 and 8 reach the backend, so four events arrive and index 3 comes from
        // the id-8 call.
        SdkHost.waitFor(() -> BackendServer.current.events(uid).size() == 4);
        JSONObject last = new JSONObject(BackendServer.current.events(uid).get(3));
        assertEquals("Kai", last.getString("roleName"));
        assertTrue(Analytics.events.contains("firebase:create_role roleId=42&roleName=Kai"));
        assertTrue(Analytics.events.contains("firebase:level_up 42_Kai=14"));
        assertTrue(Analytics.events.contains("firebase:vip_up vip=1"));
        assertTrue(Analytics.events.contains("firebase:level_up vip_up=1"));
        // Type 32 carries a purchase; its coin of 30 is logged to Facebook as amount 30.0 with the
        // given currency.
        sdk.SubmitExtraData("{\"cpOrderId\":\"A1\",\"coin\":30,\"itemName\":\"g\",\"itemId\":\"gem\",\"currency\":\"TWD\",\"payType\":8}", 32);
        assertTrue(Analytics.events.contains("facebook:purchase amount=30.0&currency=TWD"));

        // Malformed JSON throws straight from the parse.
        assertThrows(JSONException.class, () -> sdk.SubmitExtraData("{roleID", 1));
        // This role has no serverID, serverName or vip. The call throws, yet role_id and role_name
        // are already set, server_id keeps the earlier 7, and the session keeps the same role
        // object.
        assertThrows(JSONException.class, () -> sdk.SubmitExtraData("{\"roleID\":\"43\",\"roleName\":\"Zed\",\"roleLevel\":2}", 4));
        assertEquals("43", field(sdk, "role_id"));
        assertEquals("Zed", field(sdk, "role_name"));
        assertEquals("7", field(sdk, "server_id"));
        assertSame(role, UserSession.getInstance().getRoleInfo());
    }

    /** onSDKevent logs one key/value pair; SetSDKUsedRoleInfo keeps the role it is given. */
    @Test
    public void sdkEventAndUsedRole() {
        // Event name, key and value become the single Analytics entry "firebase:tutorial step=3".
        sdk.onSDKevent("tutorial", "step", "3");
        assertTrue(Analytics.events.contains("firebase:tutorial step=3"));
        sdk.SetSDKUsedRoleInfo("9", "S9", "77", "Ann");
        assertEquals("9", field(sdk, "server_id"));
        assertEquals("S9", field(sdk, "server_name"));
        assertEquals("77", field(sdk, "role_id"));
        assertEquals("Ann", field(sdk, "role_name"));
    }

    /** GetBindAccountType joins the bound accounts in the fixed order, "" without bind info; bind changes reach the game. */
    @Test
    public void bindAccountType() throws Exception {
        // Before any login there is no session, and the answer is "".
        assertEquals("", sdk.GetBindAccountType("x"));
        SdkHost.loginAsGuest(game);
        // A guest login with no bind info still answers "".
        assertEquals("", sdk.GetBindAccountType("x"));
        JSONObject names = new JSONObject();
        // Each platform is bound to its first two letters, e.g. google to "go".
        for (String p : new String[]{"play", "naver", "line", "vk", "email", "gamecenter", "twitter", "facebook", "google"}) {
            names.put(p, p.substring(0, 2));
        }
        // A key that is not a known platform adds nothing to the answer.
        names.put("tomato", "t");
        UserSession.getInstance().setBindInfo(QGUserBindInfo.generateFromJson(names));
        // Each bound platform adds "name" plus its value, in the order google back to play, the
        // reverse of the array above; tomato is absent.
        assertEquals("namegonamefanametwnameganameemnamevknamelinamenanamepl", sdk.GetBindAccountType("x"));
        // Once vk's value is empty, the bind-change callback sends MSG_bind as the string above
        // without its "namevk" part.
        names.put("vk", "");
        QuickGameManager.getInstance().userBindCallback.onBindInfoChanged("1", true, null);
        SdkHost.waitFor(() -> SdkHost.lastMessage("MSG_bind") != null);
        assertEquals("namegonamefanametwnameganameemnamelinamenanamepl", SdkHost.lastMessage("MSG_bind"));
    }

    /** A push message reaches the game's callback, which posts a notification; a data-only one posts none. */
    @Test
    public void pushMessage() {
        // A data-only bundle carries no notification keys; it must post nothing.
        Bundle data = new Bundle();
        data.putString("score", "9");
        new HWFirebaseMessagingService().onMessageReceived(new RemoteMessage(data));
        // The gcm.n.* keys are how a Firebase notification payload appears in a message bundle:
        // gcm.n.e marks it, and title and body fill it.
        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "Hi");
        b.putString("gcm.n.body", "Come back");
        new HWFirebaseMessagingService().onMessageReceived(new RemoteMessage(b));
        List<Notification> all = shadowOf((NotificationManager) game.get().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // One notification in all, from the second message.
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
    }

    /** Pause takes the float view off the game window while logged in, resume shows it again; not before login. */
    @Test
    public void lifecycle() {
        // Before login there is no float view, and pause and resume create none.
        game.pause().resume();
        assertNull(FloatManager.getInstance().normalView);
        SdkHost.loginAsGuest(game);
        assertTrue(FloatManager.getInstance().normalView.isAttachedToWindow());
        View old = FloatManager.getInstance().normalView;
        // Pause both clears the reference and detaches the old view.
        game.pause();
        assertNull(FloatManager.getInstance().normalView);
        assertFalse(old.isAttachedToWindow());
        game.resume();
        // Reattaching happens on the main looper after resume, hence the wait; the new view's
        // context is the game activity.
        SdkHost.waitFor(() -> FloatManager.getInstance().normalView.isAttachedToWindow());
        assertSame(game.get(), FloatManager.getInstance().normalView.getContext());
    }

    /** GetDevicesInfo reports the device as JSON; getUDID is stable and kept in the prefs. */
    @Test
    public void devicesInfo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // ANDROID_ID is set before Init, since the udid is derived from it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        AndroidDevicesInfo info = new AndroidDevicesInfo();
        info.Init(app);
        JSONObject j = new JSONObject(info.GetDevicesInfo());
        // Expected udid: the name-based (MD5) UUID of the ANDROID_ID's UTF-8 bytes.
        String udid = UUID.nameUUIDFromBytes("abc123".getBytes("utf8")).toString();
        assertEquals(udid, j.getString("udid"));
        assertTrue(j.getString("device_model").startsWith(Build.BRAND + "#" + Build.MODEL + "#"));
        assertEquals(Build.VERSION.RELEASE, j.getString("os_ver"));
        assertEquals(2, j.getInt("group_id"));
        assertEquals("android", j.getString("os_name"));
        // Init also saves the udid in gank_device_id.xml under gank_device_id.
        assertEquals(udid, app.getSharedPreferences("gank_device_id.xml", 0).getString("gank_device_id", null));
        // With a changed ANDROID_ID a new instance still answers the saved udid, so the stored
        // value takes precedence over a new derivation.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "other");
        AndroidDevicesInfo again = new AndroidDevicesInfo();
        again.Init(app);
        assertEquals(udid, again.getUDID());
    }
}
