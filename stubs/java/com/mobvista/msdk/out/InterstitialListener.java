// Stand-in for the ad SDK's interstitial listener (an ad service, not rebuilt).
package com.mobvista.msdk.out;

public interface InterstitialListener {
	void onInterstitialLoadSuccess();

	void onInterstitialLoadFail(String msg);

	void onInterstitialShowSuccess();

	void onInterstitialShowFail(String msg);

	void onInterstitialClosed();

	void onInterstitialAdClick();
}
