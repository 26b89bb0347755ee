/*
 * Hosts the engine's activity and connects it to the SDK layer. onCreate stores the activity in a
 * static field, initialises device info and then starts SDKControler. Every later lifecycle,
 * result, permission and back-key callback is passed on to SDKControler. Messages for the engine
 * go through SendMsgToUnity to the object named by UNITY_OBJECT. A successful login reaches the
 * engine as the uid and token joined by "::", and a logout clears the kept user id before it is
 * reported.
 */
package com.dranoro.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The game's activity: starts the SDK, forwards its lifecycle to SDKControler and hands the
 * SDK's messages to the engine's SDK object.
 */
public class MainActivity extends Activity {
    /**
     * Name of the engine-side object that UnitySendMessage targets; every message this class sends
     * goes to it.
     */
    public static final String UNITY_OBJECT = "SDKManager";
    /**
     * Set in onCreate and not cleared in onDestroy, so it refers to the activity created most
     * recently.
     */
    public static MainActivity instance;
    public String userId = "";

    public static MainActivity GetMainActivity() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        AndroidDevicesInfo.instance().Init(this);
        SDKControler.GetInstance().InitSDK(this, this, savedInstanceState);
    }

    public void SendMsgToUnity(String method, String msg) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, method, msg);
    }

    public void SetUserId(String uid) {
        userId = uid;
    }

    public void OnSuccessLogin(String uid, String token) {
        // A uid of 42 and a token of abc reach the engine as "42::abc", so the engine's handler
        // must split on the two-colon separator.
        SendMsgToUnity("loginSuccess", uid + "::" + token);
    }

    public void OnLogoutSuccess() {
        userId = "";
        SendMsgToUnity("logoutSuccess", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKControler.GetInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKControler.GetInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SDKControler.GetInstance().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKControler.GetInstance().onResume();
    }

    @Override
    protected void onPause() {
        // Pause and stop reach SDKControler before the platform handling runs. Start, resume,
        // destroy and focus changes reach it after.
        SDKControler.GetInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        SDKControler.GetInstance().onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SDKControler.GetInstance().onDestroy();
    }

    @Override
    public void onBackPressed() {
        // SDKControler hears the back key before super runs, and by default super finishes the
        // activity.
        SDKControler.GetInstance().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SDKControler.GetInstance().onWindowFocusChanged(hasFocus);
    }
}
