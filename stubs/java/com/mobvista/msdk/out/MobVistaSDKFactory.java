// Stand-in for the ad SDK's factory (an ad service, not rebuilt): one SDK object for the process.
package com.mobvista.msdk.out;

import com.mobvista.msdk.MobVistaSDK;

public class MobVistaSDKFactory {
	private static final MobVistaSDK sSdk = new MobVistaSDK();

	public static MobVistaSDK getMobVistaSDK() {
		return sSdk;
	}
}
