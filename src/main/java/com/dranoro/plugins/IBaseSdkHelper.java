/*
 * Declares the contract a channel SDK adapter implements, so that game code can drive login,
 * logout, payment, the account UI and role data reporting. Through it the game also forwards
 * Activity lifecycle, result, intent and permission callbacks, and queries user, token, channel,
 * game and capability values, without depending on a concrete SDK.
 */
package com.dranoro.plugins;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

public interface IBaseSdkHelper {
	
	public abstract void InitSdk();
	public  abstract void SetActivity(Context context);	
	public abstract String GetDeviceId();
	public  abstract void Pay(String product_desc) ;						// 支付
	public  abstract void ShowAccountCenter();		// 显示账户界面
	/**
	 * The JSONException in the signature lets implementations build JSON from the role id and data
	 * type and pass that error to the caller.
	 */
	public abstract void SubmitExtraData(String in_roleId, int in_dataType) throws JSONException;
	public abstract void login();
	public abstract void switchLogin();
	public abstract void logout();
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	public abstract void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults);
	public abstract void onResume();
	public abstract void onNewIntent(Intent newIntent) ;
	public abstract void onDestroy();
	public abstract void onPause();
	public abstract void onRestart();
	public abstract void onStart();
	public abstract void onStop();
	/**
	 * Capability queries take a JSON request and return an int flag; isSupportExit and
	 * IsSupportSwitchLogin also answer with int rather than boolean.
	 */
	public abstract int isSupportFunc(String in_json);
	public abstract String GetSDKToken();
	public abstract void kickOff();
	public abstract void exit();
	public abstract int isSupportExit();
	public abstract int IsSupportSwitchLogin();
	public abstract String GetUserId();
	public abstract String GetMetaString(String key);
	public abstract String GetSDKVersionCode();
	public abstract String GetIdentifyId();
	public abstract String GetSdkExtension();
	public abstract int GetSubChannelID();
	public abstract String GetSubChannelSubName();
	public abstract String GetUserName();
	public abstract int GetGameId();
	public abstract int GetChannelId();
	
}
