/*
 * Keeps one process-wide AccountInfo, loaded lazily from shared preferences as a JSON string and
 * written back after each change. After a login, the UserSession singleton supplies the user name,
 * token and bind info. updateLoginType merges these into the cached record, reorders the
 * three-slot recent-account list and persists it. removeAccount takes a name out of the record and
 * the list, then persists. removeAccount reads the cached field without loading it, so
 * getAccountInfo has to be called first.
 */
package com.torrora.android.sdk.account;

import android.text.TextUtils;
import android.util.Log;

import com.torrora.android.sdk.GameSdk;
import com.torrora.android.sdk.assets.PrefsStore;
import com.torrora.android.sdk.bean.QGUserBindInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.session.UserSession;
import com.torrora.android.sdk.utils.log.QGLog;

import org.json.JSONObject;

public class AccountStore {
    public static final String TAG = "QGAccountStore";
    public static AccountStore getInstance()
    {
        return AccountStore.AccountStoreHolder.getInstance();
    }
    /**
     * Null until getAccountInfo first runs. After that, every method here reads and changes this
     * same object.
     */
    public AccountInfo accountInfo;
    /**
     * Loads only once. The first call builds an empty record and fills it from the qg_Users
     * preference key if that key holds text. Keys are read in order, so a missing or mistyped key
     * stops the load: fields already set are kept and the rest stay 0 or null. A failed load is
     * not retried, because the field is already set.
     */
    public AccountInfo getAccountInfo()
    {
        if (this.accountInfo ==null)
        {
            this.accountInfo = new AccountInfo();
            PrefsStore storage = new PrefsStore(GameSdk.getInstance().getContext(), "qg_Users");
            String str = storage.getString("qg_Users", null);
            if (!TextUtils.isEmpty(str)) {
                try
                {
                    JSONObject jsonObject = new JSONObject(str);
                    this.accountInfo.setLoginType(jsonObject.getInt("LastLoginType"));
                    this.accountInfo.setLoginAccount(jsonObject.getString("LastLoginAccount"));
                    this.accountInfo.setLoginToken(jsonObject.getString("LastLoginToken"));
                    this.accountInfo.setFirstAccount(jsonObject.getString("FirstAccount"));
                    this.accountInfo.setSecondAccount(jsonObject.getString("SecondAccount"));
                    this.accountInfo.setThirdAccount(jsonObject.getString("ThirdAccount"));
                    this.accountInfo.setOpenType(jsonObject.getInt("OpenType"));
                }
                catch (Exception e)
                {
                    QGLog.LogException(e);
                    Log.e(TAG, e.getMessage());
                }
            }
            return accountInfo;
        }
        return accountInfo;
    }

    /**
     * Writes the whole record as one JSON string under the qg_Users preference key. It does
     * nothing if the record was never loaded. An exception while building the JSON skips the
     * write.
     */
    public void saveAccountInfo()
    {
        if (this.accountInfo == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try
        {
            json.put("LastLoginType", this.accountInfo.getLoginType());
            String str = this.accountInfo.getLoginAccount();
            // Null is stored as an empty string so a later load finds every key. After a reload
            // the value comes back as an empty string rather than null, and the isEmpty checks in
            // updateLoginType treat the two alike.
            if (str == null) {
                str = "";
            } else {
                str = this.accountInfo.getLoginAccount();
            }
            json.put("LastLoginAccount", str);
            if (this.accountInfo.getLoginToken() == null) {
                str = "";
            } else {
                str = this.accountInfo.getLoginToken();
            }
            json.put("LastLoginToken", str);
            if (this.accountInfo.getFirstAccount() == null) {
                str = "";
            } else {
                str = this.accountInfo.getFirstAccount();
            }
            json.put("FirstAccount", str);
            if (this.accountInfo.getSecondAccount() == null) {
                str = "";
            } else {
                str = this.accountInfo.getSecondAccount();
            }
            json.put("SecondAccount", str);
            if (this.accountInfo.getThirdAccount() == null) {
                str = "";
            } else {
                str = this.accountInfo.getThirdAccount();
            }
            json.put("ThirdAccount", str);
            json.put("OpenType", this.accountInfo.getOpenType());
            PrefsStore store = new PrefsStore(GameSdk.getInstance().getContext(), "qg_Users");
            store.startEdit();
            store.putString("qg_Users", json.toString());
            store.commit();
        }
        catch (Exception e) {}
    }
    
    /**
     * Does nothing without session user data or with an empty user name. Otherwise it updates the
     * login type per the switch, then records the session token, the user name as the last login
     * account and an open type derived from the bind info, and saves.
     */
    public void updateLoginType(int loginType)
    {
        QGUserData userData = UserSession.getInstance().getUserData();
        if (userData == null) {
            return;
        }
        AccountInfo info = getAccountInfo();
        if (!TextUtils.isEmpty(userData.getUserName())) {
            switch (loginType)
            {
                // Example: with list X, Y, Z and user Z the list becomes Z, X, Y. A new user W
                // with X, Y, Z gives W, X, Y, and Z drops off. W with only X gives W, X.
                case 12:
                case 13:
                {
                    info.setLoginType(loginType);
                    // Move the current user to the front of the recent account list.
                    String userName = userData.getUserName();
                    String first = info.getFirstAccount();
                    String second = info.getSecondAccount();
                    String third = info.getThirdAccount();
                    if (!userName.equals(first)) {
                        if (userName.equals(second))
                        {
                            info.setSecondAccount(first);
                            info.setFirstAccount(second);
                        }
                        else if (userName.equals(third))
                        {
                            info.setFirstAccount(third);
                            info.setSecondAccount(first);
                            info.setThirdAccount(second);
                        }
                        else if (!TextUtils.isEmpty(info.getSecondAccount()))
                        {
                            info.setThirdAccount(info.getSecondAccount());
                            if (!TextUtils.isEmpty(info.getFirstAccount())) {
                                // accountInfo is the same object as info, since
                                // getAccountInfo caches into that field.
                                info.setSecondAccount(accountInfo.getFirstAccount());
                            }
                            info.setFirstAccount(userData.getUserName());
                        }
                        else if (!TextUtils.isEmpty(info.getFirstAccount()))
                        {
                            info.setSecondAccount(accountInfo.getFirstAccount());
                            info.setFirstAccount(userData.getUserName());
                        }
                        else
                        {
                            info.setFirstAccount(userData.getUserName());
                        }
                    }
                }
                break;
                // These types replace the stored type and leave the recent-account list unchanged.
                case 14:
                case 17:
                {
                    info.setLoginType(loginType);
                }
                break;
                case 11:
                {
                    // Type 11 combines with a previous type 14, 12 or 13 into 17, 15 or 16.
                    if (info.getLoginType() == 14) {
                        info.setLoginType(17);
                    } else if (info.getLoginType() == 12) {
                        info.setLoginType(15);
                    } else if (info.getLoginType() == 13) {
                        info.setLoginType(16);
                    } else {
                        // Any other previous type, including 11 itself, becomes plain 11.
                        info.setLoginType(11);
                    }
                }
                break;
                // Other types keep the stored type and list, but the token, account and open type
                // below are still refreshed.
                default:
                    break;
            }
            // accountInfo is the record getAccountInfo returned above, so the switch's writes and
            // these writes land on the same object before saving.
            accountInfo.setLoginToken(UserSession.getInstance().getAuthToken());
            accountInfo.setLoginAccount(userData.getUserName());
            accountInfo.setOpenType(loginTypeFromBindInfo(UserSession.getInstance().getBindInfo()));
            saveAccountInfo();
        }
    }
    
    /**
     * Only one service is reported even when several are bound. Email is checked first, so any
     * other binding overrides it, and VK, checked last, wins over all.
     */
    public final int loginTypeFromBindInfo(QGUserBindInfo bindInfo)
    {
        if (bindInfo == null) {
            bindInfo = new QGUserBindInfo();
        }
        // Later checks take precedence over earlier ones.
        String openType = "1";
        if (bindInfo.isBindEmail()) {
            openType = "13";
        }
        if (bindInfo.isBindFacebook()) {
            openType = "6";
        }
        if (bindInfo.isBindGoogle()) {
            openType = "8";
        }
        if (bindInfo.isBindNaver()) {
            openType = "9";
        }
        if (bindInfo.isBindTwitter()) {
            openType = "10";
        }
        if (bindInfo.isBindLine()) {
            openType = "11";
        }
        if (bindInfo.isBindVk()) {
            openType = "14";
        }
        // openType is always one of the literals above, so parsing cannot fail. With email and
        // Google both bound the result is 8; with nothing bound or null bind info it is 1.
        return Integer.parseInt(openType);
    }

    /**
     * Clears the last-login fields when they name this account, then removes it from the list by
     * shifting later slots up. The checks run one after another on the already-shifted slots. For
     * example, list A, B, A minus A becomes B, A, null after the first check and B, null, null
     * after the second.
     */
    public void removeAccount(String account)
    {
        if (account.equals(accountInfo.getLoginAccount()))
        {
            accountInfo.setLoginAccount(null);
            accountInfo.setLoginToken(null);
            accountInfo.setLoginType(0);
        }
        if (account.equals(accountInfo.getFirstAccount()))
        {
            accountInfo.setFirstAccount(accountInfo.getSecondAccount());
            accountInfo.setSecondAccount(accountInfo.getThirdAccount());
            accountInfo.setThirdAccount(null);
        }
        if (account.equals(accountInfo.getSecondAccount()))
        {
            accountInfo.setSecondAccount(accountInfo.getThirdAccount());
            accountInfo.setThirdAccount(null);
        }
        if (account.equals(accountInfo.getThirdAccount())) {
            accountInfo.setThirdAccount(null);
        }
        saveAccountInfo();
    }
    
    /**
     * The single instance is created when this nested class is first initialized, which
     * getInstance triggers.
     */
    public static class AccountStoreHolder{
        public static AccountStore instance = new AccountStore();
        public static AccountStore getInstance(){
            return instance;
        }
    }
}
