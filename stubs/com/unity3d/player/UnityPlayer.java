/*
 * Unlike Unity, which invokes the named object's method, nothing gets delivered.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer (the host program that loads this plug-in): each
 * message the Java side sends to a Unity game object is printed and recorded, in order.
 */
public class UnityPlayer {

    /** Every message sent so far, as {gameObject, method, message}. */
    public static final List<String[]> SENT = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
        SENT.add(new String[]{gameObject, method, message});
    }
}
