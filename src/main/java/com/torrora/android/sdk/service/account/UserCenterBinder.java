/*
 * Exposes the service's account operations through a Binder: fetching a CD key and user info,
 * changing the password, and binding or unbinding a third-party login. Each operation builds a
 * parameter map keyed by the current session's uid and passes it through RequestBuilder.build with
 * the service. It calls the matching ApiClient method inside a Runnable handed to service.runTask,
 * then reports the outcome through the service under a fixed action string. The UserSession
 * singleton is the shared state read by every operation, and when it holds no user data each
 * operation reports failure without calling the server. Most failures go through onRequestFailed,
 * but the bind and unbind paths send their own error JSON.
 */
package com.torrora.android.sdk.service.account;

import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;

import com.torrora.android.sdk.R;
import com.torrora.android.sdk.assets.PasswordEncoder;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.http.ApiClient;
import com.torrora.android.sdk.http.RequestBuilder;
import com.torrora.android.sdk.social.FacebookLogin;
import com.torrora.android.sdk.social.GoogleLogin;
import com.torrora.android.sdk.social.LoginCallback;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.session.UserSession;
import com.torrora.android.sdk.utils.log.QGLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterBinder
  extends Binder
{
  /**
   * Assigned by the constructor; every task uses it to build requests, look up string resources
   * and report results.
   */
  public QuickGameSdkService service;
  
  public UserCenterBinder(QuickGameSdkService service)
  {
    this.service = service;
  }
  
  /**
   * Turns a server reply into an error broadcast for the given action, using
   * response.error.message as the text. If the reply is null, lacks an error object, or that
   * lookup throws, the generic connection error string is sent instead. For example,
   * {"error":{"message":""}} yields an empty message, so TextUtils.isEmpty swaps in the generic
   * text.
   */
  public final void onRequestFailed(String action, JSONObject response)
  {
    String message;
    if ((response != null) && (response.has("error")))
    {
      try
      {
        message = response.getJSONObject("error").getString("message");
      }
      catch (JSONException e)
      {
        message = service.getString(R.string.qg_err_connect_service);
      }
    }
    else
    {
      message = null;
    }
    // Fall back to the generic connection error when the server sent no message
    String text = TextUtils.isEmpty(message) ? service.getString(R.string.qg_err_connect_service) : message;
    service.sendErrorBroadcast(action, text, null);
  }
  
  /**
   * Asks the server to attach a third-party account, given its open id, account name, open type,
   * access token and app token, to the logged-in uid. Results go out under THIRD_LOGIN_BIND: the
   * reply's data object on success, or its error object on failure.
   */
  public void bindThirdLogin(final String openId, final String accountName, final String openType, final String accessToken, final String appToken)
  {
    Runnable bindTask = new Runnable()
    {
      @Override
      public void run()
      {
        // The session is checked inside the task, so it is read when the task runs. With no user,
        // the payload is a fixed JSON object with id 0 and an empty message, sent with a false
        // result.
        if (UserSession.getInstance().getUserData() == null)
        {
          JSONObject error = new JSONObject();
          try
          {
            error.put("id", 0);
            error.put("message", "");
            service.sendResult("com.torrora.android.sdk.THIRD_LOGIN_BIND", false, error.toString());
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          return;
        }
        if (UserSession.getInstance().getUserData() == null)
        {
          JSONObject error = new JSONObject();
          try
          {
            error.put("id", 0);
            error.put("message", "");
            service.sendResult("com.torrora.android.sdk.THIRD_LOGIN_BIND", false, error.toString());
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          return;
        }
        try
        {
          HashMap<String, Object> params = new HashMap<>();
          params.put("uid", UserSession.getInstance().getUserData().getUid());
          params.put("userOpenId", openId);
          params.put("otherAccountName", accountName);
          params.put("openType", openType);
          params.put("access_token", accessToken);
          params.put("appToken", appToken);
          // Any failure from here on, including a reply without a result, data or error key, falls
          // to the catch below, which sends the same id-0 error payload.
          JSONObject response = ApiClient.bindThirdLogin(RequestBuilder.build(service, params));
          boolean success = response.getBoolean("result");
          Log.d("QGUserCenterBinder", response.toString());
          if (success)
          {
            service.sendResult("com.torrora.android.sdk.THIRD_LOGIN_BIND", success, response.getJSONObject("data").toString());
          }
          else
          {
            service.sendResult("com.torrora.android.sdk.THIRD_LOGIN_BIND", success, response.getJSONObject("error").toString());
            // Open type 8 is Google, 6 is Facebook: sign out of the failed provider
            if ("8".equals(openType))
            {
              Log.d("QGUserCenterBinder", "绑定Google失败");
              // A fresh provider instance is created only to sign out, and its callback just logs
              // the logout.
              GoogleLogin googleLogin = new GoogleLogin();
              googleLogin.setCallback(new LoginCallback()
              {
                @Override
                public void onLogout()
                {
                  Log.e("QGUserCenterBinder", "google logout");
                }
              });
              googleLogin.logout();
            }
            if ("6".equals(openType))
            {
              Log.d("QGUserCenterBinder", "绑定facebook失败");
              FacebookLogin facebookLogin = new FacebookLogin();
              facebookLogin.setCallback(new LoginCallback()
              {
                @Override
                public void onLogout()
                {
                  Log.e("QGUserCenterBinder", "facebook logout");
                }
              });
              facebookLogin.logout();
            }
          }
        }
        catch (Exception e)
        {
          // The same fixed error is sent as for a missing session, so the payload alone does not
          // tell a thrown request or parse error apart from a logged-out user.
          JSONObject error = new JSONObject();
          try
          {
            error.put("id", 0);
            error.put("message", "");
            service.sendResult("com.torrora.android.sdk.THIRD_LOGIN_BIND", false, error.toString());
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
        }
      }
    };
    this.service.runTask(bindTask);
  }
  
  /**
   * Fetches the user's CD key. Like loadUserInfo, it checks the session before runTask is called,
   * so a missing user fails at once and no task is queued.
   */
  public void loadCdKey()
  {
    if (UserSession.getInstance().getUserData() == null)
    {
      onRequestFailed("com.torrora.android.sdk.GET_CDKEY_FAIL", null);
      return;
    }
    Runnable cdKeyTask = new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          HashMap<String, Object> params = new HashMap<>();
          // The session is read again when the task runs. If it has been cleared since the check
          // above, getUid is reached through a null and the catch reports GET_CDKEY_FAIL.
          params.put("uid", UserSession.getInstance().getUserData().getUid());
          JSONObject response = ApiClient.getCdKey(RequestBuilder.build(service, params));
          Log.d("QGUserCenterBinder", "cdkeyResult=" + response.toString());
          // Success and failure are reported under two different actions, GET_CDKEY_SUCCESS and
          // GET_CDKEY_FAIL, each with the matching reply object as payload.
          boolean success = response.getBoolean("result");
          if (success)
          {
            service.sendResult("com.torrora.android.sdk.GET_CDKEY_SUCCESS", success, response.getJSONObject("data").toString());
          }
          else
          {
            service.sendResult("com.torrora.android.sdk.GET_CDKEY_FAIL", success, response.getJSONObject("error").toString());
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
          onRequestFailed("com.torrora.android.sdk.GET_CDKEY_FAIL", null);
        }
      }
    };
    service.runTask(cdKeyTask);
  }
  
  /**
   * Refreshes the stored profile by handing the reply's data object to UserSession.parseUserInfo.
   * On success, only GET_USERINFO with a true flag and a null payload is sent, so the details must
   * be read from the session.
   */
  public void loadUserInfo()
  {
    if (UserSession.getInstance().getUserData() == null)
    {
      onRequestFailed("com.torrora.android.sdk.GET_USERINFO_ERROR", null);
      return;
    }
    Runnable userInfoTask = new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          HashMap<String, Object> params = new HashMap<>();
          params.put("uid", UserSession.getInstance().getUserData().getUid());
          JSONObject response = ApiClient.getUserInfo(RequestBuilder.build(service, params));
          Log.d("QGUserCenterBinder", "userInfoResult======" + response.toString());
          if (response.getBoolean("result"))
          {
            JSONObject data = response.getJSONObject("data");
            // If parseUserInfo returns false, the call counts as a failure even though the server
            // reported success. It is reported with the generic message, because no response is
            // passed on.
            if (UserSession.getInstance().parseUserInfo(data))
            {
              service.sendResult("com.torrora.android.sdk.GET_USERINFO", true, null);
              return;
            }
            QGLog.e("QGUserCenterBinder", "Parse User Info Error");
            onRequestFailed("com.torrora.android.sdk.GET_USERINFO_ERROR", null);
          }
          else
          {
            // Passing the response lets onRequestFailed show the server's own error message.
            onRequestFailed("com.torrora.android.sdk.GET_USERINFO_ERROR", response);
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
          onRequestFailed("com.torrora.android.sdk.GET_USERINFO_ERROR", null);
        }
      }
    };
    service.runTask(userInfoTask);
  }
  
  /**
   * Changes the password for the logged-in uid. Both passwords go through PasswordEncoder.encode
   * before they are sent. Success is reported with notifyResult and failure with onRequestFailed,
   * both under the same action string.
   */
  public void modifyPassword(final String oldPassword, final String newPassword)
  {
    Runnable passwordTask = new Runnable()
    {
      @Override
      public void run()
      {
        if (UserSession.getInstance().getUserData() == null)
        {
          onRequestFailed("com.torrora.android.sdk.MODIYF_PASSWORD", null);
          return;
        }
        QGUserData userData = UserSession.getInstance().getUserData();
        if (userData == null)
        {
          onRequestFailed("com.torrora.android.sdk.MODIYF_PASSWORD", null);
          return;
        }
        try
        {
          HashMap<String, Object> params = new HashMap<>();
          params.put("uid", userData.getUid());
          params.put("oldPassword", PasswordEncoder.encode(oldPassword));
          params.put("newPassword", PasswordEncoder.encode(newPassword));
          JSONObject response = ApiClient.modifyPassword(RequestBuilder.build(service, params));
          if (response.getBoolean("result"))
          {
            service.notifyResult("com.torrora.android.sdk.MODIYF_PASSWORD", true);
          }
          else
          {
            onRequestFailed("com.torrora.android.sdk.MODIYF_PASSWORD", response);
          }
        }
        catch (Exception e)
        {
          // Any exception, whether from encoding, the request or reading the reply, is reported
          // with the generic connection message.
          onRequestFailed("com.torrora.android.sdk.MODIYF_PASSWORD", null);
        }
      }
    };
    this.service.runTask(passwordTask);
  }
  
  /**
   * Detaches the third-party account with the given open id and open type from the logged-in uid.
   * It reports on THIRD_LOGIN_UNBIND with the reply's data or error object, or with the fixed id-0
   * error when no user is logged in or the call throws.
   */
  public void unbindThirdLogin(final String openId, final String openType)
  {
    Runnable unbindTask = new Runnable()
    {
      @Override
      public void run()
      {
        Log.d("QGUserCenterBinder", "unBindThirdLogin");
        // Captured before the session checks and used later for the uid, so the request keeps this
        // snapshot even if the session changes afterwards.
        QGUserData userData = UserSession.getInstance().getUserData();
        // 如果用户未登录
        if (UserSession.getInstance().getUserData() == null)
        {
          JSONObject error = new JSONObject();
          try
          {
            error.put("id", 0);
            error.put("message", "");
            service.sendResult("com.torrora.android.sdk.THIRD_LOGIN_UNBIND", false, error.toString());
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          return;
        }
        // 如果用户未登录
        if (UserSession.getInstance().getUserData() == null)
        {
          JSONObject error = new JSONObject();
          try
          {
            error.put("id", 0);
            error.put("message", "");
            service.sendResult("com.torrora.android.sdk.THIRD_LOGIN_UNBIND", false, error.toString());
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          return;
        }
        try
        {
          HashMap<String, Object> params = new HashMap<>();
          params.put("uid", userData.getUid());
          params.put("userOpenId", openId);
          params.put("openType", openType);
          // A reply missing the result, data or error key throws JSONException, which the catch
          // below reports with the fixed id-0 error.
          JSONObject response = ApiClient.unbindThirdLogin(RequestBuilder.build(service, params));
          boolean success = response.getBoolean("result");
          if (success)
          {
            service.sendResult("com.torrora.android.sdk.THIRD_LOGIN_UNBIND", success, response.getJSONObject("data").toString());
          }
          else
          {
            service.sendResult("com.torrora.android.sdk.THIRD_LOGIN_UNBIND", success, response.getJSONObject("error").toString());
          }
        }
        catch (Exception e)
        {
          JSONObject error = new JSONObject();
          try
          {
            error.put("id", 0);
            error.put("message", "");
            service.sendResult("com.torrora.android.sdk.THIRD_LOGIN_UNBIND", false, error.toString());
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
        }
      }
    };
    this.service.runTask(unbindTask);
  }
}
