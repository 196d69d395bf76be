package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the game engine's player activity, which is not part of this
 * project: a plain Activity, so that the launcher activity runs without the engine.
 */
public class UnityPlayerActivity extends Activity {
}
