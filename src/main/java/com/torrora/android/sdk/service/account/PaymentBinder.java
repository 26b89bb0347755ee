/*
 * A Binder that runs payment calls on the service's task runner: it creates orders and checks
 * Google Play purchases, both those just made and those checked at start-up. Each task first needs
 * a logged-in user in UserSession, then builds a parameter map, sends it through RequestBuilder
 * and ApiClient, and on a true result passes the raw reply to service.notifyData under that call's
 * action. Every other outcome goes through broadcastErrorMessage. That method takes the message
 * and id from the error object in the reply when there is one, and otherwise uses a localized
 * connection-error string.
 */
package com.torrora.android.sdk.service.account;

import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;

import com.torrora.android.sdk.R;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.codec.PurchaseCodec;
import com.torrora.android.sdk.http.ApiClient;
import com.torrora.android.sdk.http.RequestBuilder;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.session.UserSession;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentBinder extends Binder {
	public QuickGameSdkService service;
	public PaymentBinder(QuickGameSdkService service){
		this.service = service;
	}

	public void createOrder(final QGOrderInfo orderInfo, final QGRoleInfo roleInfo){
		Runnable createOrderRunnable = new Runnable() {
			@Override
			public void run() {
				// Without a session user there is no uid, so the order fails at once with the
				// default error message and a null id.
				if(UserSession.getInstance().getUserData() == null) {
					broadcastErrorMessage("com.torrora.android.sdk.PAY_ORDER", null);
					return;
				}
				try {
					QGUserData userData = UserSession.getInstance().getUserData();
					Log.d("QGPaymentBinder", "userData.getUid() = " + userData.getUid());
					HashMap<String,Object> params =	new HashMap<String,Object>();
					params.put("uid", userData.getUid());
					Log.d("QGPaymentBinder", "payType" +orderInfo.getPayType() );
					params.put("payType", orderInfo.getPayType());

					// Optional text fields become empty strings so the request does not carry null
					// for them, while productOrderNo and goodsId are passed as they are.
					params.put("orderSubject", orderInfo.getOrderSubject() == null ? "" : orderInfo.getOrderSubject());
					params.put("productOrderNo", orderInfo.getProductOrderId());
					params.put("extrasParams", orderInfo.getExtrasParams() == null ? "" : orderInfo.getExtrasParams());

					params.put("serverName", roleInfo.getServerName() == null ? "" : roleInfo.getServerName());
					params.put("roleName", roleInfo.getRoleName() == null ? "" : roleInfo.getRoleName());
					params.put("roleLevel", roleInfo.getRoleLevel() == null ? "" : roleInfo.getRoleLevel());
					params.put("goodsId", orderInfo.getGoodsId());
					params.put("callbackUrl", orderInfo.getCallbackURL() != null ? orderInfo.getCallbackURL() : "");

					JSONObject order = ApiClient.createOrder(RequestBuilder.build(service, params));
					Log.d("QGPaymentBinder", "orderPay=" + order.toString());
					if (order.has("result")) Log.d("QGPaymentBinder","createOrder result: " + order.getBoolean("result"));

					if(order.has("result") && order.getBoolean("result")){
						if (order.has("data")) {
							JSONObject data  = order.getJSONObject("data");
							if (data.has("orderNo")){
								Log.d("QGPaymentBinder","orderNo==" + data.getString("orderNo"));
								// The server's order number is written back into the caller's
								// QGOrderInfo, so that object holds it once the task has run.
								orderInfo.setQkOrderNo(data.getString("orderNo"));
							}
						}
						// Success is reported even when data or orderNo is absent, and the whole
						// reply is passed on as text.
						service.notifyData("com.torrora.android.sdk.PAY_ORDER", order.toString() );
					}else{
						broadcastErrorMessage("com.torrora.android.sdk.PAY_ORDER", order);
					}
				}catch (Exception e){
					Log.e("QGPaymentBinder", "createOrder Exception: " + e.getMessage());
					broadcastErrorMessage("com.torrora.android.sdk.PAY_ORDER", null);
				}

			}
		};
		service.runTask(createOrderRunnable);
	}

	public void verifyGooglePlay( final String purchaseData, final String signature, final String orderNum){
		Log.d("QGPaymentBinder", "verifyGooglePlay");

		Runnable verifyRunnable  = new Runnable() {
			@Override
			public void run() {
				if(UserSession.getInstance().getUserData() == null){
					// The missing-user error goes out under the PAY_ORDER action, as in
					// createOrder, not under VERIFY_GOOGLE_PLAY.
					broadcastErrorMessage("com.torrora.android.sdk.PAY_ORDER", null);
					return;
				}
				Log.d("QGPaymentBinder","signature:" + signature);
				Log.d("QGPaymentBinder","purchaseData" + purchaseData);
				Log.d("QGPaymentBinder","orderNum" + orderNum);

				try {
					HashMap<String,Object> params = new HashMap<String,Object>();
					params.put("signature", signature);
					// Only purchaseData is passed through PurchaseCodec.encode; signature and
					// orderNum are sent as given.
					params.put("purchaseData", PurchaseCodec.encode(purchaseData));
					params.put("orderNum", orderNum);
					JSONObject result = ApiClient.verifyGooglePlay(RequestBuilder.build(service, params));
					Log.d("QGPaymentBinder","return:" + result);

					if(result.has("result") && result.getBoolean("result")){
						service.notifyData("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY", result.toString() );
					}else{
						broadcastErrorMessage("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY", result);
					}
				} catch (Exception e) {
					Log.e("QGPaymentBinder", "verifyGooglePlay Exception:"+ e.getMessage());
					broadcastErrorMessage("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY", null);
				}
			}
		};
		service.runTask(verifyRunnable);
	}


	//当SDK启动后,验证历史订单
	public void verifyHistoryOrder( final String purchaseData, final String signature, final String orderNum){
		// Sends the same request as verifyGooglePlay, but the results go out under
		// VERIFY_GOOGLE_PLAY_ON_START, so listeners can tell these checks apart from live
		// purchases.
		Log.d("QGPaymentBinder", "verifyGooglePlayHistoryOrder");

		Runnable verifyHistoryRunnable  = new Runnable() {
			@Override
			public void run() {
				if(UserSession.getInstance().getUserData() == null){
					Log.e("QGPaymentBinder", "userdata is null");
					broadcastErrorMessage("com.torrora.android.sdk.PAY_ORDER", null);
					return;
				}
				Log.d("QGPaymentBinder","signature:" + signature);
				Log.d("QGPaymentBinder","purchaseData" + purchaseData);
				Log.d("QGPaymentBinder","orderNum" + orderNum);

				try {
					HashMap<String,Object> params = new HashMap<String,Object>();
					params.put("signature", signature);
					params.put("purchaseData", PurchaseCodec.encode(purchaseData));
					params.put("orderNum", orderNum);
					JSONObject result = ApiClient.verifyGooglePlay(RequestBuilder.build(service, params));
					if(result.has("result") && result.getBoolean("result")){
						service.notifyData("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_START", result.toString() );
					}else{
						broadcastErrorMessage("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_START", result);
					}
				} catch (Exception e) {
					// Unlike verifyGooglePlay, this path does not log the exception before the
					// error broadcast.
					broadcastErrorMessage("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_START", null);
				}
			}
		};
		service.runTask(verifyHistoryRunnable);
	}

	/**
	 * Example: the reply {"error":{"id":"3","message":""}} gives id "3" and, because the message
	 * is empty, the default string. A null reply, or one with no error key, gives the default
	 * string and a null id.
	 */
	public final void broadcastErrorMessage(String action, JSONObject error){
		Log.d("QGPaymentBinder", "broadcastErrorMessage &&error:"+ error);
		String errorId = null;
		String errorMessage = null;

		if(error != null && error.has("error")){
			try {
				JSONObject errorData = error.getJSONObject("error");
				errorMessage = errorData.getString("message");
				errorId = errorData.getString("id");
				Log.d("QGPaymentBinder", "errorData  " + error);
			} catch (JSONException e) {
				// If message is missing, errorId stays null; if only id is missing, the message
				// already read is replaced. In both cases the default string is used.
				errorMessage = service.getString(R.string.qg_err_connect_service);
			}	
		}else{
			errorMessage = service.getString(R.string.qg_err_connect_service);
		}

		//如果没有提示消息,需要生成一个默认的,方便在广播中使用
		if(TextUtils.isEmpty(errorMessage)){
			errorMessage = service.getString(R.string.qg_err_connect_service);
		}

		service.sendErrorBroadcast(action, errorMessage, errorId );
	}
}
