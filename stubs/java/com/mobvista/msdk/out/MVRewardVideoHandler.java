// Stand-in for the ad SDK's rewarded video handler (an ad service, not rebuilt): it answers each
// call at once through its listener; load fails for an empty unit id, and show plays the loaded
// video to its end and rewards the reward id it was given.
package com.mobvista.msdk.out;

import android.app.Activity;
import android.text.TextUtils;

public class MVRewardVideoHandler {
	private final String mUnitId;
	private RewardVideoListener mListener;
	private boolean mReady;

	public MVRewardVideoHandler(Activity activity, String unitId) {
		mUnitId = unitId;
	}

	public void setRewardVideoListener(RewardVideoListener listener) {
		mListener = listener;
	}

	public void load() {
		mReady = !TextUtils.isEmpty(mUnitId);
		if (mReady) {
			mListener.onVideoLoadSuccess(mUnitId);
		} else {
			mListener.onVideoLoadFail("unit id is empty");
		}
	}

	public boolean isReady() {
		return mReady;
	}

	public void show(String rewardId, String userId) {
		if (!mReady) {
			mListener.onShowFail("no video loaded");
			return;
		}
		mReady = false;
		mListener.onAdShow();
		mListener.onAdClose(true, "reward" + rewardId, 1);
	}

	public void clearVideoCache() {
		mReady = false;
	}
}
