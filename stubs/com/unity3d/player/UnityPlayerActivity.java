package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the game's launcher activity, where Unity runs in a real game.
 */
public class UnityPlayerActivity extends Activity {
}
