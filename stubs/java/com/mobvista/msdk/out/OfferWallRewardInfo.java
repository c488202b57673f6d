// Stand-in for the ad SDK's offer wall reward (an ad service, not rebuilt).
package com.mobvista.msdk.out;

public class OfferWallRewardInfo {
	private final String mRewardName;
	private final int mRewardAmount;

	public OfferWallRewardInfo(String rewardName, int rewardAmount) {
		mRewardName = rewardName;
		mRewardAmount = rewardAmount;
	}

	public String getRewardName() {
		return mRewardName;
	}

	public int getRewardAmount() {
		return mRewardAmount;
	}
}
