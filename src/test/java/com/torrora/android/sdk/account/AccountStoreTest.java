/*
 * Tests the login record AccountStore keeps, and AccountInfo, under Robolectric. The login helper
 * sets the session's user name and token as a finished login would and records a login type. It
 * then drops the cached AccountInfo so getAccountInfo builds it again as after a restart, so each
 * check reads what AccountStore kept. The file also covers parceling AccountInfo and the charset
 * handling of AssetsUtils.readAsset.
 */
package com.torrora.android.sdk.account;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Parcel;

import com.dranoro.plugins.SdkHost;
import com.torrora.android.sdk.assets.AssetsUtils;
import com.torrora.android.sdk.bean.QGUserBindInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.session.UserSession;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {
    @Before
    public void setUp() {
        SdkHost.start();
    }

    @After
    public void tearDown() {
        SdkHost.stop();
    }

    /**
     * The token is "t" plus the name, e.g. "tA" for A.
     */
    static AccountInfo login(int type, String name) {
        QGUserData d = new QGUserData();
        d.userName = name;
        UserSession.getInstance().setUserData(d);
        UserSession.getInstance().setAuthToken("t" + name);
        AccountStore.getInstance().updateLoginType(type);
        return restart();
    }

    static AccountInfo restart() {
        AccountStore.getInstance().accountInfo = null;
        return AccountStore.getInstance().getAccountInfo();
    }

    /**
     * Compares the three recent names in order; after a parcel round trip an unset slot comes back
     * null rather than "".
     */
    static void names(AccountInfo a, String... n) {
        assertEquals(Arrays.asList(n), Arrays.asList(a.getFirstAccount(), a.getSecondAccount(), a.getThirdAccount()));
    }

    /** Password and email logins keep three recent names, most recent first, across restarts. */
    @Test
    public void recentAccounts() {
        // Trace: A; then B, A; then C, B, A.
        names(login(13, "A"), "A", "", "");
        names(login(12, "B"), "B", "A", "");
        names(login(13, "C"), "C", "B", "A");
        // Logging in as A again moves it to the front with no duplicate.
        AccountInfo a = login(12, "A");
        names(a, "A", "C", "B");
        assertEquals("A", a.getLoginAccount());
        assertEquals("tA", a.getLoginToken());
        assertEquals(12, a.getLoginType());
        names(login(13, "C"), "C", "A", "B");
        // Repeating the name already first leaves the list as it is.
        names(login(13, "C"), "C", "A", "B");
        // Type 14 adds no name, so G is not listed.
        names(login(14, "G"), "C", "A", "B");
        // A fourth name pushes the oldest, B, out.
        names(login(13, "D"), "D", "C", "A");
    }

    /** 14 and 17 overwrite the type, 11 combines 14/12/13 into 17/15/16, others keep it; open type from binds. */
    @Test
    public void loginTypes() throws Exception {
        // 14 gives 14; 11 after 14 gives 17; 11 after 17 gives 11.
        assertEquals(14, login(14, "A").getLoginType());
        assertEquals(17, login(11, "A").getLoginType());
        assertEquals(11, login(11, "A").getLoginType());
        login(12, "A");
        // 12 then 11 gives 15; 13 then 11 gives 16.
        assertEquals(15, login(11, "A").getLoginType());
        login(13, "A");
        assertEquals(16, login(11, "A").getLoginType());
        assertEquals(17, login(17, "A").getLoginType());
        // Type 99 keeps 17 but still records B as the login account; with no bind info the open
        // type is 1.
        AccountInfo a = login(99, "B");
        assertEquals(17, a.getLoginType());
        assertEquals("B", a.getLoginAccount());
        assertEquals(1, a.getOpenType());
        // An email bind gives open type 13; adding google changes it to 8.
        UserSession.getInstance().setBindInfo(QGUserBindInfo.generateFromJson(new JSONObject("{\"email\":\"e\"}")));
        assertEquals(13, login(14, "B").getOpenType());
        UserSession.getInstance().setBindInfo(QGUserBindInfo.generateFromJson(new JSONObject("{\"email\":\"e\",\"google\":\"g\"}")));
        assertEquals(8, login(14, "B").getOpenType());
        // An empty name leaves B as the login account.
        assertEquals("B", login(13, "").getLoginAccount());
        // With no user data, recording 12 leaves 14, the type stored by the login(14, ...) above.
        UserSession.getInstance().setUserData(null);
        AccountStore.getInstance().updateLoginType(12);
        assertEquals(14, restart().getLoginType());
    }

    /** Removing a name shifts the later ones up and forgets it as the last login. */
    @Test
    public void removeAccount() {
        login(13, "C");
        login(13, "B");
        login(13, "A");
        // The list is A, B, C; removing A shifts B and C up and, as A was the last login, clears
        // its account, token and type.
        AccountStore.getInstance().removeAccount("A");
        AccountInfo a = restart();
        names(a, "B", "C", "");
        assertEquals("", a.getLoginAccount());
        assertEquals("", a.getLoginToken());
        assertEquals(0, a.getLoginType());
        // Removing C leaves only B.
        AccountStore.getInstance().removeAccount("C");
        names(restart(), "B", "", "");
        login(13, "A");
        login(13, "C");
        // After the A and C logins the list is C, A, B; removing A keeps C as the last login,
        // since C was not the removed name.
        AccountStore.getInstance().removeAccount("A");
        a = restart();
        names(a, "C", "B", "");
        assertEquals("C", a.getLoginAccount());
    }

    /** AccountInfo comes back from a Parcel field for field. */
    @Test
    public void accountInfoParcel() {
        AccountInfo a = new AccountInfo();
        a.setLoginType(16);
        a.setLoginAccount("acc");
        a.setLoginToken("tok");
        a.setFirstAccount("one");
        // The second account is never set and comes back null.
        a.setThirdAccount("three");
        a.setOpenType(8);
        Parcel p = Parcel.obtain();
        a.writeToParcel(p, 0);
        // Rewinds the parcel so reading starts at the first written field.
        p.setDataPosition(0);
        AccountInfo b = AccountInfo.CREATOR.createFromParcel(p);
        assertEquals(16, b.getLoginType());
        assertEquals("acc", b.getLoginAccount());
        assertEquals("tok", b.getLoginToken());
        names(b, "one", null, "three");
        assertEquals(8, b.getOpenType());
    }

    /** readAsset decodes a UTF-8 file with a byte-order mark and a GBK file. */
    @Test
    public void readAsset() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The byte-order mark is stripped here before comparing, so the check passes whether
        // readAsset keeps it or not.
        assertEquals("第一行\nsecond", AssetsUtils.readAsset(ctx, "utf8_bom.txt").replace("\uFEFF", ""));
        // The GBK file must decode to the same text as the UTF-8 one.
        assertEquals("第一行\nsecond", AssetsUtils.readAsset(ctx, "gbk.txt"));
        // A missing asset gives "" rather than an exception.
        assertEquals("", AssetsUtils.readAsset(ctx, "missing.txt"));
    }
}
