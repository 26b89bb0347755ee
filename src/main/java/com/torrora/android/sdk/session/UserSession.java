/*
 * Process-wide holder for the signed-in user's state: auth token, tips, user data, bind info, user
 * info, role info, a logged-in flag and a login listener. Other code fills it after login, as
 * LoginDataParser does, and reads it back, as AccountStore does. All callers share this one
 * mutable object.
 */
package com.torrora.android.sdk.session;

import com.torrora.android.sdk.account.LoginListener;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.bean.QGUserBindInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.bean.QGUserInfo;

import org.json.JSONObject;

public class UserSession
{
    public LoginListener callback;
    public String authToken;
    public QGRoleInfo roleInfo;
    public String tips;
    public QGUserBindInfo bindInfo;
    public QGUserData userData;
    public QGUserInfo userInfo;
    public boolean loggedIn = false;
    public static UserSession getInstance()
    {
        return UserSession.SessionHolder.getInstance();
    }

    public void setCallback(LoginListener callback)
    {
        this.callback = callback;
    }
    public LoginListener getCallback()
    {
        return this.callback;
    }
    public String getAuthToken()
    {
        return this.authToken;
    }
    public QGRoleInfo getRoleInfo() { return this.roleInfo; }

    public String getTips() {
        return tips;
    }
    public QGUserBindInfo getBindInfo()
    {
        return this.bindInfo;
    }

    public QGUserData getUserData() {
        return userData;
    }

    public QGUserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Resets only the user data, bind info and user info. The token, tips, role info, logged-in
     * flag and listener keep their values.
     */
    public void clear()
    {
        this.userData = null;
        this.bindInfo = null;
        this.userInfo = null;
    }

    public void setUserData(QGUserData data)
    {
        this.userData = data;
    }
    public void setTips(String tips)
    {
        this.tips = tips;
    }
    public void setUserInfo(QGUserInfo userInfo)
    {
        this.userInfo = userInfo;
    }
    public void setAuthToken(String authToken)
    {
        this.authToken = authToken;
    }

    public void setRoleInfo(QGRoleInfo roleInfo) {
        this.roleInfo = roleInfo;
    }

    public void setBindInfo(QGUserBindInfo data)
    {
        this.bindInfo = data;
    }

    /**
     * Returns true and replaces userInfo only when QGUserInfo.parseFromJson returns an object. A
     * null argument, a null result or an exception returns false and keeps the earlier userInfo.
     */
    public boolean parseUserInfo(JSONObject json)
    {
        if (json == null) {
            return false;
        }
        try
        {
            QGUserInfo info = QGUserInfo.parseFromJson(json);
            if (info != null)
            {
                setUserInfo(info);
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isLoggedIn()
    {
        return loggedIn;
    }
    public void setLoggedIn(boolean loggedIn)
    {
        this.loggedIn = loggedIn;
    }


    /**
     * The instance is created when this nested class is first used, such as by getInstance. JVM
     * class initialization ensures it is created only once.
     */
    public static class SessionHolder{
        public static UserSession instance = new UserSession();
        public static UserSession getInstance(){
            return instance;
        }
    }
}
