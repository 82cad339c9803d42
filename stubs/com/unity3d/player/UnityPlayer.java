// Stand-in for the Unity engine's player view, which cannot be had here. It only lets the
// project's code run: it draws nothing, takes all input and prints each message sent to the game.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.InputEvent;
import android.view.View;

/**
 * UnitySendMessage reaches no game object, and injectEvent reports every event handled without
 * passing it on.
 */
public class UnityPlayer extends View {
    public static Activity currentActivity;

    private final Bundle settings = new Bundle();

    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
    }

    public static void UnitySendMessage(String object, String method, String arg) {
        System.out.println("UnitySendMessage " + object + " " + method + " " + arg);
    }

    public Bundle getSettings() {
        return settings;
    }

    public boolean injectEvent(InputEvent event) {
        return true;
    }
}
