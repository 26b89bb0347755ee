/*
 * Robolectric tests that drive the account, user-center, payment and Facebook binders against the
 * local BackendServer and check what each call reports. setUp runs begin() and then binds all four
 * binders through the same bind helper that onBindByAction checks; tearDown runs finish(). Each
 * test calls a binder method and reads its outcome through helpers from AccountBinderTest, keyed
 * by an action name such as PAY_ORDER or FB_LIKE_EVENT. Backend state is checked directly through
 * BackendServer.current. Several tests call SdkHost.stop() partway through to check how calls
 * behave afterwards.
 */
package com.torrora.android.sdk.service;

import static com.torrora.android.sdk.service.AccountBinderTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;

import com.dranoro.plugins.SdkHost;
import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.service.account.AccountBinder;
import com.torrora.android.sdk.service.account.DataDeliverHelper;
import com.torrora.android.sdk.service.account.FacebookBinder;
import com.torrora.android.sdk.service.account.PaymentBinder;
import com.torrora.android.sdk.service.account.SdkServiceBinder;
import com.torrora.android.sdk.service.account.UserCenterBinder;
import com.torrora.android.sdk.session.UserSession;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import store.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class ServiceBindersTest {
    /**
     * The backend serves its gift pages under fb/, and each activity's fburl is BASE plus such a
     * page, so FB + "page" matches the like_page activity.
     */
    static final String FB = BackendServer.BASE + "fb/";
    AccountBinder ab;
    UserCenterBinder uc;
    PaymentBinder pb;
    FacebookBinder fb;

    @Before
    public void setUp() {
        begin();
        ab = bind(AccountBinder.class);
        uc = bind(UserCenterBinder.class);
        pb = bind(PaymentBinder.class);
        fb = bind(FacebookBinder.class);
    }

    @After
    public void tearDown() {
        finish();
    }

    /**
     * Only the goods id is set; the tests read getQkOrderNo() after createOrder and expect it in
     * the PAY_ORDER result.
     */
    static QGOrderInfo order(String goodsId) {
        QGOrderInfo o = new QGOrderInfo();
        o.setGoodsId(goodsId);
        return o;
    }

    static PlayStore.Purchase buy(QGOrderInfo o) {
        // The answer is set before purchase so that the store reports a paid purchase; the
        // listener callbacks are left empty because the purchase is read back below.
        PlayStore.setAnswer(PlayStore.PAID);
        PlayStore.purchase(Robolectric.buildActivity(Activity.class).get(), o.getGoodsId(), "inapp", o.getQkOrderNo(),
                new PlayStore.Listener() {
                    public void onPurchased(PlayStore.Purchase p) { }
                    public void onUnpaid() { }
                    public void onCancelled() { }
                });
        // The purchase is found by the order number passed above; get() throws
        // NoSuchElementException when no unfinished purchase carries it.
        return PlayStore.unfinishedPurchases().stream().filter(p -> p.orderNo.equals(o.getQkOrderNo())).findFirst().get();
    }

    /** onBind hands out the binder named by the action, and the plain binder otherwise. */
    @Test
    public void onBindByAction() {
        for (Class<?> k : new Class<?>[] {AccountBinder.class, PaymentBinder.class, UserCenterBinder.class, FacebookBinder.class}) {
            assertSame(k, bind(k).getClass());
        }
        // An Intent with no action gets the plain SdkServiceBinder.
        assertSame(SdkServiceBinder.class, SdkHost.service.onBind(new Intent()).getClass());
    }

    /** verifyAuthToken makes a valid token's user the session and leaves a refusal in msg.obj. */
    @Test
    public void verifyAuthToken() throws Exception {
        String uid = guest(ab);
        String token = UserSession.getInstance().getAuthToken();
        // A fresh UserSession replaces the logged-in one, so the uid check below passes only if
        // verifyAuthToken itself restores the token's user.
        UserSession.SessionHolder.instance = new UserSession();
        Message m = new Message();
        assertTrue(SdkHost.service.verifyAuthToken(token, m));
        assertEquals(uid, uid());
        assertFalse(SdkHost.service.verifyAuthToken("bad", m));
        // The backend refuses an unknown token with id 101, and that reply ends up in m.obj.
        assertEquals(101, ((JSONObject) m.obj).getJSONObject("error").getInt("id"));
        SdkHost.stop();
        // After SdkHost.stop() a new Message is used, so the null check shows that nothing was put
        // into this one.
        m = new Message();
        assertFalse(SdkHost.service.verifyAuthToken(token, m));
        assertNull(m.obj);
    }

    /** User center: info, password change, third-party bind and unbind, key, and refusals. */
    @Test
    public void userCenter() throws Exception {
        ab.registerAccount("u1", "pw1", null);
        assertTrue(msg("ACCOUNT_REGIST").success);
        uc.loadUserInfo();
        assertNull(data("GET_USERINFO", true));
        assertEquals("u1", UserSession.getInstance().getUserInfo().userName);
        uc.modifyPassword("pw1", "pw2");
        assertNull(data("MODIYF_PASSWORD", true));
        // pw1 was replaced by pw2 above, so the backend refuses the old password with 119 and its
        // message.
        uc.modifyPassword("pw1", "pw3");
        assertEquals("舊密碼錯誤", err("MODIYF_PASSWORD"));
        ab.loginWithPassword("u1", "pw2");
        assertTrue(msg("LOGIN").success);
        uc.bindThirdLogin("g1", "Gina", "8", "tok", "app");
        // openType "8" maps to google in the backend, so bindInfo holds the given name "Gina"
        // under "google".
        assertEquals("Gina", new JSONObject(data("THIRD_LOGIN_BIND", true)).getString("google"));
        uc.bindThirdLogin("g2", "Gil", "8", "tok", "app");
        // The user already has a google bind, so a second google account is refused with 116.
        assertEquals(116, id(data("THIRD_LOGIN_BIND", false)));
        uc.unbindThirdLogin("g1", "8");
        assertFalse(new JSONObject(data("THIRD_LOGIN_UNBIND", true)).has("google"));
        uc.unbindThirdLogin("g1", "8");
        // The first unbind removed the google bind, so the second one is refused with 117.
        assertEquals(117, id(data("THIRD_LOGIN_UNBIND", false)));
        // Backend uids start at 100001, so uid "1" names no user and later calls get 104 or
        // "用戶不存在".
        UserSession.getInstance().getUserData().uid = "1";
        uc.loadCdKey();
        assertEquals(104, id(data("GET_CDKEY_FAIL", false)));
        uc.loadUserInfo();
        assertEquals("用戶不存在", err("GET_USERINFO_ERROR"));
        assertTrue(got.stream().noneMatch(i -> i.getAction().endsWith("MODIYF_PASSWORD")));
    }

    /** An order is created, paid and verified, another verified on start; refusals carry the id. */
    @Test
    public void payment() throws Exception {
        guest(ab);
        QGOrderInfo o = order("gem_30");
        pb.createOrder(o, new QGRoleInfo());
        assertTrue(data("PAY_ORDER", true).contains(o.getQkOrderNo()));
        PlayStore.Purchase p = buy(o);
        // The backend compares the signature with the SHA-256 hex of the decoded purchase data, so
        // "bad" gets 303.
        pb.verifyGooglePlay(p.data, "bad", o.getQkOrderNo());
        Intent i = br("VERIFY_GOOGLE_PLAY", false);
        assertEquals("購買簽名驗證失敗", i.getStringExtra(QuickGameSdkService.EXTRA_ERROR));
        // The error id comes back as a string extra, "303", not as an int.
        assertEquals("303", i.getStringExtra(QuickGameSdkService.EXTRA_ERROR_ID));
        pb.verifyGooglePlay(p.data, p.signature, o.getQkOrderNo());
        assertTrue(data("VERIFY_GOOGLE_PLAY", true).contains("gem_30"));
        assertEquals("paid", BackendServer.current.orderStatus(o.getQkOrderNo()));
        // The order is already paid, so verifying it again on start is refused with 307, "訂單已完成".
        pb.verifyHistoryOrder(p.data, p.signature, o.getQkOrderNo());
        assertEquals("訂單已完成", err("VERIFY_GOOGLE_PLAY_ON_START"));
        QGOrderInfo o2 = order("gem_60");
        pb.createOrder(o2, new QGRoleInfo());
        // The PAY_ORDER result of the second order is read but not checked here.
        data("PAY_ORDER", true);
        p = buy(o2);
        // The second order is verified only through verifyHistoryOrder, and its result comes under
        // VERIFY_GOOGLE_PLAY_ON_START.
        pb.verifyHistoryOrder(p.data, p.signature, o2.getQkOrderNo());
        assertTrue(data("VERIFY_GOOGLE_PLAY_ON_START", true).contains(o2.getQkOrderNo()));
        assertEquals("paid", BackendServer.current.orderStatus(o2.getQkOrderNo()));
        // An empty goods id is refused by the backend with 201.
        pb.createOrder(order(""), new QGRoleInfo());
        assertEquals("缺少商品代碼", err("PAY_ORDER"));
    }

    /** Gift activities: init, like, claim and share, and the refusals of each. */
    @Test
    public void facebook() throws Exception {
        guest(ab);
        fb.sendFbActInit("s1", "r1");
        // Each uid, server and role starts with three activities: like_page, like_post and
        // share_game.
        assertEquals(3, new JSONArray(data("FB_ACT_INIT", true)).length());
        fb.sendFbLikeEvent("s1", "r1", "post", FB + "page");
        // No like activity has edgeType "post" together with the page URL, so the backend answers
        // 401.
        assertEquals(401, id(data("FB_LIKE_EVENT", false)));
        fb.sendFbLikeEvent("s1", "r1", "page", FB + "page");
        assertTrue(new JSONArray(data("FB_LIKE_EVENT", true)).getJSONObject(0).getBoolean("finished"));
        fb.sendFbClaimEvent("s1", "r1", "like_post", "1");
        // like_post was never finished, so claiming it is refused with 403.
        assertEquals(403, id(data("FB_USER_CLAIM_EVENT", false)));
        fb.sendFbClaimEvent("s1", "r1", "like_page", "1");
        assertTrue(new JSONArray(data("FB_USER_CLAIM_EVENT", true)).getJSONObject(0).getBoolean("claimed"));
        fb.sendFbShareEvent("s1", "r1", FB + "share_page", "0");
        // shareStatus "0" is refused with 402; only "1" finishes the share.
        assertEquals(402, id(data("FB_SHARE_EVENT", false)));
        fb.sendFbShareEvent("s1", "r1", FB + "share_page", "1");
        // share_game is the third activity, at index 2.
        assertTrue(new JSONArray(data("FB_SHARE_EVENT", true)).getJSONObject(2).getBoolean("finished"));
        UserSession.getInstance().getUserData().uid = "1";
        fb.sendFbActInit("s1", "r1");
        assertEquals(104, id(data("FB_ACT_INIT", false)));
    }

    /** A role submitted through QuickGameManager reaches the backend as a data event of the user. */
    @Test
    public void dataDeliver() throws Exception {
        String uid = guest(ab);
        QGRoleInfo role = new QGRoleInfo();
        role.setRoleId("42");
        QuickGameManager.getInstance().updateRoleInfo(true, role);
        // updateRoleInfo does not deliver the event before it returns, so the test waits until the
        // backend has recorded one for this uid.
        SdkHost.waitFor(() -> !BackendServer.current.events(uid).isEmpty());
        assertEquals("42", new JSONObject(BackendServer.current.events(uid).get(0)).getString("roleId"));
        // Empty and "{}" params are sent before and after the stop with no assertion; these calls
        // only have to complete without throwing.
        DataDeliverHelper.dataDeliverEvent(SdkHost.service, 1, "");
        SdkHost.stop();
        DataDeliverHelper.dataDeliverEvent(SdkHost.service, 1, "{}");
    }

    /**
     * Every user-center, payment and Facebook call is made with made-up arguments and must fail;
     * depending on the call, the failure is read as the conn message or as ZERO. verify and
     * history name the actions under which the two verify calls report.
     */
    void failAll(String verify, String history) throws Exception {
        uc.loadCdKey();
        assertEquals(conn, err("GET_CDKEY_FAIL"));
        uc.loadUserInfo();
        assertEquals(conn, err("GET_USERINFO_ERROR"));
        uc.bindThirdLogin("g", "G", "8", "t", "a");
        assertEquals(ZERO, data("THIRD_LOGIN_BIND", false));
        uc.unbindThirdLogin("g", "8");
        assertEquals(ZERO, data("THIRD_LOGIN_UNBIND", false));
        pb.createOrder(order("gem"), new QGRoleInfo());
        assertEquals(conn, err("PAY_ORDER"));
        pb.verifyGooglePlay("d", "s", "n");
        assertEquals(conn, err(verify));
        pb.verifyHistoryOrder("d", "s", "n");
        assertEquals(conn, err(history));
        fb.sendFbActInit("s", "r");
        assertEquals(ZERO, data("FB_ACT_INIT", false));
        fb.sendFbLikeEvent("s", "r", "page", "u");
        assertEquals(ZERO, data("FB_LIKE_EVENT", false));
        fb.sendFbClaimEvent("s", "r", "a", "1");
        assertEquals(ZERO, data("FB_USER_CLAIM_EVENT", false));
        fb.sendFbShareEvent("s", "r", "u", "1");
        assertEquals(ZERO, data("FB_SHARE_EVENT", false));
    }

    /** With no session, no backend, a bare refusal or odd data, each call reports the generic failure. */
    @Test
    public void errorPaths() throws Exception {
        // No one is logged in yet, so this runs without a session.
        uc.modifyPassword("a", "b");
        assertEquals(conn, err("MODIYF_PASSWORD"));
        // Without a session, both verify calls report under PAY_ORDER.
        failAll("PAY_ORDER", "PAY_ORDER");
        guest(ab);
        // A guest is logged in and then the backend is stopped, so the calls below fail for lack
        // of a connection.
        SdkHost.stop();
        uc.modifyPassword("a", "b");
        assertEquals(conn, err("MODIYF_PASSWORD"));
        failAll("VERIFY_GOOGLE_PLAY", "VERIFY_GOOGLE_PLAY_ON_START");
        // A refusal with no error object must still give the generic failure.
        fake("{\"result\":false}");
        uc.modifyPassword("a", "b");
        assertEquals(conn, err("MODIYF_PASSWORD"));
        failAll("VERIFY_GOOGLE_PLAY", "VERIFY_GOOGLE_PLAY_ON_START");
        // A success whose data is an empty object is still reported by loadUserInfo as
        // GET_USERINFO_ERROR.
        fake("{\"result\":true,\"data\":{}}");
        uc.loadUserInfo();
        assertEquals(conn, err("GET_USERINFO_ERROR"));
    }
}
