/*
 * Parses a login response JSON object and copies its token, tips, user data and bind info into the
 * UserSession singleton, reporting whether the text parsed.
 */
package com.torrora.android.sdk.session;

import android.text.TextUtils;
import android.util.Log;

import com.torrora.android.sdk.bean.QGUserBindInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.utils.log.QGLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDataParser {
    /**
     * Returns false for null, empty, [] or {} text, and for anything JSONObject cannot parse, such
     * as an array. Once the object parses it returns true even if no known key is present. Absent
     * keys leave the session's earlier values in place, and bindInfo changes only when userData
     * holds a bindInfo object. A JSONException raised midway returns false but keeps the fields
     * already set.
     */
    public static boolean parseLoginData(String loginJson)
    {
        if ((!TextUtils.isEmpty(loginJson)) && (!"[]".equalsIgnoreCase(loginJson)) && (!"{}".equalsIgnoreCase(loginJson))) {
            try
            {
                JSONObject jsonObject = new JSONObject(loginJson);

                // The content carries the auth token, so it is not written to the log.
                QGLog.d("QGLoginDataParser", "content received");
                if (jsonObject.has("authToken")) {
                    UserSession.getInstance().setAuthToken(jsonObject.getString("authToken"));
                }
                if (jsonObject.has("tips")) {
                    UserSession.getInstance().setTips(jsonObject.getString("tips"));
                }
                if (jsonObject.has("userData"))
                {
                    UserSession.getInstance().setUserData(QGUserData.generateFromJson(jsonObject.getJSONObject("userData")));
                    if (jsonObject.optJSONObject("userData").optJSONObject("bindInfo") != null) {
                        UserSession.getInstance().setBindInfo(QGUserBindInfo.generateFromJson(jsonObject.optJSONObject("userData").optJSONObject("bindInfo")));
                    }
                }
                return true;
            }
            catch (JSONException e)
            {
                Log.e("QGLoginDataParser", e.toString());
                QGLog.LogException(e);
                e.printStackTrace();
            }
        }
        return false;
    }
}
