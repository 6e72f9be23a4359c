/*
 * Stand-in for the Unity engine's UnityPlayer, which Unity itself supplies to the plug-in at run
 * time and no registry serves. Only the member the plug-in calls is here: each message is printed
 * on one line and kept in order, so that a host or a test can read the replies. It is compiled
 * with the project but left out of the plug-in jar.
 */
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    /** Every message sent so far, oldest first, as {gameObject, methodName, message}. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    /**
     * Unity calls the script; this stub only records.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println(gameObject + " " + methodName + " " + message);
        messages.add(new String[] {gameObject, methodName, message});
    }
}
