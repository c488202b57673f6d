// Stand-in for the ad SDK's offer wall handler (an ad service, not rebuilt): it answers each call
// at once through its listener; load fails for an empty "unit_id", show opens the loaded wall,
// earns one fixed reward and closes it, and the rewards query hands over what was earned. It logs
// the settings it was created with.
package com.mobvista.msdk.out;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MVOfferWallHandler {
	private static final String REWARD_NAME = "coins";
	private static final int REWARD_AMOUNT = 10;

	private final String mUnitId;
	private OfferWallListener mListener;
	private boolean mLoaded;
	private List<OfferWallRewardInfo> mEarned = new ArrayList<OfferWallRewardInfo>();

	public MVOfferWallHandler(Context context, Map params) {
		mUnitId = (String) params.get("unit_id");
		Log.i("MVOfferWallHandler", "created with " + params);
	}

	public void setOfferWallListener(OfferWallListener listener) {
		mListener = listener;
	}

	public void load() {
		mLoaded = !TextUtils.isEmpty(mUnitId);
		if (mLoaded) {
			mListener.onOfferWallLoadSuccess();
		} else {
			mListener.onOfferWallLoadFail("unit id is empty");
		}
	}

	public void show() {
		if (!mLoaded) {
			mListener.onOfferWallShowFail("offer wall not loaded");
			return;
		}
		mListener.onOfferWallOpen();
		mEarned.add(new OfferWallRewardInfo(REWARD_NAME, REWARD_AMOUNT));
		mListener.onOfferWallCreditsEarned(REWARD_NAME, REWARD_AMOUNT);
		mListener.onOfferWallClose();
	}

	public void queryOfferWallRewards(MVOfferWallRewardListener listener) {
		List<OfferWallRewardInfo> earned = mEarned;
		mEarned = new ArrayList<OfferWallRewardInfo>();
		listener.responseRewardInfo(earned);
	}
}
