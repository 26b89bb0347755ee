/*
 * Tests AccountBinder and UserCenterBinder, obtained from the SDK service's onBind, against the
 * host's local backend. Results arrive two ways: SdkMessage events on the MessageBus, collected in
 * bus, and broadcasts for the registered actions, collected in got. take waits for a match and
 * removes it, so each assertion consumes one result in arrival order, and an empty list afterwards
 * shows that nothing extra was sent. errorPaths stops the host and puts fake servers on the
 * backend's port that always return one fixed body.
 */
package com.torrora.android.sdk.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dranoro.plugins.SdkHost;
import com.sun.net.httpserver.HttpServer;
import com.torrora.android.sdk.GameSdk;
import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.R;
import com.torrora.android.sdk.account.AccountStore;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.event.MessageBus;
import com.torrora.android.sdk.event.SdkMessage;
import com.torrora.android.sdk.service.account.AccountBinder;
import com.torrora.android.sdk.service.account.UserCenterBinder;
import com.torrora.android.sdk.session.UserSession;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountBinderTest {
    /**
     * Prefix of every action name; tests name actions without it and the helpers add it.
     */
    static final String P = "com.torrora.android.sdk.";
    /**
     * Data some calls report when they fail before reaching the backend, such as binding an email
     * with no session.
     */
    static final String ZERO = "{\"id\":0,\"message\":\"\"}";
    /**
     * Copy-on-write lists let callbacks add entries while take streams over them, without
     * ConcurrentModificationException.
     */
    static final List<Intent> got = new CopyOnWriteArrayList<>();
    static final List<SdkMessage> bus = new CopyOnWriteArrayList<>();
    static HttpServer fake;
    /**
     * The localized connect-error text, which the expected errors are compared against.
     */
    static String conn;
    AccountBinder ab;

    static void begin() {
        SdkHost.start();
        got.clear();
        bus.clear();
        // Collects every bus message; the list is cleared just above so each test starts with
        // none.
        MessageBus.getDefault().register(bus::add);
        Context app = RuntimeEnvironment.getApplication();
        conn = app.getString(R.string.qg_err_connect_service);
        // Prefixing P and putting P after every space turns "LOGIN_RAND EMAIL_VERIFY" into
        // "com.torrora.android.sdk.LOGIN_RAND com.torrora.android.sdk.EMAIL_VERIFY" before the
        // split; the receiver records every broadcast with these actions.
        String actions = "LOGIN_RAND EMAIL_VERIFY RESET_PASSWORD USER_AGREEMENT CHECK_REG_VISITOR GUEST_REGIST_EMAIL GET_CDKEY_SUCCESS"
                + " GET_CDKEY_FAIL GET_USERINFO GET_USERINFO_ERROR MODIYF_PASSWORD THIRD_LOGIN_BIND THIRD_LOGIN_UNBIND"
                + " PAY_ORDER VERIFY_GOOGLE_PLAY VERIFY_GOOGLE_PLAY_ON_START FB_ACT_INIT FB_LIKE_EVENT FB_USER_CLAIM_EVENT"
                + " FB_SHARE_EVENT";
        QuickGameManager.register(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, (P + actions.replace(" ", " " + P)).split(" "));
    }

    /**
     * Also used by fake, so a new fake server always starts with the host and any older fake
     * stopped and the port free.
     */
    static void finish() {
        SdkHost.stop();
        if (fake != null) {
            fake.stop(0);
            fake = null;
        }
    }

    static void fake(String body) throws Exception {
        finish();
        // Binding BackendServer.PORT works only because finish has stopped the host's backend
        // first. Every path gets the same body with status 200.
        fake = HttpServer.create(new InetSocketAddress("localhost", BackendServer.PORT), 0);
        fake.createContext("/", ex -> {
            byte[] b = body.getBytes(UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        fake.start();
    }

    static <T> T bind(Class<T> k) {
        // Binds by an intent whose action is the class name and casts the returned object, so a
        // wrong binder type fails with ClassCastException.
        return k.cast(SdkHost.service.onBind(new Intent().setAction(k.getName())));
    }

    static <T> T take(List<T> list, Predicate<T> p) {
        // Waits until some entry matches, then removes the first match, so repeated calls with one
        // predicate return successive results.
        SdkHost.waitFor(() -> list.stream().anyMatch(p));
        T t = list.stream().filter(p).findFirst().get();
        list.remove(t);
        return t;
    }

    static SdkMessage msg(String action) {
        return take(bus, m -> m.action.equals(P + action));
    }

    static Intent br(String action, boolean ok) {
        Intent i = take(got, x -> x.getAction().equals(P + action));
        // The default is !ok, so a broadcast with no success flag always fails this check.
        assertEquals(ok, i.getBooleanExtra(QuickGameSdkService.EXTRA_SUCCESS, !ok));
        return i;
    }

    static String data(String action, boolean ok) {
        return br(action, ok).getStringExtra(QuickGameSdkService.EXTRA_DATA);
    }

    static String err(String action) {
        return br(action, false).getStringExtra(QuickGameSdkService.EXTRA_ERROR);
    }

    static int id(String json) throws Exception {
        return new JSONObject(json).getInt("id");
    }

    static String uid() {
        return UserSession.getInstance().getUserData().getUid();
    }

    static int type() {
        return AccountStore.getInstance().getAccountInfo().getLoginType();
    }

    static String guest(AccountBinder ab) {
        ab.loginRandom();
        assertTrue(msg("LOGIN_RAND").success);
        return uid();
    }

    static String code(AccountBinder ab, String email, String type) {
        ab.sendVerifyCode(email, type);
        // A successful send reports data containing "300", the valid time the JSON variant shows
        // as valid_time; the code itself is read from the backend's record.
        assertTrue(data("EMAIL_VERIFY", true).contains("300"));
        return BackendServer.current.lastCode(email);
    }

    @Before
    public void setUp() {
        begin();
        ab = bind(AccountBinder.class);
    }

    @After
    public void tearDown() {
        finish();
    }

    /** A guest login, then a login by the guest's key from the user center, and a bad key. */
    @Test
    public void guestAndKeyLogin() throws Exception {
        String uid = guest(ab);
        // Each login path leaves its own login type: 14 here, 13 after registration or third-party
        // login, 17 and 11 after the two auto logins, 12 after reset or a silent email bind.
        assertEquals(14, type());
        bind(UserCenterBinder.class).loadCdKey();
        String key = new JSONObject(data("GET_CDKEY_SUCCESS", true)).getString("cdkey");
        // Clearing the session makes the key login set the uid again, so the equality below shows
        // it found the same user.
        UserSession.getInstance().clear();
        ab.loginByKey(key);
        assertTrue(msg("LOGIN_RAND").success);
        assertEquals(uid, uid());
        ab.loginByKey("NOPE");
        assertTrue(msg("LOGIN_RAND").payload.contains("118"));
    }

    /** Registration with an emailed code, password login, and a password reset with a code. */
    @Test
    public void registerLoginAndReset() throws Exception {
        String mail = "a@b.co";
        String code = code(ab, mail, "1");
        ab.registerAccount(mail, "pw1", "x");
        // A wrong code is refused with id 105 in the payload; the right code then registers.
        assertTrue(msg("ACCOUNT_REGIST").payload.contains("105"));
        ab.registerAccount(mail, "pw1", code);
        assertTrue(msg("ACCOUNT_REGIST").success);
        String uid = uid();
        assertEquals(13, type());
        ab.loginWithPassword(mail, "bad");
        assertTrue(msg("LOGIN").payload.contains("103"));
        // A failed password login leaves no user data in the session.
        assertNull(UserSession.getInstance().getUserData());
        ab.loginWithPassword(mail, "pw1");
        assertTrue(msg("LOGIN").success);
        assertEquals(uid, uid());
        // The JSON variant echoes the type as sms_type and the valid time.
        ab.sendVerifyCodeJson(mail, "2");
        JSONObject j = new JSONObject(data("EMAIL_VERIFY", true));
        assertEquals(2, j.getInt("sms_type"));
        assertEquals("300", j.getString("valid_time"));
        ab.sendVerifyCodeJson("bad", "1");
        j = new JSONObject(data("EMAIL_VERIFY", true));
        // For a malformed email the JSON variant still broadcasts success and puts result false
        // and the message in its data, while sendVerifyCode broadcasts failure with id 108.
        assertFalse(j.getBoolean("result"));
        assertEquals("電子郵件格式不正確", j.getString("message"));
        ab.sendVerifyCode("bad", "1");
        assertEquals(108, id(data("EMAIL_VERIFY", false)));
        ab.resetPassword(mail, "x", "pw2");
        assertEquals("驗證碼錯誤", err("RESET_PASSWORD"));
        ab.resetPassword(mail, BackendServer.current.lastCode(mail), "pw2");
        // A successful reset broadcasts success with no data.
        assertNull(data("RESET_PASSWORD", true));
        assertEquals(12, type());
        ab.loginWithPassword(mail, "pw2");
        assertTrue(msg("LOGIN").success);
    }

    /** Auto login by token, with and without the view; a bad token is refused, a null one ignored. */
    @Test
    public void autoLogin() throws Exception {
        String uid = guest(ab);
        String token = UserSession.getInstance().getAuthToken();
        UserSession.getInstance().clear();
        ab.autoLogin(token);
        assertTrue(msg("AUTO_LOGIN").success);
        assertEquals(uid, uid());
        assertEquals(17, type());
        ab.autoLoginWithoutView(token);
        assertTrue(msg("AUTO_LOGIN_WITHOUT_VIEW").success);
        assertEquals(11, type());
        // Null tokens send nothing: once the two "bad" replies are taken, the bus must be empty.
        ab.autoLogin(null);
        ab.autoLoginWithoutView(null);
        ab.autoLogin("bad");
        ab.autoLoginWithoutView("bad");
        assertTrue(msg("AUTO_LOGIN").payload.contains("101"));
        assertTrue(msg("AUTO_LOGIN_WITHOUT_VIEW").payload.contains("101"));
        assertTrue(bus.isEmpty());
    }

    /** The user agreement fetched and sent, and the guest check before and after a guest login. */
    @Test
    public void agreementAndVisitorCheck() throws Exception {
        ab.sendUserAgreement();
        // Before the agreement is fetched there is nothing to send, so the connect error is
        // reported.
        assertEquals(conn, err("USER_AGREEMENT"));
        ab.fetchUserAgreement();
        assertTrue(data("USER_AGREEMENT", true).contains("使用者協議"));
        // Setting GameSdk.userAgreement directly changes what sendUserAgreement sends, so sending
        // reads that field.
        GameSdk.userAgreement = "terms";
        ab.sendUserAgreement();
        assertEquals("terms", data("USER_AGREEMENT", true));
        ab.checkRegVisitor("K1");
        JSONObject j = new JSONObject(data("CHECK_REG_VISITOR", true));
        // Before any guest login the check reports no visitor and echoes the key; afterwards it
        // reports the guest's uid.
        assertFalse(j.getBoolean("hasVisitor"));
        assertEquals("K1", j.getString("cdkey"));
        String uid = guest(ab);
        ab.checkRegVisitor("K2");
        j = new JSONObject(data("CHECK_REG_VISITOR", true));
        assertTrue(j.getBoolean("hasVisitor"));
        assertEquals(uid, j.getString("uid"));
    }

    /** A guest binds an email, plainly or silently; refused without a session or as a non-guest. */
    @Test
    public void bindGuestEmail() throws Exception {
        // With no session the plain bind reports ZERO as failure data and the silent bind reports
        // the connect error, the same as failAll below.
        ab.bindGuestEmail("g@b.co", "1", "pw");
        assertEquals(ZERO, data("GUEST_REGIST_EMAIL", false));
        ab.bindGuestEmailSilently("g@b.co", "1", "pw");
        assertEquals(conn, err("GUEST_REGIST_EMAIL"));
        guest(ab);
        String code = code(ab, "g@b.co", "1");
        ab.bindGuestEmail("g@b.co", "x", "pw");
        assertEquals(105, id(data("GUEST_REGIST_EMAIL", false)));
        ab.bindGuestEmail("g@b.co", code, "pw");
        JSONObject j = new JSONObject(data("GUEST_REGIST_EMAIL", true));
        assertEquals("g@b.co", j.getJSONObject("userData").getString("userName"));
        ab.bindGuestEmailSilently("g@b.co", code, "pw");
        // A second, silent bind on the now non-guest account is refused with the backend's
        // message.
        assertEquals("此帳號不是遊客帳號", err("GUEST_REGIST_EMAIL"));
        guest(ab);
        ab.bindGuestEmailSilently("h@b.co", code(ab, "h@b.co", "1"), "pw");
        assertNull(data("GUEST_REGIST_EMAIL", true));
        assertEquals("h@b.co", UserSession.getInstance().getUserData().getUserName());
        assertEquals(12, type());
        ab.loginWithPassword("h@b.co", "pw");
        assertTrue(msg("LOGIN").success);
    }

    /** Third-party login, then binding another provider to that account; refusals carry the answer. */
    @Test
    public void thirdPartyLoginAndBind() throws Exception {
        // With no session this bind-style call for provider "6" fails; the same call after the
        // provider "8" login succeeds and binds Fay.
        ab.thirdPartyLogin("6", "f1", "Fay", "tok", "app", true);
        assertFalse(msg("LOGIN").success);
        ab.thirdPartyLogin("8", "g1", "Gina", "", "app", false);
        // An empty provider token is refused with 114 in the payload.
        assertTrue(msg("LOGIN").payload.contains("114"));
        ab.thirdPartyLogin("8", "g1", "Gina", "tok", "app", false);
        assertTrue(msg("LOGIN").success);
        String uid = uid();
        assertEquals(13, type());
        assertEquals(8, AccountStore.getInstance().getAccountInfo().getOpenType());
        ab.thirdPartyLogin("6", "f1", "Fay", "tok", "app", true);
        assertTrue(msg("LOGIN").success);
        assertEquals("Fay", UserSession.getInstance().getBindInfo().getFbAccountName());
        ab.thirdPartyLogin("6", "f2", "Fay", "tok", "app", true);
        // A different provider id for the same provider is refused with 116, and the session keeps
        // its user.
        assertTrue(msg("LOGIN").payload.contains("116"));
        assertEquals(uid, uid());
    }

    /**
     * Installs the given user and then expects each call to fail; the same expectations hold with
     * no backend, with a backend sending data it cannot use, and with a bare refusal.
     */
    void failAll(QGUserData user) throws Exception {
        UserSession.getInstance().setUserData(user);
        ab.bindGuestEmail("a@b.co", "1", "p");
        assertEquals(ZERO, data("GUEST_REGIST_EMAIL", false));
        ab.bindGuestEmailSilently("a@b.co", "1", "p");
        assertEquals(conn, err("GUEST_REGIST_EMAIL"));
        ab.loginRandom();
        assertFalse(msg("LOGIN_RAND").success);
        ab.loginWithPassword("a", "b");
        assertFalse(msg("LOGIN").success);
        ab.registerAccount("a", "b", null);
        assertFalse(msg("ACCOUNT_REGIST").success);
        ab.thirdPartyLogin("8", "g1", "Gina", "tok", "app", false);
        assertFalse(msg("LOGIN").success);
        ab.resetPassword("a@b.co", "1", "p");
        assertEquals(conn, err("RESET_PASSWORD"));
        ab.fetchUserAgreement();
        assertEquals(conn, err("USER_AGREEMENT"));
        ab.checkRegVisitor("k");
        assertEquals(conn, err("CHECK_REG_VISITOR"));
        ab.sendVerifyCode("a@b.co", "1");
        assertEquals(ZERO, data("EMAIL_VERIFY", false));
        ab.sendVerifyCodeJson("a@b.co", "1");
        assertEquals(conn, new JSONObject(data("EMAIL_VERIFY", true)).getString("error"));
    }

    /** With no backend, unparsable data or a bare refusal, each call reports a failure. */
    @Test
    public void errorPaths() throws Exception {
        guest(ab);
        QGUserData user = UserSession.getInstance().getUserData();
        String token = UserSession.getInstance().getAuthToken();
        SdkHost.stop();
        failAll(user);
        ab.autoLogin(token);
        // With no backend, auto login reports a null payload, while the other two calls report
        // failure.
        assertNull(msg("AUTO_LOGIN").payload);
        ab.autoLoginWithoutView(token);
        assertFalse(msg("AUTO_LOGIN_WITHOUT_VIEW").success);
        ab.loginByKey("k");
        assertFalse(msg("LOGIN_RAND").success);
        // Each response claims success but carries "{}" as data; auto login then passes the
        // response text on as its payload.
        fake("{\"result\":true,\"data\":\"{}\"}");
        failAll(user);
        ab.autoLogin(token);
        assertTrue(msg("AUTO_LOGIN").payload.contains("result"));
        ab.loginByKey("k");
        // Key login reports the connect error as a broadcast and also posts a failed message with
        // no payload.
        assertEquals(conn, err("LOGIN_RAND"));
        SdkMessage m = msg("LOGIN_RAND");
        assertFalse(m.success);
        assertNull(m.payload);
        fake("{\"result\":false}");
        failAll(user);
        ab.loginRandom();
        // A bare refusal is passed to the game unchanged as the payload.
        assertEquals("{\"result\":false}", msg("LOGIN_RAND").payload);
    }
}
