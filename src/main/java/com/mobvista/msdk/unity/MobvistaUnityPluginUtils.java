package com.mobvista.msdk.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Shared helpers of the ad bridges.
 */
public class MobvistaUnityPluginUtils {

	/**
	 * The Unity activity the bridges run on; null before Unity has started it.
	 */
	public static Activity getActivity() {
		// Read on every call, so an activity Unity starts later is seen.
		return UnityPlayer.currentActivity;
	}
}
