/*
 * Gives native code access to the Unity player behind the current Unity activity. getUnityPlayer
 * checks that the activity is a MainActivity that holds a player, and pause uses it to pause or
 * resume the game. sendMessage forwards to the static UnityPlayer.UnitySendMessage without that
 * check.
 */
package com.zalvaza;

import android.app.Activity;
import android.util.Log;

import com.boombit.MainActivity;
import com.unity3d.player.UnityPlayer;

public final class UnityApi {

    public static final String TAG = "UnityApi";

    private UnityApi() {}

    public static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Returns null and logs an error naming the caller when the activity has another class or
     * exposes no player, so callers must check for null before use.
     */
    private static UnityPlayer getUnityPlayer(String funcName) {
        MainActivity currentActivity = UnityPlayer.currentActivity instanceof MainActivity ?
                (MainActivity) UnityPlayer.currentActivity : null;

        if (currentActivity == null) {
            Log.e(TAG, String.format("UnityApi::%s Current activity is not of class %s. Unity APIs are inaccessible. Aborting.",
                    funcName, MainActivity.class.getName()));
            return null;
        }

        if (currentActivity.getUnityPlayer() == null) {
            Log.e(TAG, String.format("UnityApi::%s Unity Player is inaccessible despite correct current activity class. Aborting.",
                    funcName));
            return null;
        }

        return currentActivity.getUnityPlayer();
    }

    public static void pause(boolean pause) {
        UnityPlayer unityPlayer = getUnityPlayer("pause");
        if (unityPlayer == null) return;

        if (pause) {
            unityPlayer.pause();
        } else {
            unityPlayer.resume();
        }
    }

    public static void sendMessage(final String gameObjectName, final String methodName, final String message) {
        // Goes through the static UnityPlayer API, so unlike pause it does not depend on the
        // current activity being a MainActivity.
        UnityPlayer.UnitySendMessage(gameObjectName, methodName, message);
    }
}
