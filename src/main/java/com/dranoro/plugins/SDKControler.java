/*
 * Connects the Unity side of the game, reached through MainActivity.SendMsgToUnity, to the
 * QuickGameManager SDK. InitSDK stores the host activity and context, starts the SDK and registers
 * callbacks for init, login, account binding and Firebase messages; those callbacks turn SDK
 * results into named messages for Unity. Login is guarded by two flags: freeLogin runs InitSDK
 * again while init has not succeeded, and onInitFinished replays the login once it does. Mmai
 * turns a JSON purchase request into order and role objects and starts payment, and
 * SubmitExtraData maps numeric event ids to role updates and analytics calls. sdkInstance is
 * assigned only in InitSDK, so InitSDK must run before any other method that calls the SDK,
 * including the lifecycle forwarders.
 */
package com.dranoro.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.RemoteMessage;
import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.bean.QGUserBindInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.firebase.HWFirebaseCallback;
import com.torrora.android.sdk.model.QGUserHolder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object holds all login, role and SDK state; the SDK callbacks created in InitSDK read and
 * write the fields of the instance that ran InitSDK.
 */
public class SDKControler {
    //SDK管理类
    private QuickGameManager sdkInstance;
    private long startSession = 0;
    private String account_token = "";
    private String account_id = "";
    private String account_name = "";
    private String server_id = "";
    private String server_name = "";
    private String role_id = "";
    private String role_name = "";
    private int roleLevel = 0;
    private int vip = 0;
    /**
     * These sdk_* fields are filled from QGUserData only when onLoginFinished reports
     * LOGIN_SUCCESS, stay empty until then, and LoginOut does not clear them.
     */
    private String sdk_username = "";
    private String sdk_Uid = "";
    private String sdk_display_uid = "";
    private String sdk_fbUid = "";
    private String sdk_googleUid = "";

    /**
     * Written only by onInitFinished; freeLogin reads it to choose between calling the SDK login
     * and running InitSDK again.
     */
    private boolean init_status = false;
    /**
     * Set true by freeLogin and never reset in this class, so after the first login request every
     * successful init, including one caused by freeLogin itself, starts a login again.
     */
    private boolean login_status = false;
    public static SDKControler _instance = null;
    /**
     * Creates the shared instance on the first call; the bind callback in InitSDK uses this
     * accessor rather than the enclosing object to build its reply.
     */
    public static SDKControler GetInstance() {
        if (_instance == null) {
            _instance = new SDKControler();
        }
        return _instance;
    }
    /**
     * Assigned only by InitSDK and passed to almost every SDK call made by this class.
     */
    public Activity m_mainActivity;
    public Context m_mainContext;
    public static final String TAG = "SDKControler";

    public SDKControler() {
    }

    public void OpenSDKPanel() {
    }

    /**
     * Order matters: the references are stored first because the callbacks and onCreate use them,
     * the SDK callbacks are registered next, and sdkInstance.onCreate runs last. freeLogin calls
     * this again with a null bundle.
     */
    public void InitSDK(Activity mainActivity, Context mainContext, Bundle savedInstanceState) {
        Log.i("MainActivity", "SDKController InitSDK()");
        m_mainActivity = mainActivity;
        m_mainContext = mainContext;
        startSession = System.currentTimeMillis();
        // Tells Unity's server channel that init has started, with an empty JSON object as
        // payload; the outcome follows later as initSdkCallBack from onInitFinished.
        MainActivity.GetMainActivity().SendMsgToUnity("MSG_SEND_TO_SERVER", "initSDK::{}");

        sdkInstance = QuickGameManager.getInstance();
        // The product code comes from the string resource R.string.product_code. Init results
        // arrive later through onInitFinished, not as a return value.
        sdkInstance.init(m_mainActivity, m_mainContext.getResources()
                .getString(R.string.product_code), new QuickGameManager.SDKCallback() {

            @Override
            public void onLogout() {
                LogUtil.d(TAG, "onLogout()");
                // The SDK's logout is passed to Unity as onSwitchAccount with an empty payload.
                MainActivity.GetMainActivity().SendMsgToUnity("onSwitchAccount", "");
            }

            @Override
            public void onLoginFinished(QGUserData qgUserData, QGUserHolder qgUserHolder) {
                LogUtil.d(TAG, "onLoginFinished() statteCode:" + qgUserHolder.getStateCode());
                LogUtil.d(TAG, "onLoginFinished() QGUserHolder.LOGIN_SUCCESS:" + QGUserHolder.LOGIN_SUCCESS);
                // Only three state codes are handled: success stores the user fields and hands uid
                // and token to MainActivity, failure sends loginFail, cancel sends loginCancel,
                // and any other code sends nothing to Unity.
                if (qgUserHolder.getStateCode() == QGUserHolder.LOGIN_SUCCESS) {
                    sdk_Uid = qgUserData.getUid();
                    sdk_display_uid = qgUserData.getdisplayUid();
                    sdk_username = qgUserData.getUserName();
                    sdk_fbUid = qgUserData.getFBUid();
                    sdk_googleUid = qgUserData.getGoogleUid();
                    String openType = qgUserData.getOpenType();
                    boolean isguest = qgUserData.isGuest();
                    // Records a Firebase login event tagged with the open type the SDK reported
                    // for this login.
                    QuickGameManager.getInstance().getFirebaseManager(m_mainActivity).logLoginEvent(openType);

                    LogUtil.d(TAG, "Uid:" + qgUserData.getUid());
                    LogUtil.d(TAG, ",UserName:" + qgUserData.getUserName());
                    LogUtil.d(TAG, ",displayUid:" + qgUserData.getdisplayUid());
                    LogUtil.d(TAG, ",Token:<hidden>");
                    LogUtil.d(TAG, ",FBUid:" + qgUserData.getFBUid());
                    LogUtil.d(TAG, ",GoogleUid:" + qgUserData.getGoogleUid());
                    LogUtil.d(TAG, ",OpenType:" + qgUserData.getOpenType());
                    LogUtil.d(TAG, ",IsTrash:" + qgUserData.getIsTrash());
                    LogUtil.d(TAG, ",isGuest:" + qgUserData.isGuest());

                    // The user id is set on MainActivity before OnSuccessLogin runs, and the token
                    // goes only to OnSuccessLogin; the log lines above deliberately leave the
                    // token out.
                    MainActivity.GetMainActivity().SetUserId(qgUserData.getUid());
                    MainActivity.GetMainActivity().OnSuccessLogin(qgUserData.getUid(), qgUserData.getToken());
                } else if (qgUserHolder.getStateCode() == QGUserHolder.LOGIN_FAIL) {
                    MainActivity.GetMainActivity().SendMsgToUnity("loginFail", "");
                } else if (qgUserHolder.getStateCode() == QGUserHolder.LOGIN_CANCEL) {
                    MainActivity.GetMainActivity().SendMsgToUnity("loginCancel", "");
                }
            }

            @Override
            public void onInitFinished(boolean isInit) {
                // Stored before the branch so that the freeLogin call below sees init_status true
                // and asks the SDK to log in instead of starting InitSDK again.
                init_status = isInit;
                // The device id is read whatever the outcome, so Unity receives it in both the
                // success and the failure report.
                String sdk_udid = sdkInstance.getDeviceId(m_mainActivity);
                JSONObject json = new JSONObject();
                String para = "";
                String msg_status = "Success";
                LogUtil.d(TAG,"onInitFinished() isSuccess:"+isInit);
                if (init_status) {
                    LogUtil.d(TAG,"init success login_status:"+login_status);
                    // Replays a login that was requested before init succeeded, either through
                    // LoginIn or through freeLogin's re-init path.
                    if (login_status){
                        freeLogin();
                    }
                    // Unity gets MSG_SDK_INIT with SUCC or FAIL first, then a server message made
                    // of initSdkCallBack:: and a JSON object holding sdk_udid and sdkStatus, where
                    // sdkStatus is Success or Fail.
                    MainActivity.GetMainActivity().SendMsgToUnity("MSG_SDK_INIT", "SUCC");
                } else {
                    // On a failed init the player sees a long toast asking them to check the
                    // network and log in again; nothing retries here until a later freeLogin.
                    Toast.makeText(m_mainActivity, "檢測網絡出錯，請嘗試切換網路確保網路通暢，退出客戶端重新登入遊戲", Toast.LENGTH_LONG).show();
                    MainActivity.GetMainActivity().SendMsgToUnity("MSG_SDK_INIT", "FAIL");
                    msg_status = "Fail";
                }

                try {
                    json.put("sdk_udid", sdk_udid);
                    json.put("sdkStatus", msg_status);
                    para = "initSdkCallBack::" + json.toString();
                    LogUtil.d(TAG,"init json:"+json.toString());
                    LogUtil.d(TAG,"init param:"+para);
                    MainActivity.GetMainActivity().SendMsgToUnity("MSG_SEND_TO_SERVER", para);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onGooglePlaySub(String productId, String orderId, boolean isSub, boolean isConfirm) {
                // Subscription results are only logged; nothing is sent to Unity from this
                // callback.
                Log.d(TAG, "商品id=" + productId + "&&sdkOrder=" + orderId + "&&是否订阅=" + isSub + "&&是否确认" + isConfirm);
            }
        });

        // Every bind or unbind change, whether it succeeded or not, makes Unity receive the full
        // current bind string as MSG_bind.
        sdkInstance.setUserBindCallback(new QuickGameManager.QGUserBindCallback() {
            @Override
            public void onBindInfoChanged(String uid, boolean isBindUnBindSuccess, QGUserBindInfo qgUserBindInfo) {
                Log.e(TAG, "setUserBindCallback() uid:" + uid + ",isBindUnBindSuccess:" + isBindUnBindSuccess + ",qgUserBindInfo:" + qgUserBindInfo);

                // The reply is built on the UI thread; GetBindAccountType is called with an empty
                // type, which it only logs.
                MainActivity.GetMainActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String bindStr = SDKControler.GetInstance().GetBindAccountType("");
                        MainActivity.GetMainActivity().SendMsgToUnity("MSG_bind", bindStr);
                    }
                });
            }

            @Override
            public void onexitUserCenter() {
                Log.e(TAG, "onexitUserCenter()");
            }
        });

        // Token events are only logged; incoming messages that carry a notification part are shown
        // as local notifications.
        sdkInstance.setFirbMsgCallback(m_mainContext, new HWFirebaseCallback() {
            @Override
            public void onGetToken(boolean isSuccess, String errormessage) {
                LogUtil.i(TAG,"setFirbMsgCallback() onGetToken() isSuccess:"+isSuccess+",token:"+errormessage);
            }

            @Override
            public void onNewToken(String s) {
                LogUtil.i(TAG,"setFirbMsgCallback() onNewToken() token:"+s);
            }

            @Override
            public void onMessageReceived(RemoteMessage remoteMessage) {
                // A data-only message has no notification part to show.
                if (remoteMessage.getNotification() == null) {
                    return;
                }
                LogUtil.i(TAG,"setFirbMsgCallback() onMessageReceived() body:"+remoteMessage.getNotification().getTitle());
                LogUtil.i(TAG,"setFirbMsgCallback() onMessageReceived() body:"+remoteMessage.getNotification().getBody());
                // An empty Intent is passed with the title and body to the SDK's Firebase manager,
                // which builds the notification.
                Intent intent = new Intent();
                sdkInstance.getFirebaseManager(m_mainActivity).sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), intent);
            }
        });
        // Called after all callbacks are registered, so events raised during onCreate have
        // somewhere to go.
        sdkInstance.onCreate(m_mainActivity);
    }

    /**
     * sType is only logged; binding happens inside the SDK's user center, and its outcome reaches
     * Unity through the bind callback registered in InitSDK.
     */
    public void DoBindAccount(String sType){
        LogUtil.i(TAG,"DoBindAccount() bindType:"+sType);
        sdkInstance.enterUserCenter(m_mainActivity);
    }

    /**
     * Appends "name" followed by the account name for each bound provider, in a fixed order:
     * Google, Facebook, Twitter, Game Center, email, VK, LINE, Naver, Play. There is no other
     * separator; with Google bound as g@x and email as e@y the result is "nameg@xnamee@y". Returns
     * an empty string when the SDK has no bind info or nothing is bound.
     */
    public String GetBindAccountType(String sType){
        LogUtil.i(TAG,"GetBindAccountType() bindType:"+sType);
        String retVal = "";
        QGUserBindInfo bindInfo = sdkInstance.getUserBindInfo();

        if (bindInfo != null) {
            LogUtil.i(TAG,"GetBindAccountType() bindInfo is not null");
            if(bindInfo.isBindGoogle()) {
                retVal += ("name" + bindInfo.getGoogleAccountName());
            }
            if(bindInfo.isBindFacebook()) {
                retVal += ("name" + bindInfo.getFbAccountName());
            }
            if(bindInfo.isBindTwitter()) {
                retVal += ("name" + bindInfo.getTwitterAccountName());
            }

            if(bindInfo.isBindGameCenter()) {
                retVal += ("name" + bindInfo.getGameCenterAccountName());
            }
            if(bindInfo.isBindEmail()) {
                retVal += ("name" + bindInfo.getEmailAccountName());
            }
            if(bindInfo.isBindVk()) {
                retVal += ("name" + bindInfo.getVkAccountName());
            }
            if(bindInfo.isBindLine()) {
                retVal += ("name" + bindInfo.getLineAccountName());
            }
            if(bindInfo.isBindNaver()) {
                retVal += ("name" + bindInfo.getNaverAccountName());
            }
            if(bindInfo.isBindPlay()) {
                retVal += ("name" + bindInfo.getPlayAccountName());
            }
        }else {
            LogUtil.i(TAG,"GetBindAccountType() bindInfo is null");
            return "";
        }
        LogUtil.i(TAG,"GetBindAccountType() retVal:"+retVal);
        return retVal;
    }

    /**
     * Unity's login entry point; all of the work is in freeLogin.
     */
    public void LoginIn(){
        Log.i("MainActivity", "LoginIn()");
        freeLogin();
    }

    public void freeLogin() {
        // Set before the init check so that, if init has to be redone, onInitFinished knows a
        // login is pending.
        login_status = true;
        Log.i("MainActivity", "freeLogin() init_status:" + init_status);
        // If init has not succeeded, the SDK is torn down and InitSDK runs again with the same
        // activity and context. The login request is then made through login_status when
        // onInitFinished reports success, not here.
        if (!init_status){
            // 初始化未成功时先销毁再重新初始化
            sdkInstance.onDestroy(m_mainActivity);
            InitSDK(m_mainActivity, m_mainContext, null);
            return;
        }
        Log.i("MainActivity", "freeLogin()");
        // The result comes back asynchronously through onLoginFinished.
        sdkInstance.freeLogin(m_mainActivity);
    }

    /**
     * MainActivity is told about the logout right after the SDK logout call, without waiting for
     * the SDK's onLogout callback, which separately sends onSwitchAccount to Unity.
     */
    public void switchLogin() {
        Log.i("MainActivity", "switchLogin()");
        LoginOut();
        MainActivity.GetMainActivity().OnLogoutSuccess();
    }

    public void enterUserCenter() {
        Log.i("MainActivity", "enterUserCenter()");
        sdkInstance.enterUserCenter(m_mainActivity);
    }

    /**
     * Clears only the last-saved role and area ids; the sdk_* user fields and the cached role
     * fields keep their values.
     */
    public void LoginOut(){
        Log.i("MainActivity", "LoginOut()");
        lastSaveRoleId = "";
        lastSaveAreaId = "";
        sdkInstance.logout(m_mainActivity);
    }


    /**
     * Reads the request keys price, itemId, itemName, itemDes, coin, skuType, cpOrderId, currency,
     * callbackUrl, roleID, roleName, roleLevel, serverID, serverName and vip. All of them are read
     * as strings except coin, which is read as an int.
     */
    public void Mmai(String sParam){
        JSONObject json = null;
                String productId ="";
                String price ="";
                String finalDesc  ="";
                int finalCoin =0;
                String skuType  ="";
                String cpOrderId  ="";
                String currency  ="";
                String callbackUrl ="";
                String roleId  ="";
                String roleLevel  ="";
                String roleName  ="";
                String serverName ="";
                String extras  ="";
                String finalOrderName ="";
                String vipLevel ="";

        try {
            json = new JSONObject(sParam);
                    price = json.getString("price");
                    //存入SKU
                    productId = json.getString("itemId");
                    finalOrderName = json.getString("itemName");
                    finalDesc = json.getString("itemDes");
                    finalCoin = json.getInt("coin");
                    skuType = json.getString("skuType");
                    cpOrderId = json.getString("cpOrderId");
                    currency = json.getString("currency");
                    callbackUrl = json.getString("callbackUrl");
                    roleId = json.getString("roleID");
                    roleName = json.getString("roleName");
                    roleLevel = json.getString("roleLevel");
                    String serverId = json.getString("serverID");
                    serverName = json.getString("serverName");
                    extras = "";
                    // Pass-through text for the game: with serverID s1, roleID r9, cpOrderId o5
                    // and itemId p1 it becomes "|serverID:s1|roleID:r9|cpOrderId:o5|productId:p1".
                    extras += "|serverID:" + serverId;
                    extras += "|roleID:" + roleId;
                    extras += "|cpOrderId:" + cpOrderId;
                    extras += "|productId:" + productId;
                    vipLevel = json.getString("vip");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The anonymous payment callback can only capture effectively final locals; productId and
        // price are assigned more than once, so final copies are taken here.
        String finalProductId = productId;
        String finalPrice = price;
                // The price travels as a string and is converted with Double.valueOf each time it
                // is needed, so "4.99" becomes 4.99 for the order amount, the checkout log and
                // both purchase logs.
                QGOrderInfo orderInfo = new QGOrderInfo();
        // 设置订单的名字，如金元宝
                orderInfo.setOrderSubject(finalOrderName);
        // 设置自己的订单号.
        orderInfo.setProductOrderId(cpOrderId);
        // 设置支付的产品的价格
        orderInfo.setAmount(Double.valueOf(finalPrice));
        // 设置三位数的货币类型如：USD
        orderInfo.setSuggestCurrency(currency);
        // 设置产品的ID
        orderInfo.setGoodsId(finalProductId);
        // 设置自己游戏的透传参数
        orderInfo.setExtrasParams(extras);
        // skuType goes unchanged into the order and the checkout log; the payment callbacks
        // receive their own skuType from the SDK.
        orderInfo.setSkuType(skuType);
        // 设置call back 地址
        orderInfo.setCallbackURL(callbackUrl);
        LogUtil.i(TAG, "orderInfo:" + orderInfo.toString());
        // Built from this request, not from the cached role fields; unlike the role info in
        // SubmitExtraData, no server id is set on it.
        QGRoleInfo roleInfo = new QGRoleInfo();
                // 设置角色的ID
                roleInfo.setRoleId(roleId);

                // 设置角色的等级
                roleInfo.setRoleLevel(roleLevel);

                // 设置角色的名字
                roleInfo.setRoleName(roleName);

                // 设置区服
                roleInfo.setServerName(serverName);

                roleInfo.setVipLevel(vipLevel);
        LogUtil.i(TAG, "roleInfo:" + roleInfo.toString());

        // The checkout event is logged before pay is called, so it is recorded even when the
        // payment later fails or is cancelled.
        sdkInstance.logInitiateCheckoutEvent(finalDesc, finalProductId, skuType, finalCoin, true, currency, Double.valueOf(finalPrice));

        // Another final copy, so the success callback can capture the currency.
        String finalCurrency = currency;
        sdkInstance.pay(m_mainActivity, orderInfo, roleInfo, new QuickGameManager.QGPaymentCallback() {

            @Override
            public void onPaySuccess(String sdkOrderCode, String orderCode, String skuType, String extStr) {
                // Unity receives the three SDK values joined by "::", for example
                // "S123::o5::extra"; purchase analytics are logged only on this success path.
                MainActivity.GetMainActivity().SendMsgToUnity("mmaiSuccess", sdkOrderCode + "::" + orderCode + "::" + extStr);
                sdkInstance.logPurchaseEvent(finalProductId, finalCurrency, Double.valueOf(finalPrice));
                sdkInstance.logFbPurchase(Double.valueOf(finalPrice), finalCurrency, null);
            }

            @Override
            public void onPayFailed(String sdkOrderCode, String orderCode, String skuType) {
                // Failure and cancel send the same mmaiFail message in the same format, with
                // skuType as the third field where the success message has extStr, so Unity cannot
                // tell them apart.
                MainActivity.GetMainActivity().SendMsgToUnity("mmaiFail", sdkOrderCode + "::" + orderCode + "::" + skuType);
            }

            @Override
            public void onPayCancel(String sdkOrderCode, String orderCode, String skuType) {
                MainActivity.GetMainActivity().SendMsgToUnity("mmaiFail", sdkOrderCode + "::" + orderCode + "::" + skuType);
            }
        });
    }

    /**
     * The host activity has to forward these Android callbacks for the SDK to see activity
     * results, permission results and lifecycle changes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        sdkInstance.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[],int[] grantResults){
        sdkInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onBackPressed() {
    }

    public void onStart() {
        sdkInstance.onStart(m_mainActivity);
    }

    public void onResume() {
        sdkInstance.onResume(m_mainActivity);
    }

    public void onPause() {
        sdkInstance.onPause(m_mainActivity);
    }

    public void onStop() {
        sdkInstance.onStop(m_mainActivity);
    }

    /**
     * The SDK is torn down first; on API level 26 and above the process is then ended, while on
     * older versions it keeps running.
     */
    public void onDestroy() {
        sdkInstance.onDestroy(m_mainActivity);

        // Android 8.0及以上直接结束进程
        if(Build.VERSION.SDK_INT >= 26)
        {
            System.gc();
            System.exit(0);
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * Logs a named SDK event with a single string key and value; SubmitExtraData uses it for
     * vip_up with the key vip.
     */
    public void onSDKevent(String eventName, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        sdkInstance.logEvent(eventName, bundle);
    }

    // 缓存角色基本信息
    public void SetSDKUsedRoleInfo(String serverId, String serverName, String roleId, String roleName) {
        //服务器id
        server_id = serverId;
        //服务器名
        server_name = serverName;
        //角色id
        role_id = roleId;
        //角色名字
        role_name = roleName;
        if (lastSaveRoleId.equalsIgnoreCase(role_id) && lastSaveAreaId.equalsIgnoreCase(server_id)) {
        }
    }

    /**
     * Both are cleared by LoginOut, and SetSDKUsedRoleInfo compares the cached role and server ids
     * against them, ignoring case.
     */
    String lastSaveRoleId = "";
    String lastSaveAreaId = "";

    /**
     * Returns defVal when the key is missing. org.json's getString also converts non-string
     * values, so a stored number 5 comes back as "5".
     */
    public static String getStringFromJsonObject(JSONObject json, String key, String defVal)
    {
        String retVal = defVal;
        try {
            retVal = json.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "getStringFromJsonObject() key:"+key+",defaultValue:"+retVal);
        }
        return retVal;
    }

    /**
     * The int overload shares the string overload's name; getInt also accepts numeric strings, so
     * "12" gives 12, and anything it cannot read returns defVal.
     */
    public static int getStringFromJsonObject(JSONObject json, String key, int defVal)
    {
        int retVal = defVal;
        try {
            retVal = json.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "getStringFromJsonObject() key:"+key+",defaultValue:"+retVal);
        }
        return retVal;
    }

    /**
     * strData must be valid JSON for every id, even ids that read nothing, or the constructor
     * throws. Handled ids are 1, 2, 3, 4, 5, 8, 9 and 32, and any other id does nothing. The role
     * cases read six keys in a fixed order, and a JSONException reaches the caller with the fields
     * read before the missing key already overwritten.
     */
    public void SubmitExtraData(String strData ,int SDK_EVENT_ID_ENUM) throws JSONException {
        LogUtil.i(TAG, "SubmitExtraData() type:" + SDK_EVENT_ID_ENUM +",strData:"+strData);
        JSONObject json = new JSONObject(strData);
        QGRoleInfo info = null;
        switch (SDK_EVENT_ID_ENUM){
            case 1:
                // 登陆游戏角色
                LogUtil.i(TAG, "SubmitExtraData() SDK_EVENT_LOGIN_GAME");
                break;
            // Creating a role updates the SDK's role info and logs a create-role event with the id
            // and name.
            case 2:
                 role_id        = json.getString("roleID");
                 role_name      =  json.getString("roleName");
                roleLevel       =  json.getInt("roleLevel");
                 server_id      =  json.getString("serverID");
                 server_name    =  json.getString("serverName");
                 vip            =  json.getInt("vip");
                // 创建角色
                info = new QGRoleInfo();
                // 设置角色的ID
                info.setRoleId(role_id);
                info.setRoleName(role_name);
                info.setRoleLevel(""+roleLevel);
                info.setServerId(server_id);
                info.setServerName(server_name);
                info.setVipLevel("" + vip);

                sdkInstance.updateRoleInfo(false, info);
                sdkInstance.logCreateRoleEvent(role_id, role_name);
                LogUtil.i(TAG, "SubmitExtraData() SDK_EVENT_CREATE_ROLE");
                break;
            // Selecting a role only updates the SDK's role info; no event is logged.
            case 3:
                // 选择角色
                LogUtil.i(TAG, "SubmitExtraData() SDK_EVENT_SELECT_ROLE");
                 role_id        = json.getString("roleID");
                 role_name      =  json.getString("roleName");
                roleLevel       =  json.getInt("roleLevel");
                 server_id      =  json.getString("serverID");
                 server_name    =  json.getString("serverName");
                 vip            =  json.getInt("vip");
                info = new QGRoleInfo();
                // 设置角色的ID
                info.setRoleId(role_id);
                info.setRoleName(role_name);
                info.setRoleLevel(""+roleLevel);
                info.setServerId(server_id);
                info.setServerName(server_name);
                info.setVipLevel("" + vip);

                sdkInstance.updateRoleInfo(false, info);
                break;
            // A level change submits the role info and logs a Firebase level event named from the
            // role id and name, for example "r9_Hero" at level 30.
            case 4:
                LogUtil.i(TAG, "SubmitExtraData() SDK_EVENT_LEVEL_CHANGE");
                 role_id        = json.getString("roleID");
                 role_name      =  json.getString("roleName");
                roleLevel       =  json.getInt("roleLevel");
                 server_id      =  json.getString("serverID");
                 server_name    =  json.getString("serverName");
                 vip            =  json.getInt("vip");
                info = new QGRoleInfo();
                // 设置角色的ID
                info.setRoleId(role_id);
                info.setRoleName(role_name);
                info.setRoleLevel(""+roleLevel);
                info.setServerId(server_id);
                info.setServerName(server_name);
                info.setVipLevel("" + vip);

                sdkInstance.submitRoleInfo(role_id, info);
                QuickGameManager.getInstance().getFirebaseManager(m_mainActivity).logLevelEvent(role_id+"_"+role_name,roleLevel);
                break;
            case 5:
                LogUtil.i(TAG, "SubmitExtraData() SDK_EVENT_EXIT_GAME");
                // 退出游戏
                break;
            // A VIP change submits the role info, logs vip_up as an SDK event with the VIP level
            // as a string, and logs it as a Firebase level event with the VIP level as a number.
            case 8:
                LogUtil.i(TAG, "SubmitExtraData() SDK_EVENT_VIP_CHANGE");
                 role_id        = json.getString("roleID");
                 role_name      =  json.getString("roleName");
                roleLevel       =  json.getInt("roleLevel");
                 server_id      =  json.getString("serverID");
                 server_name    =  json.getString("serverName");
                 vip            =  json.getInt("vip");
                info = new QGRoleInfo();
                // 设置角色的ID
                info.setRoleId(role_id);
                info.setRoleName(role_name);
                info.setRoleLevel(""+roleLevel);
                info.setServerId(server_id);
                info.setServerName(server_name);
                info.setVipLevel("" + vip);

                sdkInstance.submitRoleInfo(role_id, info);
                onSDKevent("vip_up", "vip",String.valueOf(vip));
                QuickGameManager.getInstance().getFirebaseManager(m_mainActivity).logLevelEvent("vip_up",vip);
                break;
            case 9:
                LogUtil.i(TAG, "SubmitExtraData() SDK_EVENT_SEND_CHAT_MSG");
                // 聊天
                break;
            // Logs an AppsFlyer af_purchase event from the purchase JSON, with coin used as the
            // revenue and then parsed to a double for the Facebook purchase log. payType is
            // required because getInt throws before either event is logged when it is missing.
            case 32:
                // 充值结果
                LogUtil.i(TAG, "SubmitExtraData() SDK_EVENT_BUY_CALLBACK_SUCCESS_MSG");
                Map account = new HashMap();
                String af_order_id=json.getString("cpOrderId");
                String af_revenue=json.getString("coin");
                String af_content_type=json.getString("itemName");
                String af_content_id=json.getString("itemId");
                String af_currency=json.getString("currency");
                int payType=json.getInt("payType");
                account.put("af_order_id", af_order_id);
                account.put("af_revenue", af_revenue);
                account.put("af_content_type", af_content_type);
                account.put("af_content_id", af_content_id);
                account.put("af_currency", af_currency);
                AppsFlyerLib.getInstance().logEvent(m_mainContext,"af_purchase",account);
                sdkInstance.logFbPurchase(Double.valueOf(af_revenue), af_currency , null);
                break;
        }
    }

}
