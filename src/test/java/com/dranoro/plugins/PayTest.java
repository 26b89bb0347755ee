/*
 * Drives in-app payments end to end under Robolectric: each test starts the SDK host with a fresh
 * game activity, sends an order JSON through SDKControler.Mmai, waits for the first message sent
 * to UnityPlayer and checks the backend order status and the store's unfinished purchases. The
 * backend numbers orders from QG1000 within each test, so a second payment is QG1001. Success
 * messages carry the order number, the cpOrderId and the extension text; failures carry the order
 * number, the cpOrderId and the sku type.
 */
package com.dranoro.plugins;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import analytics.Analytics;
import backend.BackendServer;
import store.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    static final String ORDER = "{\"price\":\"30\",\"itemId\":\"gem_30\",\"itemName\":\"30 gems\",\"itemDes\":\"gems\",\"coin\":30,"
            + "\"skuType\":\"inapp\",\"cpOrderId\":\"A1\",\"currency\":\"TWD\",\"callbackUrl\":\"\",\"roleID\":\"42\","
            + "\"roleName\":\"Kai\",\"roleLevel\":\"7\",\"serverID\":\"7\",\"serverName\":\"S7\",\"vip\":\"1\"}";
    /**
     * Extension text expected after a paid ORDER: server, role, game order and product taken from
     * the order JSON.
     */
    static final String EXT = "|serverID:7|roleID:42|cpOrderId:A1|productId:gem_30";
    ActivityController<MainActivity> game;

    @Before
    public void setUp() {
        SdkHost.start();
        game = SdkHost.launchGame();
    }

    @After
    public void tearDown() {
        SdkHost.stop();
    }

    String pay(String order) {
        // Cleared first so the message read back is the answer to this payment.
        UnityPlayer.messages.clear();
        SDKControler.GetInstance().Mmai(order);
        SdkHost.waitFor(() -> !UnityPlayer.messages.isEmpty());
        return UnityPlayer.messages.get(0);
    }

    String status(String orderNo) {
        return BackendServer.current.orderStatus(orderNo);
    }

    /** Leaves a paid purchase of productId for orderNo unfinished in the store. */
    PlayStore.Purchase storePurchase(String productId, String orderNo) {
        PlayStore.setAnswer(PlayStore.PAID);
        PlayStore.purchase(game.get(), productId, "inapp", orderNo, new PlayStore.Listener() {
            public void onPurchased(PlayStore.Purchase p) {
            }

            public void onUnpaid() {
            }

            public void onCancelled() {
            }
        });
        // The no-op listener consumes nothing, so the purchase comes back still unfinished for the
        // test to verify or leave pending.
        return PlayStore.unfinishedPurchases().get(0);
    }

    /** Unpaid and cancelled purchases tell the game mmaiFail with the order codes; the order stays unpaid. */
    @Test
    public void unpaidAndCancelled() {
        SdkHost.loginAsGuest(game);
        // No answer has been set in this test yet; this first payment fails and its order QG1000
        // stays created.
        assertEquals("mmaiFail QG1000::A1::inapp", pay(ORDER));
        assertEquals("created", status("QG1000"));
        PlayStore.setAnswer(PlayStore.CANCELLED);
        assertEquals("mmaiFail QG1001::A1::inapp", pay(ORDER));
        assertEquals("created", status("QG1001"));
        assertTrue(PlayStore.unfinishedPurchases().isEmpty());
    }

    /** A paid purchase is verified, consumed and reported as mmaiSuccess; a paid subscription also reaches onGooglePlaySub. */
    @Test
    public void paid() {
        SdkHost.loginAsGuest(game);
        PlayStore.setAnswer(PlayStore.PAID);
        assertEquals("mmaiSuccess QG1000::A1::" + EXT, pay(ORDER));
        assertEquals("paid", status("QG1000"));
        assertTrue(PlayStore.unfinishedPurchases().isEmpty());
        assertTrue(Analytics.events.contains("firebase:purchase productId=gem_30&currency=TWD&price=30.0"));
        // Replacing inapp changes only skuType, the one place it occurs in ORDER.
        assertEquals("mmaiSuccess QG1001::A1::" + EXT, pay(ORDER.replace("inapp", "subs")));
        assertEquals("paid", status("QG1001"));
        // One SDKControler log line must match this exact text for the subscription order QG1001.
        assertTrue(ShadowLog.getLogsForTag("SDKControler").stream()
                .anyMatch(l -> l.msg.equals("商品id=gem_30&&sdkOrder=QG1001&&是否订阅=true&&是否确认true")));
    }

    /** Without a logged-in user the order is refused: mmaiFail and no backend order. */
    @Test
    public void refusedWithoutUser() {
        PlayStore.setAnswer(PlayStore.PAID);
        // The order code is left unchecked since no backend order exists, as the null status of
        // QG1000 confirms.
        assertTrue(pay(ORDER).matches("mmaiFail .*::A1::inapp"));
        assertNull(status("QG1000"));
        assertTrue(PlayStore.unfinishedPurchases().isEmpty());
    }

    /** Purchase data for another product is refused by verification and the order stays unpaid. */
    @Test
    public void mismatchedPurchaseRefused() {
        SdkHost.loginAsGuest(game);
        // With no answer set this payment fails, as in unpaidAndCancelled, leaving QG1000 created.
        pay(ORDER);
        List<Intent> got = new ArrayList<>();
        // Listens on the application context for the verification broadcast, then verifies
        // directly through the payment binder.
        QuickGameManager.register(game.get().getApplicationContext(), new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, QuickGameManager.VERIFY_GOOGLE_PLAY);
        // A paid purchase of gem_99 tied to the gem_30 order QG1000.
        PlayStore.Purchase p = storePurchase("gem_99", "QG1000");
        QuickGameManager.getInstance().paymentBinder.verifyGooglePlay(p.data, p.signature, p.orderNo);
        SdkHost.waitFor(() -> !got.isEmpty());
        assertFalse(got.get(0).getBooleanExtra(QuickGameSdkService.EXTRA_SUCCESS, true));
        assertEquals("305", got.get(0).getStringExtra(QuickGameSdkService.EXTRA_ERROR_ID));
        assertEquals("created", status("QG1000"));
    }

    /** A missing key stops the reading: the fields after it keep their defaults, so extStr is "". */
    @Test
    public void missingKeyKeepsDefaults() {
        SdkHost.loginAsGuest(game);
        PlayStore.setAnswer(PlayStore.PAID);
        // Ends right after the cpOrderId because the extension text is empty.
        assertEquals("mmaiSuccess QG1000::A1::", pay(ORDER.replace("\"currency\":\"TWD\",", "")));
        assertTrue(Analytics.events.contains("firebase:purchase productId=gem_30&currency=&price=30.0"));
    }

    /** An unfinished purchase found at SDK start is verified once a user logs in, then consumed. */
    @Test
    public void historyOrderVerifiedOnStart() throws Exception {
        SdkHost.loginAsGuest(game);
        pay(ORDER);
        storePurchase("gem_30", "QG1000");
        SDKControler.GetInstance().switchLogin();
        QuickGameManager.getInstance().onCreate(game.get());
        // The service executor has one thread, so waiting on an empty task returns only after
        // every task queued before it has run.
        SdkHost.service.executor.submit(() -> { }).get();
        SdkHost.waitFor(() -> true);
        // Still one unfinished purchase and an unpaid order: nothing was verified before a login.
        assertEquals(1, PlayStore.unfinishedPurchases().size());
        assertEquals("created", status("QG1000"));
        SdkHost.loginAsGuest(game);
        // Logging in brings the pending verification; the wait ends once the purchase is consumed.
        SdkHost.waitFor(() -> PlayStore.unfinishedPurchases().isEmpty());
        assertEquals("paid", status("QG1000"));
    }
}
