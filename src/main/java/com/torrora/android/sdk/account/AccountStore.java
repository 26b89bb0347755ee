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

/**
 * Singleton holding the last login and up to three recent account names, stored as one JSON string
 * under key "qg_Users" in the "qg_Users" prefs file.
 */
public class AccountStore {
    public static final String TAG = "com.torrora.android.sdk.l.b";
    public static AccountStore getInstance()
    {
        return AccountStore.AccountStoreHolder.getInstance();
    }
    public AccountInfo accountInfo;
    /**
     * Loads once and caches; later calls return the same object without rereading prefs. Missing
     * or empty stored data yields a default AccountInfo. Every key is required, so a missing or
     * mistyped key stops parsing and keeps only the fields read before it.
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
     * Nulls are written as "" so that every key exists for the next load; after a reload, cleared
     * slots read back as "" rather than null. Any exception is swallowed and nothing is saved.
     */
    public void saveAccountInfo()
    {
        if (this.accountInfo == null) {
            return;
        }
        JSONObject localJSONObject = new JSONObject();
        try
        {
            localJSONObject.put("LastLoginType", this.accountInfo.getLoginType());
            String str = this.accountInfo.getLoginAccount();
            Object localObject = "";
            if (str == null) {
                str = "";
            } else {
                str = this.accountInfo.getLoginAccount();
            }
            localJSONObject.put("LastLoginAccount", str);
            if (this.accountInfo.getLoginToken() == null) {
                str = (String) localObject;
            } else {
                str = this.accountInfo.getLoginToken();
            }
            localJSONObject.put("LastLoginToken", str);
            if (this.accountInfo.getFirstAccount() == null) {
                str = "";
            } else {
                str = this.accountInfo.getFirstAccount();
            }
            localJSONObject.put("FirstAccount", str);
            if (this.accountInfo.getSecondAccount() == null) {
                str = "";
            } else {
                str = this.accountInfo.getSecondAccount();
            }
            localJSONObject.put("SecondAccount", str);
            if (this.accountInfo.getThirdAccount() == null) {
                str = "";
            } else {
                str = this.accountInfo.getThirdAccount();
            }
            localJSONObject.put("ThirdAccount", str);
            localJSONObject.put("OpenType", this.accountInfo.getOpenType());
            PrefsStore localStore = new PrefsStore(GameSdk.getInstance().getContext(), "qg_Users");
            localStore.startEdit();
            localStore.putString("qg_Users", localJSONObject.toString());
            localStore.commit();
        }
        catch (Exception localException) {}
    }
    
    /**
     * Does nothing without session user data or with an empty user name. Other types fall to
     * default: the stored type is kept, but token, account and open type are still updated and
     * saved.
     */
    public void updateLoginType(int paramInt)
    {
        QGUserData localQGUserData = UserSession.getInstance().getUserData();
        if (localQGUserData == null) {
            return;
        }
        AccountInfo localAccountInfo = getAccountInfo();
        if (!TextUtils.isEmpty(localQGUserData.getUserName())) {
            switch (paramInt)
            {
                case 12:
                case 13:
                {
                    localAccountInfo.setLoginType(paramInt);
                    // Move the current user to the front of the recent account list.
                    String str1 = localQGUserData.getUserName();
                    String str2 = localAccountInfo.getFirstAccount();
                    String str3 = localAccountInfo.getSecondAccount();
                    String str4 = localAccountInfo.getThirdAccount();
                    // The list is most recent first, with at most three names. From [A, B, C],
                    // logging in as C gives [C, A, B], and a new D gives [D, A, B], dropping C.
                    if (!str1.equals(str2)) {
                        if (str1.equals(str3))
                        {
                            localAccountInfo.setSecondAccount(str2);
                            localAccountInfo.setFirstAccount(str3);
                        }
                        else if (str1.equals(str4))
                        {
                            localAccountInfo.setFirstAccount(str4);
                            localAccountInfo.setSecondAccount(str2);
                            localAccountInfo.setThirdAccount(str3);
                        }
                        else if ((TextUtils.isEmpty(localAccountInfo.getSecondAccount()) ^ true))
                        {
                            localAccountInfo.setThirdAccount(localAccountInfo.getSecondAccount());
                            if ((TextUtils.isEmpty(localAccountInfo.getFirstAccount()) ^ true)) {
                                // accountInfo is the same object as localAccountInfo, since
                                // getAccountInfo caches into that field.
                                localAccountInfo.setSecondAccount(accountInfo.getFirstAccount());
                            }
                            localAccountInfo.setFirstAccount(localQGUserData.getUserName());
                        }
                        else if ((TextUtils.isEmpty(localAccountInfo.getFirstAccount()) ^ true))
                        {
                            localAccountInfo.setSecondAccount(accountInfo.getFirstAccount());
                            localAccountInfo.setFirstAccount(localQGUserData.getUserName());
                        }
                        else
                        {
                            localAccountInfo.setFirstAccount(localQGUserData.getUserName());
                        }
                    }
                }
                break;
                // Types 14 and 17 overwrite the stored type without combining.
                case 14:
                case 17:
                {
                    localAccountInfo.setLoginType(paramInt);
                }
                break;
                case 11:
                {
                    // Type 11 combines with a previous type 14, 12 or 13 into 17, 15 or 16.
                    if (localAccountInfo.getLoginType() == 14) {
                        localAccountInfo.setLoginType(17);
                    } else if (localAccountInfo.getLoginType() == 12) {
                        localAccountInfo.setLoginType(15);
                    } else if (localAccountInfo.getLoginType() == 13) {
                        localAccountInfo.setLoginType(16);
                    } else {
                        // Any other previous type, including an already combined 15, 16 or 17,
                        // becomes plain 11.
                        localAccountInfo.setLoginType(11);
                    }
                }
                break;
                default:
                    break;
            }
            accountInfo.setLoginToken(UserSession.getInstance().getAuthToken());
            accountInfo.setLoginAccount(localQGUserData.getUserName());
            // The open type comes from the bind info, not from the login type passed in.
            accountInfo.setOpenType(loginTypeFromBindInfo(UserSession.getInstance().getBindInfo()));
            saveAccountInfo();
        }
    }
    
    public final int loginTypeFromBindInfo(QGUserBindInfo paramQGUserBindInfo)
    {
        if (paramQGUserBindInfo == null) {
            paramQGUserBindInfo = new QGUserBindInfo();
        }
        // Later checks take precedence over earlier ones.
        String str = "1";
        if (paramQGUserBindInfo.isBindEmail()) {
            str = "13";
        }
        if (paramQGUserBindInfo.isBindFacebook()) {
            str = "6";
        }
        if (paramQGUserBindInfo.isBindGoogle()) {
            str = "8";
        }
        if (paramQGUserBindInfo.isBindNaver()) {
            str = "9";
        }
        if (paramQGUserBindInfo.isBindTwitter()) {
            str = "10";
        }
        if (paramQGUserBindInfo.isBindLine()) {
            str = "11";
        }
        if (paramQGUserBindInfo.isBindVk()) {
            str = "14";
        }
        // str is always one of the literals above, so parsing cannot fail. With email and Google
        // both bound the result is 8; with nothing bound or null bind info it is 1.
        return Integer.valueOf(str) == null ? 1 : Integer.valueOf(str).intValue();
    }

    /**
     * Needs getAccountInfo to have loaded the field, and a non-null name. The checks run in turn
     * on the already shifted list: removing A from [A, B, C] gives [B, C, null].
     */
    public void removeAccount(String paramString)
    {
        if (paramString.equals(accountInfo.getLoginAccount()))
        {
            accountInfo.setLoginAccount(null);
            accountInfo.setLoginToken(null);
            // openType is left as it was.
            accountInfo.setLoginType(0);
        }
        if (paramString.equals(accountInfo.getFirstAccount()))
        {
            accountInfo.setFirstAccount(accountInfo.getSecondAccount());
            accountInfo.setSecondAccount(accountInfo.getThirdAccount());
            accountInfo.setThirdAccount(null);
        }
        if (paramString.equals(accountInfo.getSecondAccount()))
        {
            accountInfo.setSecondAccount(accountInfo.getThirdAccount());
            accountInfo.setThirdAccount(null);
        }
        if (paramString.equals(accountInfo.getThirdAccount())) {
            accountInfo.setThirdAccount(null);
        }
        saveAccountInfo();
    }
    
    public static class AccountStoreHolder{
        public static AccountStore instance = new AccountStore();
        public static AccountStore getInstance(){
            return instance;
        }
    }
}
