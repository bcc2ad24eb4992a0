package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer, the host that loads this plug-in (Unity itself can't run here).
 * It holds only what the plug-in uses: the current activity, and UnitySendMessage, which prints
 * each message as one line "UnitySendMessage object method text" and keeps the messages in order
 * for a test to read.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as "object method text", in the order they were sent. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    /**
     * This calls no GameObject, unlike Unity, which invokes the named object's method with the
     * text.
     */
    public static void UnitySendMessage(String object, String method, String text) {
        String message = object + " " + method + " " + text;
        messages.add(message);
        System.out.println("UnitySendMessage " + message);
    }
}
