package com.boombit;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The game's launcher activity. It owns the Unity player that UnityApi reaches.
 */
public class MainActivity extends Activity {

    private UnityPlayer unityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unityPlayer = new UnityPlayer(this);
    }

    public UnityPlayer getUnityPlayer() {
        return unityPlayer;
    }
}
