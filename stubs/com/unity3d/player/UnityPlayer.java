package com.unity3d.player;

/**
 * Stand-in for Unity's player (the Unity engine can't be had here): prints each message the SDK sends to the game.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("[Unity] " + gameObject + "." + method + "(" + message + ")");
    }
}
