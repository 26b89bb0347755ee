/*
 * Tests the floating button FloatManager puts on the game's window after login, and the user
 * center's bind and unbind flow. setUp starts the host, clears the provider sign-ins, launches the
 * game, and wraps the SDK's bind callback with one that logs each call to calls before forwarding
 * it. It then logs in as a guest so the float appears. Window contents come from Robolectric's
 * window manager shadow, time passes by idling the main looper, and touches go straight to
 * normalView. In these tests normalView, menuView and hideView take turns: the one not shown is
 * null.
 */
package com.torrora.android.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dranoro.plugins.MainActivity;
import com.dranoro.plugins.SDKControler;
import com.dranoro.plugins.SdkHost;
import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.R;
import com.torrora.android.sdk.bean.QGUserBindInfo;
import com.torrora.android.sdk.gift.center.GiftCenterActivity;
import com.torrora.android.sdk.login.ui.LoginActivity;
import com.torrora.android.sdk.usercenter.UserCenterActivity;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import signin.ProviderSignInActivity;

@RunWith(RobolectricTestRunner.class)
public class FloatTest {
    private final FloatManager fm = FloatManager.getInstance();
    /**
     * Log of the wrapped callback: "bind <ok> <name bound for google>" for each bind change and
     * "exit" when the user center is left.
     */
    private final List<String> calls = new ArrayList<>();
    private ActivityController<MainActivity> game;

    @Before
    public void setUp() {
        SdkHost.start();
        ProviderSignInActivity.signedIn.clear();
        game = SdkHost.launchGame();
        // The SDK's own callback is captured before it is replaced, so forwarding to it keeps the
        // game's MSG_bind messages that later tests check.
        QuickGameManager.QGUserBindCallback inner = QuickGameManager.getInstance().userBindCallback;
        QuickGameManager.getInstance().setUserBindCallback(new QuickGameManager.QGUserBindCallback() {
            @Override
            public void onBindInfoChanged(String uid, boolean ok, QGUserBindInfo info) {
                calls.add("bind " + ok + " " + info.name("google"));
                inner.onBindInfoChanged(uid, ok, info);
            }

            @Override
            public void onexitUserCenter() {
                calls.add("exit");
                inner.onexitUserCenter();
            }
        });
        // The guest login comes after the wrapper is installed, so every bind call made during a
        // test is recorded.
        SdkHost.loginAsGuest(game);
    }

    @After
    public void tearDown() {
        SdkHost.stop();
    }


    private List<View> floats() {
        // Views currently added to the game activity's window manager, as the Robolectric shadow
        // records them.
        return ((ShadowWindowManagerImpl) Shadow.extract(game.get().getWindowManager())).getViews();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int action, float x, float y) {
        // Builds a one-pointer event with down and event time 0 and meta state 0, and sends it
        // straight to normalView, so normalView must be showing.
        fm.normalView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * The finger moves only 5 px across and 10 px down, which the float treats as a tap and not a
     * drag.
     */
    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 5, 100);
        touch(MotionEvent.ACTION_UP, 10, 110);
    }

    /** After login the float shows on the game's window; a tap opens the menu, which closes itself after 3 s. */
    @Test
    public void tapOpensMenuThatClosesAfterThreeSeconds() {
        assertSame(game.get(), fm.activity);
        assertTrue(floats().contains(fm.normalView));
        tap();
        // Opening the menu removes the normal view, so only the menu is on the window.
        assertNull(fm.normalView);
        assertTrue(floats().contains(fm.menuView));
        // At 2900 ms the menu is still up; 100 ms later it has closed and the normal view is back,
        // which puts the timeout between 2.9 and 3 s.
        idle(2900);
        assertNotNull(fm.menuView);
        idle(100);
        assertNull(fm.menuView);
        assertTrue(floats().contains(fm.normalView));
    }

    /** The float leaves the game's window while the game is paused and comes back when it resumes. */
    @Test
    public void floatFollowsTheGamesLifecycle() {
        game.pause();
        assertNull(fm.normalView);
        // One view remains on the window after the float leaves; the logout case in
        // menuItemsDoTheirJobs ends with the same count.
        assertEquals(1, floats().size());
        game.resume();
        assertTrue(floats().contains(fm.normalView));
    }

    /** A drag moves the float and the release snaps it to the nearer edge without opening the menu. */
    @Test
    public void dragMovesAndReleaseSnapsToNearerEdge() {
        WindowManager.LayoutParams p = fm.normalView.layoutParams;
        int y = p.y;
        // Dragging from x 10 to 250 moves the layout by the same 240 px, so p.x becomes 240 from
        // its start at 0; y rises by the 60 px the finger moved down.
        touch(MotionEvent.ACTION_DOWN, 10, 100);
        touch(MotionEvent.ACTION_MOVE, 250, 160);
        assertEquals(240, p.x);
        assertEquals(y + 60, p.y);
        // Released at x 250, nearer the right edge, so isOnLeft turns false; after 300 ms the
        // float rests at screenWidth minus its own width.
        touch(MotionEvent.ACTION_UP, 250, 160);
        assertFalse(FloatManager.isOnLeft);
        idle(300);
        assertEquals(FloatManager.screenWidth - fm.normalView.width, p.x);
        touch(MotionEvent.ACTION_DOWN, 250, 160);
        // Dragged back to x 40 and released nearer the left edge, so it snaps to x 0; neither drag
        // opened the menu.
        touch(MotionEvent.ACTION_MOVE, 40, 160);
        touch(MotionEvent.ACTION_UP, 40, 160);
        assertTrue(FloatManager.isOnLeft);
        idle(300);
        assertEquals(0, p.x);
        assertNull(fm.menuView);
    }

    /** Left alone for 3 s the float slides out to the hidden view, whose tap opens the menu. */
    @Test
    public void idleSlidesOutToHiddenViewWhoseTapOpensMenu() {
        // At 2.9 s of idling the float is still the normal view; by 3.9 s it has become the hidden
        // view.
        idle(2900);
        assertNull(fm.hideView);
        idle(1000);
        assertNull(fm.normalView);
        assertTrue(floats().contains(fm.hideView));
        // Tapping the hidden view's icon opens the menu directly and removes the hidden view.
        fm.hideView.icon.performClick();
        assertNull(fm.hideView);
        assertTrue(floats().contains(fm.menuView));
    }

    /** Menu items: 1 user center, 2 and 3 the gift center's like and share tabs, 4 logs out and removes the float. */
    @Test
    public void menuItemsDoTheirJobs() {
        int[] ids = {R.id.ll_menu1, R.id.ll_menu2, R.id.ll_menu3};
        String[] tabs = {null, GiftCenterActivity.TAB_LIKE, GiftCenterActivity.TAB_SHARE};
        // Each round taps the float open, then picks an item; idle(0) runs the posted work that
        // starts the activity and brings the float back.
        for (int i = 0; i < 3; i++) {
            tap();
            fm.menuView.findViewById(ids[i]).performClick();
            idle(0);
            Intent next = shadowOf(game.get()).getNextStartedActivity();
            assertEquals((i == 0 ? UserCenterActivity.class : GiftCenterActivity.class).getName(),
                    next.getComponent().getClassName());
            // The user center gets no tab extra, so its expected value is null; the two
            // gift-center items pass the like and share tabs.
            assertEquals(tabs[i], next.getStringExtra(GiftCenterActivity.EXTRA_TAB));
            assertTrue(floats().contains(fm.normalView));
        }
        tap();
        fm.menuView.findViewById(R.id.ll_menu4).performClick();
        // The logout item is given 5 s of idling so its delayed steps finish; it sends
        // onSwitchAccount with empty text and removes all three float views.
        idle(5000);
        assertEquals("", SdkHost.lastMessage("onSwitchAccount"));
        assertNull(fm.normalView);
        assertNull(fm.menuView);
        assertNull(fm.hideView);
        assertEquals(1, floats().size());
    }

    /**
     * With an empty argument, DoBindAccount makes the game start UserCenterActivity; the returned
     * controller lets tests end its lifecycle.
     */
    private ActivityController<UserCenterActivity> userCenter() {
        SDKControler.GetInstance().DoBindAccount("");
        return Robolectric.buildActivity(UserCenterActivity.class, shadowOf(game.get()).getNextStartedActivity()).setup();
    }

    /**
     * Chains three activities: the second child of the user center's first row starts
     * LoginActivity for a result, which starts ProviderSignInActivity for a result. The results
     * are then delivered back by hand in reverse order. The same control unbinds once an account
     * is bound.
     */
    private void bindGoogle(UserCenterActivity uc, String account) {
        ((ViewGroup) uc.rows.getChildAt(0)).getChildAt(1).performClick();
        Intent toLogin = shadowOf(uc).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        Intent toSignIn = shadowOf(login).getNextStartedActivityForResult().intent;
        ProviderSignInActivity signIn = Robolectric.buildActivity(ProviderSignInActivity.class, toSignIn).setup().get();
        signIn.account.setText(account);
        signIn.signIn.performClick();
        shadowOf(login).receiveResult(toSignIn, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        shadowOf(uc).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** Binding Google in the user center tells the game the bound account; unbinding tells it none is left. */
    @Test
    public void bindAndUnbindGoogleReachTheGame() {
        UserCenterActivity uc = userCenter().get();
        bindGoogle(uc, "alice");
        SdkHost.waitFor(() -> SdkHost.lastMessage("MSG_bind") != null);
        // The game hears "name" followed by the bound account name, and the callback recorded
        // exactly one successful bind.
        assertEquals("namealice", SdkHost.lastMessage("MSG_bind"));
        assertEquals("[bind true alice]", calls.toString());
        ((ViewGroup) uc.rows.getChildAt(0)).getChildAt(1).performClick();
        SdkHost.waitFor(() -> calls.size() == 2);
        // Unbinding is reported as success with an empty name, and the game's bind message becomes
        // empty.
        assertEquals("bind true ", calls.get(1));
        assertEquals("", SdkHost.lastMessage("MSG_bind"));
    }

    /** A Google account bound to another user is refused: bind info unchanged and the provider signed out. */
    @Test
    public void bindOfAccountOwnedByAnotherUserIsRefused() {
        ActivityController<UserCenterActivity> first = userCenter();
        bindGoogle(first.get(), "alice");
        SdkHost.waitFor(() -> !calls.isEmpty());
        first.pause().stop().destroy();
        SDKControler.GetInstance().switchLogin();
        // Gives the second guest login a different device id, so it is a different user from the
        // one that already bound "alice".
        game.get().getSharedPreferences("qg_device", 0).edit().putString("device_id", "second").commit();
        SdkHost.loginAsGuest(game);
        calls.clear();
        bindGoogle(userCenter().get(), "alice");
        SdkHost.waitFor(() -> !calls.isEmpty());
        assertEquals("[bind false ]", calls.toString());
        assertEquals("此帳號已綁定其他用戶", ShadowToast.getTextOfLatestToast());
        assertEquals("", SdkHost.lastMessage("MSG_bind"));
        // After the refusal the provider's sign-in for "google" must be removed, so the refused
        // account is signed out.
        SdkHost.waitFor(() -> !ProviderSignInActivity.signedIn.containsKey("google"));
    }

    /** A failed provider sign-in sends no bind, so a retry is the only bind the game hears of. */
    @Test
    public void failedSignInBindsNothing() {
        UserCenterActivity uc = userCenter().get();
        // An empty account makes the provider sign-in fail with a toast and no bind call; the
        // retry with "bob" is the only bind recorded.
        bindGoogle(uc, "");
        assertEquals("empty account", ShadowToast.getTextOfLatestToast());
        bindGoogle(uc, "bob");
        SdkHost.waitFor(() -> !calls.isEmpty());
        assertEquals("[bind true bob]", calls.toString());
        assertEquals("namebob", SdkHost.lastMessage("MSG_bind"));
    }

    /** Leaving the user center tells the game's bind callback. */
    @Test
    public void leavingUserCenterIsReported() {
        // Destroying the user center must trigger onexitUserCenter exactly once.
        userCenter().pause().stop().destroy();
        assertEquals("[exit]", calls.toString());
    }
}
