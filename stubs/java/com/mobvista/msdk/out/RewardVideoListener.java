// Stand-in for the ad SDK's rewarded video listener (an ad service, not rebuilt).
package com.mobvista.msdk.out;

public interface RewardVideoListener {
	void onVideoLoadSuccess(String unitId);

	void onVideoLoadFail(String errorMsg);

	void onShowFail(String errorMsg);

	void onAdShow();

	void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount);

	void onVideoAdClicked(String unitId);
}
