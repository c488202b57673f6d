// Stand-in for the ad SDK's entry object (an ad service, not rebuilt): preload logs what it was asked.
package com.mobvista.msdk;

import android.util.Log;

import java.util.Map;

public class MobVistaSDK {

	public void preload(Map<String, Object> map) {
		Log.i("MobVistaSDK", "preload " + map);
	}
}
