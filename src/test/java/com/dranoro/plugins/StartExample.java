/*
 * Runs a whole session as a console demo. After SdkHost.start and launchGame it logs in as a guest
 * through the login screen, submits a role, asks to pay and switches account. Each step waits with
 * SdkHost.waitFor on the message that shows it finished. It then prints all messages collected in
 * UnityPlayer.messages, and the finally block stops the backend even when a wait times out.
 */
package com.dranoro.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torrora.android.sdk.login.ui.LoginActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start example (README): plays the engine's part. It starts the backend stand-in, launches
 * the game's activity under Robolectric, makes the game's calls, taps what a player taps on the
 * login screen, and prints every message the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        SdkHost.start();
        try {
            ActivityController<MainActivity> game = SdkHost.launchGame();
            SDKControler sdk = SDKControler.GetInstance();

            System.out.println("== the game calls LoginIn: the login screen opens");
            sdk.LoginIn();
            // Reading the next started intent finds the login screen that LoginIn opened and
            // removes it from the queue.
            Intent next = shadowOf(game.get()).getNextStartedActivity();
            ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, next).setup();
            System.out.println("== the player ticks the agreement and taps guest login");
            // The agreement box is ticked before the guest tap, the order a player follows.
            login.get().findViewById(com.torrora.android.sdk.R.id.cb_tomato_agree).performClick();
            login.get().findViewById(com.torrora.android.sdk.R.id.ll_guest).performClick();
            SdkHost.waitFor(() -> SdkHost.lastMessage("loginSuccess") != null);

            System.out.println("== the game submits its role and level");
            String role = "{\"roleID\":\"42\",\"roleName\":\"Kai\",\"roleLevel\":7,\"serverID\":\"7\",\"serverName\":\"S7\",\"vip\":1}";
            // Types 2 and 4 both keep the role and send it to the backend.
            sdk.SubmitExtraData(role, 2);
            sdk.SubmitExtraData(role, 4);

            System.out.println("== the game asks to pay (the store stand-in answers unpaid)");
            // SdkHost.start set the store to answer UNPAID, so the payment ends in mmaiFail.
            sdk.Mmai("{\"price\":\"30\",\"itemId\":\"gem_30\",\"itemName\":\"30 gems\",\"itemDes\":\"gems\",\"coin\":30,"
                    + "\"skuType\":\"inapp\",\"cpOrderId\":\"A1\",\"currency\":\"TWD\",\"callbackUrl\":\"\",\"roleID\":\"42\","
                    + "\"roleName\":\"Kai\",\"roleLevel\":\"7\",\"serverID\":\"7\",\"serverName\":\"S7\",\"vip\":\"1\"}");
            SdkHost.waitFor(() -> SdkHost.lastMessage("mmaiFail") != null);

            System.out.println("== the game switches account");
            sdk.switchLogin();
            // switchLogin logs the current user out; the wait ends on logoutSuccess.
            SdkHost.waitFor(() -> SdkHost.lastMessage("logoutSuccess") != null);

            System.out.println("== every message the game received:");
            for (String m : UnityPlayer.messages) {
                System.out.println("   " + m);
            }
        } finally {
            SdkHost.stop();
        }
    }
}
