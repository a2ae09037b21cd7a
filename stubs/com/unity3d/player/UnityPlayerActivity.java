package com.unity3d.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.TreeMap;

/**
 * Stand-in for Unity's UnityPlayerActivity (the Unity engine is the host program): a plain
 * activity with an empty screen where the engine would draw. On creation it logs the player
 * preferences the app wrote for the engine (the "<package>.v2.playerprefs" file), which is what
 * the engine would read to choose the tour and mode.
 */
public class UnityPlayerActivity extends Activity {

    private static final String TAG = "UnityPlayerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unity's own activity builds a UnityPlayer view and starts the engine here; this stub
        // starts nothing.
        setContentView(new FrameLayout(this));
        SharedPreferences prefs = getSharedPreferences(
                getApplicationContext().getPackageName() + ".v2.playerprefs", MODE_PRIVATE);
        Log.i(TAG, "Unity player started with " + new TreeMap<>(prefs.getAll()));
    }
}
