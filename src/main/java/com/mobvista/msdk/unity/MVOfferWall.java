/*
 * Bridges a Unity game to the offer wall. The handler class is reached only through reflection,
 * and every Unity-visible event is forwarded as a message to the "MobvistaManager" object. The
 * constructor queues a task on the activity's UI thread that builds a preference map, creates the
 * handler and attaches a listener. The show, load and query calls queue their own UI-thread tasks,
 * which call methods on the stored instance by name. If no activity is available, each public
 * method logs and returns without doing anything.
 */
package com.mobvista.msdk.unity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.mobvista.msdk.out.MVOfferWallRewardListener;
import com.mobvista.msdk.out.OfferWallListener;
import com.mobvista.msdk.out.OfferWallRewardInfo;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MVOfferWall {
	private Activity  mActivity;
	/**
	 * Set on the UI thread by the constructor's task. It stays null if the activity is missing or
	 * reflection fails, and then show and load return quietly.
	 */
	private Object invoke_offerwall;
	private Class clazz_offerwall;
	private static final String TAG = "MVOfferWall";
	public MVOfferWall(String unitId,String userId,String categoryType,String alertMessage) {
		invoke_offerwall = null;
		clazz_offerwall = null;
		// Every public method checks this field first, so a null activity turns the whole object
		// into a no-op.
		mActivity = MobvistaUnityPluginUtils.getActivity();
		if (mActivity == null) {
			Log.e(TAG," mActivity is null");
			return;
		}
		
		// Final copies let the anonymous Runnable capture the constructor arguments.
		final String funitId = unitId;
		final String fuserId = userId;
		final String fcategoryType = categoryType;
		final String falertMessage = alertMessage;
		// When called off the UI thread, this only queues the setup, so the constructor returns
		// before the handler exists. Load and show calls queued later from the same thread run
		// after it.
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Map<String, Object> preferences = new HashMap<String, Object>();
				preferences.put("unit_id", funitId);
				preferences.put("offerwall_user_id", fuserId);
				preferences.put("catetory", fcategoryType);
				preferences.put("offerwall_backgroud_color", Color.parseColor("#ffffff"));
				preferences.put("offerwall_text", "MobistaOfferWall");
				preferences.put("offerwall_title_font_color", Color.parseColor("#00ff00"));
				preferences.put("offerwall_font_size", 50);
				preferences.put("offerwall_foint_typeface", 2);
				preferences.put("open_warn", true);
				try {
					// The alert message is read as JSON, and optString gives "" for absent keys.
					// For example, {"leftButtonTitle":"Quit"} gives a stop text of "Quit" and
					// empty resume and warn texts. Invalid JSON throws and is caught below, which
					// leaves all three text keys unset while the handler is still created.
					if (!TextUtils.isEmpty(falertMessage)) {
						JSONObject jsonObject = new JSONObject(falertMessage);
						preferences.put("offerwall_reward_video_stop_text", jsonObject.optString("leftButtonTitle"));
						preferences.put("offerwall_reward_video_resume_text", jsonObject.optString("rightButtonTitle"));
						preferences.put("offerwall_reward_video_wanr_text", jsonObject.optString("alertContent"));
					} else {
						// Fixed default labels are used when the alert message is null or empty.
						preferences.put("offerwall_reward_video_stop_text", "关闭");
						preferences.put("offerwall_reward_video_resume_text", "继续看");
						preferences.put("offerwall_reward_video_wanr_text", "不要关闭好么");
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Any reflection failure lands in the catch below. If the class loads but
				// construction fails, clazz_offerwall is set while invoke_offerwall stays null,
				// which is why show and load check both fields.
				try {
					// The offer wall handler is created and wired up through reflection
					clazz_offerwall = Class
							.forName("com.mobvista.msdk.out.MVOfferWallHandler");
					
					Constructor con = clazz_offerwall.getConstructor(
							Context.class, Map.class);
					invoke_offerwall = con.newInstance(mActivity.getApplicationContext(),
							preferences);
					Method setListenerMethod;
					
					setListenerMethod = clazz_offerwall.getMethod("setOfferWallListener", OfferWallListener.class);
					// Each callback maps one-to-one onto a Unity method name. Error strings are
					// passed through unchanged, and the other events send an empty string.
					setListenerMethod.invoke(invoke_offerwall, new OfferWallListener() {
						
						@Override
						public void onOfferWallOpen() {
							UnityPlayer.UnitySendMessage("MobvistaManager",
									"onOfferWallShown", "");
						}
						
						@Override
						public void onOfferWallLoadSuccess() {
							UnityPlayer.UnitySendMessage("MobvistaManager",
									"onOfferWallLoaded", "");
						}
						
						@Override
						public void onOfferWallLoadFail(String errorMsg) {
							UnityPlayer.UnitySendMessage("MobvistaManager",
									"onOfferWallFailed", errorMsg);
						}
						
						@Override
						public void onOfferWallCreditsEarned(String rewardName, int rewardAmout) {
							// A single credit event is wrapped in a one-element array with the
							// same keys as the query result, and the amount is sent as a string.
							// For example, ("coins", 5) becomes
							// [{"rewardName":"coins","rewardAmount":"5"}].
							JSONArray jsonArray = new JSONArray();
							try {
								JSONObject jsonObjectReward = new JSONObject();
								jsonObjectReward.put("rewardName", rewardName);
								jsonObjectReward.put("rewardAmount", rewardAmout
										+ "");
								jsonArray.put(jsonObjectReward);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							UnityPlayer.UnitySendMessage(
									"MobvistaManager",
									"onOfferWallEarnedImmediately", jsonArray
											.toString());
						}
						
						@Override
						public void onOfferWallClose() {
							UnityPlayer.UnitySendMessage("MobvistaManager",
									"onOfferWallClosed", "");
						}
						
						@Override
						public void onOfferWallAdClick() {
							UnityPlayer.UnitySendMessage(
									"MobvistaManager",
									"onOfferWallDidClick", "");
						}
						
						@Override
						public void onOfferWallShowFail(String errorMsg) {
							UnityPlayer.UnitySendMessage(
									"MobvistaManager",
									"onOfferWallShownFailed", errorMsg);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	public void showOfferwall(){
		if (mActivity == null) {
			Log.e(TAG," mActivity is null");
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Guards against a show request queued when setup has failed or produced no
				// instance.
				if (clazz_offerwall == null || invoke_offerwall== null)
					return;
				try {
					Method showMethod;
					showMethod = clazz_offerwall.getMethod("show");
					showMethod.invoke(invoke_offerwall);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		
	}
	public void queryOfferwallRewards(){
		if (mActivity == null) {
			Log.e(TAG," mActivity is null");
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// There is no field guard here. If the handler was never created, the reflective
				// call fails inside this try and is only printed.
				try {
					Method queryMethod;
					queryMethod = clazz_offerwall.getMethod("queryOfferWallRewards",
							MVOfferWallRewardListener.class);
					queryMethod.invoke(invoke_offerwall,
							new MVOfferWallRewardListener() {
								
								@Override
								public void responseRewardInfo(
										List<OfferWallRewardInfo> offerWallRewardInfos) {
									// A null or empty list sends nothing to Unity, so the game
									// gets no message for a query with no rewards.
									if (offerWallRewardInfos != null
											&& offerWallRewardInfos.size() > 0) {
										JSONArray jsonArray = new JSONArray();
										try {
											for (OfferWallRewardInfo offerWallRewardInfo : offerWallRewardInfos) {
												JSONObject jsonObjectReward = new JSONObject();
												jsonObjectReward.put("rewardName",
														offerWallRewardInfo.getRewardName());
												jsonObjectReward.put("rewardAmount",
														offerWallRewardInfo.getRewardAmount()
																+ "");
												jsonArray.put(jsonObjectReward);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
										UnityPlayer
												.UnitySendMessage(
														"MobvistaManager",
														"onOfferWallNotifyCreditsEarnedAfterQuery",
														jsonArray.toString());
									}
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		
	}
	public void loadOfferwall() {
		if (mActivity == null) {
			Log.e(TAG," mActivity is null");
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (clazz_offerwall == null || invoke_offerwall== null)
					return;
				try {
					Method loadMethod;
					// The method is looked up by name on every call. Lookup or invocation errors
					// are printed and not reported to Unity.
					loadMethod = clazz_offerwall.getMethod("load");
					loadMethod.invoke(invoke_offerwall);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
	}
}
