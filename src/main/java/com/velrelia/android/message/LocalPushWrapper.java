/*
 * Offers static entry points that hand pushes and cancels to LocalPushManager with a context, and
 * delivers stored notification actions back through UnityPlayer.UnitySendMessage. The context is
 * the one given to setContext, or else UnityPlayer's current activity.
 */
package com.velrelia.android.message;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class LocalPushWrapper {
	
	private static Context mContext;
	private static String TAG = LocalPushWrapper.class.getSimpleName();

	private static ArrayList<NotificationAction> mActions;
	
	public static void setContext(Context context) {
		mContext = context;
	}
	
	public static Context getContext() {
		// Falls back to the current Unity activity when setContext was never called or got null.
		return mContext != null ? mContext : UnityPlayer.currentActivity;
	}
	
	/**
	 * Returns 1 whatever the manager does, while the other start methods return the manager's
	 * value.
	 */
	public static int startCustomLocalPush(String title, String content, int delayTimeInMsec, ArrayList<NotificationAction> actions){
		LocalPushManager.startCustomLocalPush(getContext(), title, content, delayTimeInMsec, actions);
		return 1;
	}
	
	public static int startLocalPush(String title, String content, int delayTimeInMsec, ArrayList<NotificationAction> actions) {
		return LocalPushManager.startLocalPushForceEx(getContext(), title, content, delayTimeInMsec, actions);
	}
	
	/**
	 * This overload and the next differ only in the last parameter: a boolean for the next-day
	 * variant, an int for a delay in milliseconds.
	 */
	public static int startLocalPush(String title, String content, int startHour, int endHour, boolean isRepeat, boolean forceNextDay) {
		return LocalPushManager.startLocalPushForceEx(getContext(), title, content, startHour, endHour, isRepeat, forceNextDay);
	}
	
	public static int startLocalPush(String title, String content, int startHour, int endHour, boolean isRepeat, int delayTimeInMilsec) {
		android.util.Log.e("[LocalPushWrapper]", "[startLocalPush]delayTimeInMilsec");
		return LocalPushManager.startLocalPushForceEx(getContext(), title, content, startHour, endHour, isRepeat, delayTimeInMilsec);
	}
	
	
	
	public static int startLocalPushDelayDays(String title, String content, int startHour, int endHour, boolean isRepeat, int delayTimeByDays) {
		return LocalPushManager.startLocalPushForceExDelayDays(getContext(), title, content, startHour, endHour, isRepeat, delayTimeByDays);
	}
	
	public static void stopLocalPush(int pushNum) {
		LocalPushManager.cancelPush(getContext(), pushNum);
	}
	
	public static void cancelAllPush(){
		LocalPushManager.cancelAllPush(getContext());
	}
	
	public static void stopAllLocalPush() {
		LocalPushManager.stopLocalPushEx(getContext());
	}
	
	public static void stopLocalPushService() {
		LocalPushManager.stopLocalPushService(getContext());
	}
	
	/**
	 * Replaces any list stored earlier.
	 */
	public static void setNotificationAction(ArrayList<NotificationAction> actions){
		android.util.Log.d(TAG, "setNotificationAction");
		mActions = actions;
	}

	
	/**
	 * Sends each stored action's data to its game object and method, then drops the list, so a
	 * second call sends nothing until setNotificationAction runs again.
	 */
	public static void handNotificationAction(){
		android.util.Log.d(TAG, "handNotificationAction");
		if(mActions != null){
			for(NotificationAction act:mActions){
				android.util.Log.d(TAG, "UnitySendMessage  " + act);
				UnityPlayer.UnitySendMessage(act.getGameObject(), act.getHandlerMethod(), act.getData());
			}
		}
		mActions = null;
	}

}
