/*
 * Stand-in for the Unity engine's UnityPlayer, which is not part of this project: the host sets
 * currentActivity, and messages sent to the game are printed.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
