/*
 * Drives the gift center end to end under Robolectric. A guest login, a submitted role and a
 * float-menu click start GiftCenterActivity; taps on its rows and share button follow. The tests
 * check each row's state icon, the fragment shown, dialogs, toasts and the broadcasts
 * FacebookBinder's calls produce. open must run before the row helpers, which cast gc.current to
 * the list fragment, and listen records the intents for the four result actions.
 */
package com.torrora.android.sdk.gift.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dranoro.plugins.MainActivity;
import com.dranoro.plugins.SDKControler;
import com.dranoro.plugins.SdkHost;
import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.R;
import com.torrora.android.sdk.gift.fragment.InfoDialogFragment;
import com.torrora.android.sdk.gift.fragment.LikeGiftFragment;
import com.torrora.android.sdk.gift.fragment.ShareGiftFragment;
import com.torrora.android.sdk.login.ui.LoginActivity;
import com.torrora.android.sdk.manager.FloatManager;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.account.FacebookBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GiftCenterTest {
    private static final String ROLE = "{\"roleID\":\"42\",\"roleName\":\"Kai\",\"roleLevel\":7,\"serverID\":\"7\",\"serverName\":\"S7\",\"vip\":1}";
    private ActivityController<MainActivity> game;

    @Before
    public void setUp() {
        SdkHost.start();
        game = SdkHost.launchGame();
    }

    @After
    public void tearDown() {
        SdkHost.stop();
    }

    /**
     * Type 3 keeps the role (server 7, role 42) the gift calls use; menu item 2 opens the list tab
     * and 3 the share tab. The activity is built from the intent the menu click started, and the
     * wait lasts until a fragment is current.
     */
    private GiftCenterActivity open(int menuItem) throws Exception {
        SdkHost.loginAsGuest(game);
        SDKControler.GetInstance().SubmitExtraData(ROLE, 3);
        FloatManager.getInstance().onMenuItemClicked(null, menuItem);
        GiftCenterActivity gc = Robolectric.buildActivity(GiftCenterActivity.class,
                shadowOf(game.get()).getNextStartedActivity()).setup().get();
        SdkHost.waitFor(() -> gc.current != null);
        return gc;
    }

    private LikeGiftFragment list(GiftCenterActivity gc) {
        return (LikeGiftFragment) gc.current;
    }

    /**
     * A row's state is the drawable id from getUnfini: hw_unfini, hw_btn_claim_selector when
     * claimable, hw_gift_claimed once claimed.
     */
    private int state(GiftCenterActivity gc, int row) {
        return list(gc).adapter.getItem(row).getUnfini();
    }

    /**
     * Builds the row's view with no view to reuse and clicks it, as a tap on that row would.
     */
    private void tap(GiftCenterActivity gc, int row) {
        list(gc).adapter.getView(row, null, list(gc).listView).performClick();
    }

    private List<Intent> listen() {
        // A copy-on-write list, so the test can read it while the receiver adds to it without a
        // ConcurrentModificationException.
        List<Intent> got = new CopyOnWriteArrayList<>();
        QuickGameManager.register(game.get().getApplicationContext(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, GiftCenterActivity.FB_ACT_INIT, GiftCenterActivity.FB_LIKE_EVENT, GiftCenterActivity.FB_SHARE_EVENT,
                GiftCenterActivity.FB_USER_CLAIM_EVENT);
        return got;
    }

    /** The center lists the role's gift activities, each unfinished; a tap on the unfinished share gift shows its tab. */
    @Test
    public void opensWithTheRolesGifts() throws Exception {
        // The list tab shows the like-page row first and the share row last.
        GiftCenterActivity gc = open(2);
        assertEquals(3, list(gc).adapter.getCount());
        assertEquals("按讚粉絲專頁", list(gc).adapter.getItem(0).getTitle());
        assertEquals("分享遊戲", list(gc).adapter.getItem(2).getTitle());
        for (int row = 0; row < 3; row++) {
            assertEquals(R.drawable.hw_unfini, state(gc, row));
        }
        // The share button is hidden on the list tab.
        assertEquals(View.GONE, gc.shareButton.getVisibility());
        tap(gc, 2);
        assertTrue(gc.current instanceof ShareGiftFragment);
    }

    /** A like makes the gift claimable, a claim shows the grant and marks it claimed, and a second claim is refused. */
    @Test
    public void likeThenClaimOnce() throws Exception {
        GiftCenterActivity gc = open(2);
        // The first tap on the unfinished like row does the like; the next tap, on the now
        // claimable row, claims it.
        tap(gc, 0);
        SdkHost.waitFor(() -> state(gc, 0) == R.drawable.hw_btn_claim_selector);
        // Only the liked row changes.
        assertEquals(R.drawable.hw_unfini, state(gc, 1));
        tap(gc, 0);
        SdkHost.waitFor(() -> state(gc, 0) == R.drawable.hw_gift_claimed);
        InfoDialogFragment dialog = (InfoDialogFragment) gc.getSupportFragmentManager().findFragmentByTag("info");
        assertEquals("已領取：鑽石 x100", dialog.contentView.getText().toString());
        // Listening starts after the first claim, so got.get(0) is the answer to the repeated
        // claim.
        List<Intent> got = listen();
        // A second like_page claim for server 7, role 42 is refused: success is false, the reason
        // is in the data and in a toast, and the row stays claimed.
        QuickGameManager.getInstance().facebookBinder.sendFbClaimEvent("7", "42", "like_page", "1");
        SdkHost.waitFor(() -> !got.isEmpty());
        assertEquals(GiftCenterActivity.FB_USER_CLAIM_EVENT, got.get(0).getAction());
        assertFalse(got.get(0).getBooleanExtra(QuickGameSdkService.EXTRA_SUCCESS, true));
        assertTrue(got.get(0).getStringExtra(QuickGameSdkService.EXTRA_DATA).contains("禮包已領取"));
        assertEquals("禮包已領取", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.hw_gift_claimed, state(gc, 0));
    }

    /** The share tab loads the share page, and a share makes the share gift claimable. */
    @Test
    public void shareTabLoadsPageAndReportsShare() throws Exception {
        GiftCenterActivity gc = open(3);
        ShareGiftFragment share = (ShareGiftFragment) gc.current;
        // Menu item 3 opens the share tab directly; its web view loaded a URL ending in
        // fb/share_page.
        assertTrue(shadowOf(share.webView).getLastLoadedUrl().endsWith("fb/share_page"));
        assertEquals(View.VISIBLE, gc.shareButton.getVisibility());
        // Sharing returns to the list with the share row (index 2) claimable and the like row
        // unchanged.
        gc.shareButton.performClick();
        SdkHost.waitFor(() -> gc.current instanceof LikeGiftFragment);
        assertEquals(R.drawable.hw_btn_claim_selector, state(gc, 2));
        assertEquals(R.drawable.hw_unfini, state(gc, 0));
    }

    /** With no logged-in user every gift call reports the generic failure. */
    @Test
    public void callsWithoutUserFail() {
        // This test skips open, so no one is logged in.
        List<Intent> got = listen();
        FacebookBinder binder = QuickGameManager.getInstance().facebookBinder;
        binder.sendFbActInit("7", "42");
        binder.sendFbLikeEvent("7", "42", "page", "x");
        binder.sendFbShareEvent("7", "42", "x", "1");
        binder.sendFbClaimEvent("7", "42", "like_page", "1");
        // One broadcast per call; each has success false and a data JSON of id 0 with an empty
        // message.
        SdkHost.waitFor(() -> got.size() == 4);
        for (Intent result : got) {
            assertFalse(result.getBooleanExtra(QuickGameSdkService.EXTRA_SUCCESS, true));
            assertEquals("{\"id\":0,\"message\":\"\"}", result.getStringExtra(QuickGameSdkService.EXTRA_DATA));
        }
    }
}
