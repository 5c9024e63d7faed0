// Stand-in for the Unity engine's UnityPlayer, which only a Unity build has: it keeps the current
// activity as the engine does and logs every call it is given instead of running a game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    private static final String TAG = "Unity";

    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        Log.i(TAG, "UnityPlayer created for " + activity.getClass().getName());
        currentActivity = activity;
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
