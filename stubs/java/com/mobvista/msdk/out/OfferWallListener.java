// Stand-in for the ad SDK's offer wall listener (an ad service, not rebuilt).
package com.mobvista.msdk.out;

public interface OfferWallListener {
	void onOfferWallOpen();

	void onOfferWallLoadSuccess();

	void onOfferWallLoadFail(String errorMsg);

	void onOfferWallCreditsEarned(String rewardName, int rewardAmount);

	void onOfferWallClose();

	void onOfferWallAdClick();

	void onOfferWallShowFail(String errorMsg);
}
