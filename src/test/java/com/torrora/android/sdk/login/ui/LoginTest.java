/*
 * Robolectric tests that drive the SDK's login screen from a host game activity and check what the
 * game is told. Each test starts SdkHost, launches the game activity and calls the SDKControler
 * singleton as the game would. Results are read from UnityPlayer.messages, counted by method name,
 * and from Robolectric's latest toast. Tomato pages open in RedeemCode web activities: the tests
 * check each loaded URL against BackendServer.BASE, post the page's form straight to the backend,
 * and feed the redirect back to the page. Results of child activities are delivered to their
 * callers by hand with receiveResult, so each step of a sign-in chain is run explicitly and in
 * order.
 */
package com.torrora.android.sdk.login.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.dranoro.plugins.MainActivity;
import com.dranoro.plugins.SDKControler;
import com.dranoro.plugins.SdkHost;
import com.torrora.android.sdk.R;
import com.torrora.android.sdk.account.AccountStore;
import com.torrora.android.sdk.activity.RedeemCode;
import com.unity3d.player.UnityPlayer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import signin.ProviderSignInActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Toast text the login screen shows when guest or Tomato login is tapped with the agreement
     * checkbox unticked; agreementRequired compares against it exactly.
     */
    private static final String AGREE = "請先同意會員條款和隱私權政策";
    private MainActivity game;
    private SDKControler sdk;
    /**
     * Controller of the LoginActivity that screen() built most recently, kept so a test can pause,
     * stop and destroy that screen before it opens the next one.
     */
    private ActivityController<LoginActivity> screen;

    /**
     * The host is started before the game is launched; game is the launched MainActivity whose
     * started activities the tests inspect.
     */
    @Before
    public void setUp() {
        SdkHost.start();
        game = SdkHost.launchGame().get();
        sdk = SDKControler.GetInstance();
    }

    /**
     * refusedStoredToken stops the host itself partway through and then starts only a
     * BackendServer, so this stop also runs after that test.
     */
    @After
    public void tearDown() {
        SdkHost.stop();
    }

    /**
     * Opens the login screen the way the game does. LoginIn should make the game start
     * LoginActivity; the intent is checked and then used to build and set up a real LoginActivity,
     * so the screen receives the same extras the SDK put in. When LoginIn starts nothing, as with
     * a silent login, getNextStartedActivity is null and the next line fails.
     */
    private LoginActivity screen() {
        sdk.LoginIn();
        SdkHost.waitFor(() -> true);
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(LoginActivity.class, next).setup();
        return screen.get();
    }

    /**
     * Counts Unity messages whose text is the method name followed by a space, e.g. "loginSuccess
     * 42::tok" counts for "loginSuccess". Messages are never removed during a test, so counts are
     * cumulative: a second login brings "loginSuccess" to 2.
     */
    private static long count(String method) {
        return UnityPlayer.messages.stream().filter(m -> m.startsWith(method + " ")).count();
    }

    /**
     * Waits for at least n messages, not exactly n; tests that need an exact number assert count
     * afterwards.
     */
    private static void waitCount(String method, long n) {
        SdkHost.waitFor(() -> count(method) >= n);
    }

    /**
     * Only the latest toast is compared, so a matching toast that another toast has replaced does
     * not end the wait.
     */
    private static void waitToast(String text) {
        SdkHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Ticks the agreement first, since without it the guest button only shows a toast. After the
     * first loginSuccess it advances the main looper clock by 2 s so delayed work runs, and
     * callers can then assert that the screen is finishing.
     */
    private LoginActivity guestLogin() {
        LoginActivity login = screen();
        login.findViewById(R.id.cb_tomato_agree).performClick();
        login.findViewById(R.id.ll_guest).performClick();
        waitCount("loginSuccess", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return login;
    }

    /**
     * Checks that the intent opens RedeemCode and that its web view loaded BASE plus path. A fresh
     * GET to that URL must answer 200, which shows the backend really serves the page. The built
     * activity is returned so callers can drive its redirect handling.
     */
    private static RedeemCode page(Intent intent, String path) throws Exception {
        assertEquals(RedeemCode.class.getName(), intent.getComponent().getClassName());
        RedeemCode r = Robolectric.buildActivity(RedeemCode.class, intent).setup().get();
        String url = shadowOf(r.webView).getLastLoadedUrl();
        assertEquals(BackendServer.BASE + path, url);
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        return r;
    }

    /**
     * Does what a user submitting the web form would do. It takes the activity the login screen
     * started for a result, checks the page, and posts the form straight to the same URL. The
     * 302's Location goes to RedeemCode.onRedirect, which must accept it, and RedeemCode's result
     * code and intent are then handed back to the login screen. The password is always pw1, so a
     * later login with the same account name matches the registration.
     */
    private static void signIn(LoginActivity login, String path, String account) throws Exception {
        Intent req = shadowOf(login).getNextStartedActivityForResult().intent;
        RedeemCode r = page(req, path);
        HttpURLConnection c = (HttpURLConnection) new URL(BackendServer.BASE + path).openConnection();
        // Without this, HttpURLConnection would follow the 302 by itself, and the status and
        // Location header checked below would belong to the final page.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        // Enabling output makes the request a POST. The body is form encoded but not URL escaped,
        // so account names must be plain letters or digits.
        c.getOutputStream().write(("account=" + account + "&password=pw1").getBytes(UTF_8));
        assertEquals(302, c.getResponseCode());
        assertTrue(r.onRedirect(c.getHeaderField("Location")));
        shadowOf(login).receiveResult(req, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
    }

    /** Guest login reports uid::token and stores the token; the next LoginIn logs in without a screen. */
    @Test
    public void guestLoginThenSilentLogin() {
        LoginActivity login = guestLogin();
        String first = SdkHost.lastMessage("loginSuccess");
        // The message must be digits, then "::", then exactly the login token AccountStore now
        // holds, which ties the reported value to the stored one.
        assertTrue(first.matches("\\d+::" + AccountStore.getInstance().getAccountInfo().getLoginToken()));
        assertTrue(login.isFinishing());
        // A second LoginIn with a stored token must finish without a screen and report the same
        // uid::token again.
        sdk.LoginIn();
        waitCount("loginSuccess", 2);
        assertEquals(first, SdkHost.lastMessage("loginSuccess"));
        // Null here shows the silent login started no activity on the game.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /** Closing the login screen tells the game loginCancel. */
    @Test
    public void closeCancels() {
        LoginActivity login = screen();
        // The exit control closes the screen without any login and must produce loginCancel.
        login.findViewById(R.id.fl_exit).performClick();
        waitCount("loginCancel", 1);
        assertTrue(login.isFinishing());
    }

    /** A Tomato login the backend refuses shows the server's message and keeps the screen. */
    @Test
    public void refusedLoginShowsServerMessage() throws Exception {
        LoginActivity login = screen();
        login.findViewById(R.id.cb_tomato_agree).performClick();
        login.findViewById(R.id.ll_tomato_login).performClick();
        Intent req = shadowOf(login).getNextStartedActivityForResult().intent;
        RedeemCode r = page(req, "tomato/login");
        // The redirect has the right shape but a forged token, so RedeemCode accepts it. The
        // refusal has to come from the check made after the result reaches the login screen.
        assertTrue(r.onRedirect(BackendServer.BASE + "tomato/done?mid=T5001&token=forged"));
        // RESULT_OK is delivered on purpose, so the failure comes from the server's verdict and
        // not from a cancelled page.
        shadowOf(login).receiveResult(req, Activity.RESULT_OK, shadowOf(r).getResultIntent());
        waitToast("Tomato 登入驗證失敗");
        assertFalse(login.isFinishing());
        // After the refusal the waiting dialog must be gone and its field cleared, with the screen
        // still open and no loginSuccess sent.
        assertNull(login.waitingDialog);
        assertEquals(0, count("loginSuccess"));
    }

    /** A stored token the restarted backend refuses gives loginFail and is dropped: the next LoginIn shows the screen. */
    @Test
    public void refusedStoredToken() {
        guestLogin();
        // Stopping the host and starting only a new BackendServer leaves a backend that was not
        // the one that issued the guest's token.
        SdkHost.stop();
        BackendServer.start();
        // Clears the in-memory account info, so the token the next LoginIn uses is not the object
        // left by the first login.
        AccountStore.getInstance().accountInfo = null;
        sdk.LoginIn();
        waitCount("loginFail", 1);
        // The refused token must be wiped from AccountStore as well as answered with loginFail.
        assertTrue(TextUtils.isEmpty(AccountStore.getInstance().getAccountInfo().getLoginToken()));
        // screen() asserts that LoginIn started LoginActivity again, which holds only because no
        // token is left.
        screen();
    }

    /** Register page creates a Tomato account and logs in; after a switch the login page signs the same account in. */
    @Test
    public void tomatoRegisterThenLogin() throws Exception {
        LoginActivity login = screen();
        login.findViewById(R.id.tv_tomato_register).performClick();
        // The register link starts the register page for a result; signIn posts the form there and
        // returns the result.
        signIn(login, "tomato/register", "ann");
        waitCount("loginSuccess", 1);
        // The uid is the part of "uid::token" before the separator; the later login must report
        // the same uid.
        String uid = SdkHost.lastMessage("loginSuccess").split("::")[0];
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(login.isFinishing());
        // The finished first screen is destroyed before switching, so only the new screen built by
        // screen() below is live when the second sign-in runs.
        screen.pause().stop().destroy();
        sdk.switchLogin();
        login = screen();
        login.findViewById(R.id.cb_tomato_agree).performClick();
        login.findViewById(R.id.ll_tomato_login).performClick();
        signIn(login, "tomato/login", "ann");
        waitCount("loginSuccess", 2);
        assertTrue(SdkHost.lastMessage("loginSuccess").startsWith(uid + "::"));
        // Exactly two loginSuccess messages: one for registration and one for the login after the
        // switch.
        assertEquals(2, count("loginSuccess"));
    }

    /** The reset link and the two clause links open their Tomato pages. */
    @Test
    public void pagesOpen() throws Exception {
        LoginActivity login = screen();
        login.findViewById(R.id.tv_tomato_reset_password).performClick();
        // The reset link starts its page as a plain activity, not for a result, so it is read with
        // getNextStartedActivity.
        page(shadowOf(login).getNextStartedActivity(), "tomato/reset_password");
        TextView clause = login.findViewById(R.id.tv_clause_content);
        Spanned text = (Spanned) clause.getText();
        // Offsets 7 and 12 fall inside the first and the second link of the clause text; [0] takes
        // the first clickable span covering that offset, and clicking it starts the matching page.
        text.getSpans(7, 7, ClickableSpan.class)[0].onClick(clause);
        page(shadowOf(login).getNextStartedActivity(), "tomato/clause1");
        text.getSpans(12, 12, ClickableSpan.class)[0].onClick(clause);
        page(shadowOf(login).getNextStartedActivity(), "tomato/clause2");
    }

    /** Without the agreement ticked, guest and Tomato login only show a toast. */
    @Test
    public void agreementRequired() {
        LoginActivity login = screen();
        // Without the agreement ticked, the guest button must show AGREE and must not open the
        // waiting dialog.
        login.findViewById(R.id.ll_guest).performClick();
        assertEquals(AGREE, ShadowToast.getTextOfLatestToast());
        assertNull(login.waitingDialog);
        // Clearing the toast record means the next assertion sees a toast shown by the Tomato
        // button, not the one left by the guest button.
        ShadowToast.reset();
        login.findViewById(R.id.ll_tomato_login).performClick();
        assertEquals(AGREE, ShadowToast.getTextOfLatestToast());
        // No page was started and the screen stays open, so the toast is the only effect.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    /** switchLogin tells the game onSwitchAccount and logoutSuccess; the next LoginIn shows the screen. */
    @Test
    public void switchAccount() {
        guestLogin();
        // switchLogin must send logoutSuccess and exactly one onSwitchAccount; screen() then shows
        // that the next LoginIn needs the login screen.
        sdk.switchLogin();
        waitCount("logoutSuccess", 1);
        assertEquals(1, count("onSwitchAccount"));
        screen();
    }

    /**
     * The provider sign-in screen returns the provider's account, or RESULT_CANCELED on cancel; another
     * sign-in made before it starts doesn't change its provider, and a recreated screen signs in once.
     */
    @Test
    public void providerSignIn() {
        // Opens LoginActivity directly on its third-party screen for the "google" provider, as
        // another part of the SDK would, without going through LoginIn.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra(LoginActivity.EXTRA_SCREEN, LoginActivity.SCREEN_THIRD_PARTY)
                .putExtra(LoginActivity.EXTRA_PROVIDER, "google");
        ActivityController<LoginActivity> built = Robolectric.buildActivity(LoginActivity.class, intent).create();
        // Another sign-in made between create and start; the screen created with "google" must
        // still ask for "google".
        ThirdPartyLoginFragment.newInstance("line");
        LoginActivity login = built.start().resume().visible().get();
        assertEquals("google", shadowOf(login).getNextStartedActivityForResult().intent.getStringExtra(ProviderSignInActivity.EXTRA_PROVIDER));
        // After recreation the new instance must start exactly one provider sign-in: the first
        // request is taken and the check after it finds no second one.
        login = built.recreate().get();
        Intent req = shadowOf(login).getNextStartedActivityForResult().intent;
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        assertEquals("google", req.getStringExtra(ProviderSignInActivity.EXTRA_PROVIDER));
        ProviderSignInActivity signIn = Robolectric.buildActivity(ProviderSignInActivity.class, req).setup().get();
        signIn.account.setText("amy");
        // Filling in an account and tapping sign in makes ProviderSignInActivity set its result;
        // that result is then delivered to the recreated login screen.
        signIn.signIn.performClick();
        shadowOf(login).receiveResult(req, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Intent data = shadowOf(login).getResultIntent();
        // The login screen passes the provider's openId on unchanged, adds the account name and a
        // non-empty access token, and sets openType "8" for this provider.
        assertEquals(shadowOf(signIn).getResultIntent().getStringExtra("openId"), data.getStringExtra("openId"));
        assertEquals("amy", data.getStringExtra("accountName"));
        assertFalse(data.getStringExtra("accessToken").isEmpty());
        assertEquals("8", data.getStringExtra("openType"));

        // A fresh screen built from the same intent, used for the cancel path: a cancelled
        // provider sign-in must finish the login screen with RESULT_CANCELED.
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        req = shadowOf(login).getNextStartedActivityForResult().intent;
        signIn = Robolectric.buildActivity(ProviderSignInActivity.class, req).setup().get();
        signIn.cancel.performClick();
        shadowOf(login).receiveResult(req, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }
}
