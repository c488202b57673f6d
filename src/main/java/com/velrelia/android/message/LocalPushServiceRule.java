/*
 * Schedules a fixed series of custom pushes for LocalPushService. handleCustomLocalPush stores one
 * title, content and action string and arms four one-shot rule alarms. Each alarm returns to the
 * service as SOURCE_RULE_ALARM with a rule name, and handleCustomLocalPushRule posts a new
 * notification for it. Rule 4 also arms a rule-5 alarm that re-arms itself daily. init must have
 * run first; without it handleCustomLocalPushRule does nothing.
 */
package com.velrelia.android.message;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class LocalPushServiceRule {
	
	public static final String RULE1 = "rule1";
	public static final String RULE2 = "rule2";
	public static final String RULE3 = "rule3";
	public static final String RULE4 = "rule4";
	public static final String RULE5 = "rule5";

	private static final String TAG = LocalPushService.class.getSimpleName();
	
	private ArrayList<AlarmController> mAlarmControllers;
	private ArrayList<NotificationController> mNotificationControllers;
	/**
	 * Pre-incremented before each post, so notification ids run 1, 2, 3 and so on.
	 */
	private int mNotificationNum = 0;
	private boolean mIsInit = false;
	private Context mContext;
	private String mTitle;
	private String mContent;
	private String mCallbackActions;
	/**
	 * Base delay from EXTRA_DELAY that every rule offset is added to.
	 */
	private int mDelayTimeInMilsec;
	private AlarmController mRepeatAlarmController;
	/**
	 * When true, rules fire 2000 ms apart and rule 5 repeats every 2000 ms instead of daily.
	 */
	private boolean DEBUG = false;
	
	/**
	 * Only the first call takes effect, so the context and lists stay those given then.
	 */
	public void init(Context context) {
		if (!mIsInit) {
			mIsInit = true;
			mContext = context;
			mAlarmControllers = new ArrayList<AlarmController>();
			mNotificationControllers = new ArrayList<NotificationController>();
		}
	}
	
	/**
	 * With flags 0 an existing matching PendingIntent is returned unchanged, old extras included;
	 * since the rule name is also its action, a reused intent still names the right rule. idx is
	 * only logged.
	 */
	private PendingIntent getRuleAlarmPendingIntent(final int requestCode, final boolean isRepeat, String ruleName, int idx) {
		Intent intent = new Intent(mContext, LocalPushService.class);
		// The rule name as action keeps rule alarms apart from LocalPushService's push alarms, whose
		// request codes are also 0, 1, 2 and so on.
		intent.setAction(ruleName);
		intent.putExtra(LocalPushService.EXTRA_SOURCE, LocalPushService.SOURCE_RULE_ALARM);
		intent.putExtra(LocalPushService.SOURCE_RULE_NAME, ruleName);
		intent.putExtra(LocalPushService.EXTRA_REPEAT, isRepeat);
		Log.d(TAG, "getRuleAlarmPendingIntent requestCode: %d, idx: %d", requestCode, idx);
		int flags = 0;
		return PendingIntent.getService(mContext, requestCode, intent, flags);
	}
	
	/**
	 * idx is both the request code and the alarm id.
	 */
	private void setupSingleRule(int idx, String ruleName, boolean isRepeat, int interval) {
		AlarmController pRuleAlarmController = new AlarmController(mContext, getRuleAlarmPendingIntent(idx, isRepeat, ruleName, idx), idx);
		mAlarmControllers.add(pRuleAlarmController);
		pRuleAlarmController.setupNoCheckNextAlarm(interval);
	}
	
	private void setupRule() {
		if (DEBUG) {
			Log.d(TAG, "setupRule DEBUG");
			setupSingleRule(1, RULE1, false, mDelayTimeInMilsec);
			setupSingleRule(2, RULE2, false, mDelayTimeInMilsec + 2000);
			setupSingleRule(3, RULE3, false, mDelayTimeInMilsec + 4000);
			setupSingleRule(4, RULE4, false, mDelayTimeInMilsec + 6000);
		} else {
			// Offsets from the base delay: rule 1 at 0, rule 2 at 86,400,000 ms (a day), rule 3 at
			// 259,200,000 ms, rule 4 at 273,600,000 ms (three days and four hours). The sums are
			// int, so a base delay above 1,873,883,647 ms overflows.
			setupSingleRule(1, RULE1, false, mDelayTimeInMilsec);
			setupSingleRule(2, RULE2, false, mDelayTimeInMilsec + (1000*60*60*24));
			setupSingleRule(3, RULE3, false, mDelayTimeInMilsec + (1000*60*60*24 * 3));
			setupSingleRule(4, RULE4, false, mDelayTimeInMilsec + (1000*60*60*24 * 3) + (1000*60*60 * 4));
		}
	}
	
	/**
	 * Overwrites the stored text and actions, so rule alarms still pending post the newest values;
	 * init must have run, or the alarm list is null.
	 */
	public void handleCustomLocalPush(final Intent intent) {
		mTitle = intent.getStringExtra(LocalPushService.EXTRA_TITLE);
		mContent = intent.getStringExtra(LocalPushService.EXTRA_CONTENT);
		mDelayTimeInMilsec = intent.getIntExtra(LocalPushService.EXTRA_DELAY, 0);
		mCallbackActions = intent.getStringExtra(LocalPushService.EXTRA_ACTIONS_BUNDLE);
		setupRule();
	}
	
	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT makes all rule notifications share one
	 * PendingIntent, whose extras take the current actions string.
	 */
	private PendingIntent getNotificationPendingIntent() {
		Intent notiPendingIntent = new Intent(mContext.getPackageName() + ".clickPush");
		Log.i(TAG, "getPackageName" + mContext.getPackageName());

		Bundle extras = new Bundle();
		extras.putString("msg", "ClickToLanch");
		extras.putString("notiActions", mCallbackActions);
		notiPendingIntent.putExtras(extras);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		return PendingIntent.getBroadcast(mContext, 0, notiPendingIntent, flags);
	}
	
	private void sendNotification() {
		mNotificationNum++;
		NotificationController pNotificationController = new NotificationController(mContext, getNotificationPendingIntent(), mNotificationNum);
		pNotificationController.setNotification(mTitle, mContent, 0L);
		pNotificationController.sendNotification();
	}
	
	/**
	 * Rules 1 to 3 only post; rule 4 posts and arms the repeating rule-5 alarm one day ahead, and
	 * each rule 5 posts and arms it again. An unknown rule name posts nothing.
	 */
	public void handleCustomLocalPushRule(final Intent intent) {
		if (!mIsInit) {
			return;
		}
		
		String rule = intent.getStringExtra(LocalPushService.SOURCE_RULE_NAME);
		Log.d(TAG, "handleCustomLocalPushRule " + intent + "   ,rule: " + rule);
		
		if (RULE1.equals(rule)) {
			sendNotification();
		} else if (RULE2.equals(rule)) {
			sendNotification();
		} else if (RULE3.equals(rule)) {
			sendNotification();
		} else if (RULE4.equals(rule)) {
			sendNotification();
			// Request code 0 is also LocalPushService's default request code; the rule's action keeps
			// the two PendingIntents apart.
			mRepeatAlarmController = new AlarmController(mContext, getRuleAlarmPendingIntent(0, true, RULE5, 0), 0);
			int interval = 1000*60*60*24;
			if (DEBUG) {
				interval = 2000;
			}
			mRepeatAlarmController.setupNoCheckNextAlarm(interval);
		} else if (RULE5.equals(rule)) {
			sendNotification();
			// After a process restart this is null, and rule 5 takes the alarm that rule 4 armed.
			if (mRepeatAlarmController == null) {
				mRepeatAlarmController = new AlarmController(mContext, getRuleAlarmPendingIntent(0, true, RULE5, 0), 0);
			}
			int interval = 1000*60*60*24;
			if (DEBUG) {
				interval = 2000;
			}
			mRepeatAlarmController.setupNoCheckNextAlarm(interval);
		}
		
		
	}
	
}
