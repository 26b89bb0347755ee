/*
 * A Binder whose four methods each queue one Facebook-related call on the service's task runner
 * and report the outcome through service.sendResult, each under its own action string. Each
 * runnable reads the current user's uid from UserSession, adds the caller's server and role info
 * and the fields for that call, builds the request with the service as context, and posts it. A
 * true result sends the data array as a success, and a false result sends the error object. An
 * exception, such as a missing session user or a reply of the wrong shape, becomes a failure
 * result with id 0 and an empty message.
 */
package com.torrora.android.sdk.service.account;

import android.os.Binder;

import com.torrora.android.sdk.http.ApiClient;
import com.torrora.android.sdk.http.RequestBuilder;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.session.UserSession;
import com.torrora.android.sdk.utils.log.QGLog;

import java.util.HashMap;

import org.json.JSONObject;

public class FacebookBinder extends Binder {
	/**
	 * The service is both the request context and the target of each task and result; it is public
	 * and is set only by the constructor.
	 */
	public QuickGameSdkService service;
	public FacebookBinder(QuickGameSdkService service){
		this.service = service;
	}

	/**
	 * Returns as soon as the task is queued, before any request is made; the outcome arrives later
	 * under FB_SHARE_EVENT.
	 */
	public void sendFbShareEvent(final String serverInfo, final String roleInfo, final String fbUrl, final String shareStatus) {
		Runnable shareRunnable = new Runnable() {

			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					// getUserData() is not null-checked here, so a missing user throws and the
					// catch below reports a failed share.
					params.put("uid", UserSession.getInstance().getUserData()
							.getUid());
					params.put("serverInfo", serverInfo);
					params.put("roleInfo", roleInfo);

					params.put("fburl", fbUrl);
					params.put("shareStatus", shareStatus);

					JSONObject jsonObject = ApiClient
							.fbShareEvent(RequestBuilder.build(
									service,
									params));

					// getBoolean throws when result is missing or is not a boolean, and that case
					// also goes to the catch.
					boolean isSuccess = jsonObject.getBoolean("result");
					QGLog.d("QGFBBinder","QGHttpHelper.fbShareEvent isSuccess = " + isSuccess);
					if (isSuccess) {
						// On success the payload must be an array under data; if data holds an
						// object, the call throws and the outcome becomes a failure result.
						service.sendResult(
								"com.torrora.android.sdk.FB_SHARE_EVENT", true, jsonObject.getJSONArray("data").toString());
					} else {
						service.sendResult(
								"com.torrora.android.sdk.FB_SHARE_EVENT", false, jsonObject.getJSONObject("error").toString());
					}

				} catch (Exception ex) {
					// The fallback error has the same id and message fields as the server's error
					// object, so listeners can parse both the same way.
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("id", 0);
						jsonObject.put("message", "");

						service.sendResult(
								"com.torrora.android.sdk.FB_SHARE_EVENT", false, jsonObject.toString());
					} catch (Exception e) {
						// If building or sending the fallback fails, the trace is printed and no
						// result reaches the caller.
						e.printStackTrace();
					}

				}

			}
		};

		service.runTask(shareRunnable);
	}

	/**
	 * Same flow as sendFbShareEvent, with actId and claimStatus as the extra fields and
	 * FB_USER_CLAIM_EVENT as the action.
	 */
	public void sendFbClaimEvent(final String serverInfo, final String roleInfo, final String actId, final String claimStatus) {
		Runnable claimRunnable = new Runnable() {

			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("uid", UserSession.getInstance().getUserData()
							.getUid());
					params.put("serverInfo", serverInfo);
					params.put("roleInfo", roleInfo);

					params.put("actId", actId);
					params.put("claimStatus", claimStatus);

					JSONObject jsonObject = ApiClient
							.fbUserClaimEvent(RequestBuilder.build(
									service,
									params));

					boolean isSuccess = jsonObject.getBoolean("result");
					QGLog.d("QGFBBinder","QGHttpHelper.fbUserClaimEvent isSuccess = " + isSuccess);

					if (isSuccess) {
						service.sendResult(
								"com.torrora.android.sdk.FB_USER_CLAIM_EVENT", true, jsonObject.getJSONArray("data").toString());
					} else {
						service.sendResult(
								"com.torrora.android.sdk.FB_USER_CLAIM_EVENT", false, jsonObject.getJSONObject("error").toString());
					}

				} catch (Exception ex) {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("id", 0);
						jsonObject.put("message", "");

						service.sendResult(
								"com.torrora.android.sdk.FB_USER_CLAIM_EVENT", false, jsonObject.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		};

		service.runTask(claimRunnable);
	}

	/**
	 * Sends only uid, server info and role info, and the result comes back under FB_ACT_INIT.
	 */
	public void sendFbActInit(final String serverInfo, final String roleInfo) {
		Runnable initRunnable = new Runnable() {

			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("serverInfo", serverInfo);
					params.put("roleInfo", roleInfo);
					params.put("uid", UserSession.getInstance().getUserData()
							.getUid());

					JSONObject jsonObject = ApiClient
							.fbActInit(RequestBuilder.build(service,
									params));

					boolean isSuccess = jsonObject.getBoolean("result");
					QGLog.d("QGFBBinder","QGHttpHelper.fbActInit isSuccess = " + isSuccess);

					if (isSuccess) {
						service.sendResult(
								"com.torrora.android.sdk.FB_ACT_INIT", true,jsonObject.getJSONArray("data").toString());
					} else {
						service.sendResult(
								"com.torrora.android.sdk.FB_ACT_INIT", false,jsonObject.getJSONObject("error").toString());
					}

				} catch (Exception ex) {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("id", 0);
						jsonObject.put("message", "");
						service.sendResult(
								"com.torrora.android.sdk.FB_ACT_INIT", false, jsonObject.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		};

		service.runTask(initRunnable);
	}

	/**
	 * Adds edgeType and fburl to the shared fields, and the result comes back under FB_LIKE_EVENT.
	 */
	public void sendFbLikeEvent(final String serverInfo, final String roleInfo, final String edgeType, final String fbUrl) {
		Runnable likeRunnable = new Runnable() {

			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("uid", UserSession.getInstance().getUserData()
							.getUid());
					params.put("serverInfo", serverInfo);
					params.put("roleInfo", roleInfo);

					params.put("edgeType", edgeType);
					params.put("fburl", fbUrl);

					JSONObject jsonObject = ApiClient
							.fbLikeEvent(RequestBuilder.build(
									service,
									params));

					boolean isSuccess = jsonObject.getBoolean("result");
					QGLog.d("QGFBBinder","QGHttpHelper.fbLikeEvent isSuccess = " + isSuccess);

					if (isSuccess) {
						service.sendResult(
								"com.torrora.android.sdk.FB_LIKE_EVENT", true,jsonObject.getJSONArray("data").toString());
					} else {
						service.sendResult(
								"com.torrora.android.sdk.FB_LIKE_EVENT", false,jsonObject.getJSONObject("error").toString());
					}

				} catch (Exception ex) {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("id", 0);
						jsonObject.put("message", "");

						service.sendResult(
								"com.torrora.android.sdk.FB_LIKE_EVENT", false, jsonObject.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		};

		service.runTask(likeRunnable);
	}
}
