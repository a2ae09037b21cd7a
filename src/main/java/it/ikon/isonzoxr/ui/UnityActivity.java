package it.ikon.isonzoxr.ui;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The Unity player screen (AR, VR, 360 content and the intros), started with the Unity player
 * prefs written by UnityUtilities.
 */
public class UnityActivity extends UnityPlayerActivity {
}
