// Stand-in for the ad SDK's interstitial handler (an ad service, not rebuilt): it answers each
// call at once through its listener; preload fails for an empty "unit_id", and show shows the
// preloaded ad and closes it.
package com.mobvista.msdk.out;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

public class MVInterstitialHandler {
	private final String mUnitId;
	private InterstitialListener mListener;
	private boolean mLoaded;

	public MVInterstitialHandler(Context context, Map params) {
		mUnitId = (String) params.get("unit_id");
	}

	public void setInterstitialListener(InterstitialListener listener) {
		mListener = listener;
	}

	public void preload() {
		mLoaded = !TextUtils.isEmpty(mUnitId);
		if (mLoaded) {
			mListener.onInterstitialLoadSuccess();
		} else {
			mListener.onInterstitialLoadFail("unit id is empty");
		}
	}

	public void show() {
		if (!mLoaded) {
			mListener.onInterstitialShowFail("no ad loaded");
			return;
		}
		mLoaded = false;
		mListener.onInterstitialShowSuccess();
		mListener.onInterstitialClosed();
	}
}
