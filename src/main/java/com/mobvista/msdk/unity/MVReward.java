/*
 * Connects a Unity game to the rewarded-video handler and forwards each video event to the
 * "MobvistaManager" object. The constructor queues a UI-thread task that creates the handler and
 * attaches a listener. The show, load and cache-clear calls queue their own UI-thread tasks and
 * skip quietly while the handler is still null. Only isReady runs on the caller's thread.
 */
package com.mobvista.msdk.unity;

import android.app.Activity;
import android.util.Log;

import com.mobvista.msdk.MobVistaConstans;
import com.mobvista.msdk.out.MVRewardVideoHandler;
import com.mobvista.msdk.out.RewardVideoListener;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class MVReward {
	private Activity  mActivity;
	private MVRewardVideoHandler mMvRewardVideoHandler;
	private static final String TAG = "MVReward";
	public MVReward(String unitId) {
		mActivity = MobvistaUnityPluginUtils.getActivity();
		
		if (mActivity == null) {
			Log.e(TAG," mActivity is null");
			return;
		}
		
		final String funitId = unitId;
		// This static flag on the SDK constants class is set on every construction, before the
		// handler is created, so it applies process-wide and not just to this instance.
		MobVistaConstans.IS_DOWANLOAD_FINSH_PLAY = true;
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Unlike the offer wall, the handler receives the activity itself rather than the
				// application context.
				mMvRewardVideoHandler = new MVRewardVideoHandler(mActivity, funitId);
				mMvRewardVideoHandler
						.setRewardVideoListener(new RewardVideoListener() {
							
							@Override
							public void onVideoLoadSuccess(String unitid) {
								UnityPlayer.UnitySendMessage(
										"MobvistaManager",
										"onRewardedVideoLoaded", unitid);
							}
							
							@Override
							public void onVideoLoadFail(String errorMsg) {
								UnityPlayer.UnitySendMessage(
										"MobvistaManager",
										"onRewardedVideoFailed", errorMsg);
							}
							
							@Override
							public void onShowFail(String errorMsg) {
								UnityPlayer.UnitySendMessage(
										"MobvistaManager",
										"onRewardedVideoShownFailed", errorMsg);
							}
							
							@Override
							public void onAdShow() {
								UnityPlayer.UnitySendMessage(
										"MobvistaManager",
										"onRewardedVideoShown", "");
							}
							
							@Override
							public void onAdClose(boolean isCompleteView,
									String RewardName, float RewardAmout) {
								// The close event always sends one JSON object. "converted" is "1"
								// only for a complete view. The float amount becomes a string, so
								// 10f is sent as "10.0".
								JSONObject jsonObjectReward = new JSONObject();
								try {
									jsonObjectReward.put("rewardName",
											RewardName);
									jsonObjectReward.put("rewardAmount",
											RewardAmout + "");
									if (isCompleteView) {
										jsonObjectReward
												.put("converted", "1");
									} else {
										jsonObjectReward
												.put("converted", "0");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								UnityPlayer.UnitySendMessage(
										"MobvistaManager",
										"onRewardedVideoClosed", jsonObjectReward
												.toString());
							}
							
							@Override
							public void onVideoAdClicked(String unitId) {
								UnityPlayer.UnitySendMessage(
										"MobvistaManager",
										"onRewardedVideoClicked", unitId);
							}

						});
				
			}
		});
	}
	public void showRewardView(String rewardId,String userId){
		if (mActivity == null) {
			Log.e(TAG," mActivity is null");
			return;
		}
		final String frewardId = rewardId;
		final String fuserId = userId;
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Skips the request if the handler has not been created.
				if (mMvRewardVideoHandler != null)
					mMvRewardVideoHandler.show(frewardId, fuserId);
			}
		});
		
	}
	public void loadRewardView() {
		if (mActivity == null) {
			Log.e(TAG," mActivity is null");
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mMvRewardVideoHandler != null)
					mMvRewardVideoHandler.load();
			}
		});
		
	}
	public void cleanRewardView(){
		if (mActivity == null) {
			Log.e(TAG," mActivity is null");
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mMvRewardVideoHandler != null)
					mMvRewardVideoHandler.clearVideoCache();
				
			}
		});
	}

	/**
	 * Not posted to the UI thread: it reads the field directly and returns false until the
	 * constructor's queued task has run.
	 */
	public boolean isReady() {
		return mMvRewardVideoHandler != null ? mMvRewardVideoHandler.isReady() : false;
	}
}
