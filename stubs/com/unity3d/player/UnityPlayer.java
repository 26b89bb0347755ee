package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Unity engine's player (not rebuilt here): the one call the plugin makes.
 * It prints each message the game would receive and keeps it, as "method message", in messages.
 */
public class UnityPlayer {
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("[unity] " + gameObject + "." + method + "(" + message + ")");
        messages.add(method + " " + message);
    }
}
