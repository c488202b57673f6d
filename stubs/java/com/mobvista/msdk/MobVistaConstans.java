// Stand-in for the ad SDK's constants (an ad service, not rebuilt): only the flag the bridges set.
package com.mobvista.msdk;

public class MobVistaConstans {
	public static boolean IS_DOWANLOAD_FINSH_PLAY = false;
}
