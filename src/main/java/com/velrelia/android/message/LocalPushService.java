/*
 * Runs push scheduling as an Android service driven only by start intents. onStartCommand reads
 * the source extra. It then does one of three things: posts a push whose alarm fired, hands custom
 * pushes and their rule alarms to a LocalPushServiceRule, or, when no known source is given, adds,
 * cancels or stops by the action extra. Each added push gets an AlarmController and a
 * NotificationController that share one id from the request-code extra. A fired alarm comes back
 * here as an intent carrying that id, by which the pair is found again.
 */
package com.velrelia.android.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LocalPushService extends Service {

	public static final String EXTRA_ACTION = "action";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_START_HOUR = "start_hour";
	public static final String EXTRA_END_HOUR = "end_hour";
	public static final String EXTRA_FORCE_NEXT_DAY = "force_next_day";
	public static final String EXTRA_REPEAT = "repeat";
	public static final String EXTRA_SOURCE = "source";
	public static final String EXTRA_REQUEST_CODE = "request_code";
	public static final String EXTRA_DELAY = "delay";
	public static final String EXTRA_NOTIFICATION_TYPE = "notification_type";
	public static final String EXTRA_FORCE_DELAY_DAYS = "delay_days";
	public static final String EXTRA_ACTIONS_BUNDLE = "actionsBundle";
	/**
	 * Values of EXTRA_SOURCE that pick the branch in onStartCommand; SOURCE_RULE_NAME is instead
	 * the extra key under which a rule alarm carries its rule name.
	 */
	public static final String SOURCE_ALARM = "source_alarm";
	public static final String SOURCE_CUSTOM = "source_custom";
	public static final String SOURCE_RULE_ALARM = "source_rule_alarm";
	public static final String SOURCE_RULE_NAME = "source_rule_name";

	/**
	 * Values of EXTRA_ACTION, read only when EXTRA_SOURCE is missing or matches none of the three
	 * sources.
	 */
	public static final String ADD = "add_push";
	public static final String CANCLE = "cancle_push";
	public static final String CANCLE_ALL = "cancle_all_push";
	public static final String STOP = "stop_service";

	private static final String TAG = LocalPushService.class.getSimpleName();
	private static final int GRAY_SERVICE_ID = -1001;
	private static final boolean mIsTest = false;

	/**
	 * Callers send an ordinal of this enum as EXTRA_NOTIFICATION_TYPE, so the order of the
	 * constants is part of that format: 0 plain delay, 1 between hours, 2 between hours after some
	 * days, 3 between hours after a delay.
	 */
	public enum NotificationType {
		kNotificationTypeDelay, kNotificationTypeBetweenHours, kNotificationTypeBetweenHoursDelayDays, kNotificationTypeBetweenHoursWithDelay,
	};


	public static Set<String> channels = new HashSet<String>();
	/**
	 * Id of the push being handled, set from EXTRA_REQUEST_CODE before each add or cancel; the
	 * handlers and getNotificationPendingIntent read it as alarm id, notification id and request
	 * code, so it must be set before they run.
	 */
	private int mAlarmNum = 0;
	/**
	 * Controllers of added pushes, matched by id; they live only in memory and start empty each
	 * time onCreate runs.
	 */
	private ArrayList<AlarmController> mAlarmControllers;
	private ArrayList<NotificationController> mNotificationControllers;
	private LocalPushServiceRule mLocalPushServiceRule = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		mAlarmControllers = new ArrayList<AlarmController>();
		mNotificationControllers = new ArrayList<NotificationController>();
		mLocalPushServiceRule = new LocalPushServiceRule();
	}

	private boolean isPushNotificationEnabled() {
		return true;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand with flags %d", flags);
		// Android passes a null intent when it recreates a sticky service after its process was
		// killed; there is no command to run then.
		if (intent == null) {
			return START_NOT_STICKY;
		}
		if (!isPushNotificationEnabled()) {
			stopSelf();
			return START_NOT_STICKY;
		}
		String pSource = intent.getStringExtra(EXTRA_SOURCE);
		Log.d(TAG, "source: %s, time: %s", pSource, new Date().toLocaleString());
		if (SOURCE_ALARM.equals(pSource)) {
			Log.d(TAG, "[onStartCommand] SOURCE_ALARM");
			handleAlarmController(intent);
		} else if (SOURCE_CUSTOM.equals(pSource)) {
			Log.d(TAG, "[onStartCommand] SOURCE_CUSTOM");
			Log.d(TAG, "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
			// Below API 18 the service goes foreground directly; from 18 on it also starts
			// GrayInnerService, which goes foreground under the same id and stops itself, before
			// this service does the same.
			if(Build.VERSION.SDK_INT < 18){  
				startForeground(GRAY_SERVICE_ID, foregroundNotification(this));
			}else{  
				Intent innerIntent = new Intent(this, GrayInnerService.class);  
		        startService(innerIntent);  
				startForeground(GRAY_SERVICE_ID, foregroundNotification(this));
			}            

			// init takes effect only on the first custom push; until then
			// handleCustomLocalPushRule ignores rule alarms.
			mLocalPushServiceRule.init(this);
			mLocalPushServiceRule.handleCustomLocalPush(intent);
		} else if(SOURCE_RULE_ALARM.equals(pSource)){
			Log.d(TAG, "[onStartCommand] SOURCE_RULE_ALARM");
			mLocalPushServiceRule.handleCustomLocalPushRule(intent);
		} else {
			// With no known source the action decides: STOP ends the service before any request
			// code is read, while add and cancel work on the id from the request-code extra.
			String action = intent.getStringExtra(EXTRA_ACTION);
			if (STOP.equals(action)) {
				stopSelf();
				return START_NOT_STICKY;
			}
			// A missing request code gives 0, so all such pushes share id 0.
			mAlarmNum = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
			Log.d(TAG, "action = %s, push alarmNum = %d", action, mAlarmNum);
			if (ADD.equals(action)) {
				int pType= intent.getIntExtra(EXTRA_NOTIFICATION_TYPE, 0);
				// A missing type gives 0, the plain delay; an ordinal outside 0 to 3 throws
				// ArrayIndexOutOfBoundsException before anything is armed.
				NotificationType notiType = NotificationType.values()[pType];
				switch (notiType) {
				case kNotificationTypeDelay:
					Log.d(TAG, "handleDelayNotification");
					handleDelayNotification(intent);
					break;
				case kNotificationTypeBetweenHours:
					Log.d(TAG, "handleBetweenHourNotification");
					handleBetweenHourNotification(intent);
					break;
				case kNotificationTypeBetweenHoursDelayDays:
					Log.d(TAG, "handleBetweenHourDelayDaysNotification");
					handleBetweenHourDelayDaysNotification(intent);
					break;
				case kNotificationTypeBetweenHoursWithDelay:
					Log.d(TAG, "handleBetweenHourWithDelayNotification");
					handleBetweenHourWithDelayNotification(intent);
					break;
					
				default:
					break;
				}
				mAlarmNum++;
			} else if (CANCLE.equals(action)) {
				removeLocalPush();
			} else if (CANCLE_ALL.equals(action)) {
				removeAllLocalPush();
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cancels every alarm and notification held in this service's lists; the rule's alarms
		// live in LocalPushServiceRule and are not cancelled here.
		for (AlarmController pAlarmController : mAlarmControllers) {
			pAlarmController.cancelAlarm();
		}
		for (NotificationController pNotificationController : mNotificationControllers) {
			pNotificationController.cancelNotification();
		}
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	/**
	 * Cancels the first alarm and the first notification whose id equals mAlarmNum. The break
	 * right after each remove ends the for-each loop before its iterator would see the changed
	 * list and throw ConcurrentModificationException; with duplicate ids only the earliest match
	 * goes.
	 */
	private void removeLocalPush() {
		Log.d(TAG, "removeLocalPush,mAlarmNum = %d", mAlarmNum);
		for (AlarmController pAlarmController : mAlarmControllers) {
			if (pAlarmController.getAlarmId() == mAlarmNum) {
				Log.d(TAG, "remove alarm id = %d", pAlarmController.getAlarmId());
				pAlarmController.cancelAlarm();
				mAlarmControllers.remove(pAlarmController);
				break;
			}
		}
		for (NotificationController pNotificationController : mNotificationControllers) {
			if (pNotificationController.getNotificationId() == mAlarmNum) {
				pNotificationController.cancelNotification();
				mNotificationControllers.remove(pNotificationController);
				break;
			}
		}
	}

	private void removeAllLocalPush() {
		Log.d(TAG, "removeAllLocalPush");
		for (AlarmController pAlarmController : mAlarmControllers) {
			Log.d(TAG, "remove alarm id = %d", pAlarmController.getAlarmId());
			pAlarmController.cancelAlarm();
		}
		mAlarmControllers.clear();
		for (NotificationController pNotificationController : mNotificationControllers) {
			pNotificationController.cancelNotification();
		}
		mNotificationControllers.clear();
	}

	/**
	 * Builds the intent by which a fired alarm returns to onStartCommand as SOURCE_ALARM, with the
	 * repeat flag and the id handleAlarmController looks up. PendingIntent matching ignores
	 * extras, so for this service the request code alone tells pushes apart.
	 */
	private PendingIntent getAlarmPendingIntent(final int requestCode, final boolean isRepeat, final int notificationType) {
		Intent intent = new Intent(this, LocalPushService.class);
		intent.putExtra(EXTRA_SOURCE, SOURCE_ALARM);
		intent.putExtra(EXTRA_REPEAT, isRepeat);
		intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
		Log.d(TAG, "requestCode: %d, mAlarmNum: %d", requestCode, mAlarmNum);
		intent.putExtra(EXTRA_NOTIFICATION_TYPE, notificationType);
		// FLAG_UPDATE_CURRENT gives an existing PendingIntent with the same request code this
		// push's repeat flag and type.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		return PendingIntent.getService(this, requestCode, intent, flags);
	}

	/**
	 * Builds the broadcast sent when the notification is tapped: an implicit intent whose action
	 * is the package name plus .clickPush, with the EXTRA_ACTIONS_BUNDLE string under notiActions
	 * and a fixed msg extra. It reads mAlarmNum, so each handler calls it only after the id is
	 * set.
	 */
	private PendingIntent getNotificationPendingIntent(final Intent intent) {
		Intent notiPendingIntent = new Intent(getPackageName()+ ".clickPush");
		Log.i(TAG, "getPackageName" + getPackageName());

		String actsJsonString = intent.getStringExtra(EXTRA_ACTIONS_BUNDLE);
		Bundle extras = new Bundle();
		extras.putString("msg", "ClickToLanch");
		extras.putString("notiActions", actsJsonString);
		notiPendingIntent.putExtras(extras);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		// The push's id as request code gives each notification its own PendingIntent, so a tap
		// carries that push's actions.
		return PendingIntent.getBroadcast(this, mAlarmNum, notiPendingIntent, flags);
	}

	/**
	 * Arms a one-shot alarm EXTRA_DELAY milliseconds ahead and stamps the notification with the
	 * same moment; a delay of 60000 fires about a minute later, and a missing delay gives 0. The
	 * repeat flag is false, so when it fires handleAlarmController only posts it.
	 */
	private void handleDelayNotification(final Intent intent) {
		String pTitle = intent.getStringExtra(EXTRA_TITLE);
		String pContent = intent.getStringExtra(EXTRA_CONTENT);
		NotificationController pNotificationController = new NotificationController(this, getNotificationPendingIntent(intent), mAlarmNum);
		mNotificationControllers.add(pNotificationController);
		int pInterval = intent.getIntExtra(EXTRA_DELAY, 0);
		AlarmController pAlarmController = new AlarmController(this, getAlarmPendingIntent(mAlarmNum, false, NotificationType.kNotificationTypeDelay.ordinal()), mAlarmNum);
		mAlarmControllers.add(pAlarmController);
		pAlarmController.setupNoCheckNextAlarm(pInterval);
		pNotificationController.setNotification(pTitle, pContent, System.currentTimeMillis() + pInterval);
	}

	/**
	 * Arms one alarm between EXTRA_START_HOUR and EXTRA_END_HOUR, 20 and 22 when missing. The
	 * hours are set on the controller before getNextRandAlarmTime is asked for a time, and that
	 * one time both arms the alarm and stamps the notification.
	 */
	private void handleBetweenHourNotification(final Intent intent) {
		String pTitle = intent.getStringExtra(EXTRA_TITLE);
		String pContent = intent.getStringExtra(EXTRA_CONTENT);
		NotificationController pNotificationController = new NotificationController(this, getNotificationPendingIntent(intent), mAlarmNum);
		mNotificationControllers.add(pNotificationController);
		int pStartHour = intent.getIntExtra(EXTRA_START_HOUR, 20);
		int pEndHour = intent.getIntExtra(EXTRA_END_HOUR, 22);
		boolean pForceNextDay = intent.getBooleanExtra(EXTRA_FORCE_NEXT_DAY, false);
		boolean pIsRepeat = intent.getBooleanExtra(EXTRA_REPEAT, false);
		AlarmController pAlarmController = new AlarmController(this, getAlarmPendingIntent(mAlarmNum, pIsRepeat, NotificationType.kNotificationTypeBetweenHours.ordinal()), mAlarmNum);
		mAlarmControllers.add(pAlarmController);
		pAlarmController.setAlarmParameter(pStartHour, pEndHour);
		long sendTime = pAlarmController.getNextRandAlarmTime(pForceNextDay);
		pAlarmController.setupAlarmAt(sendTime);
		pNotificationController.setNotification(pTitle, pContent, sendTime);
	}

	/**
	 * Same flow as handleBetweenHourNotification, but the int day count from
	 * EXTRA_FORCE_DELAY_DAYS, 0 when missing, goes to getNextRandAlarmTime instead of the next-day
	 * flag.
	 */
	private void handleBetweenHourDelayDaysNotification(final Intent intent) {
		String pTitle = intent.getStringExtra(EXTRA_TITLE);
		String pContent = intent.getStringExtra(EXTRA_CONTENT);
		NotificationController pNotificationController = new NotificationController(this, getNotificationPendingIntent(intent), mAlarmNum);
		mNotificationControllers.add(pNotificationController);
		int pStartHour = intent.getIntExtra(EXTRA_START_HOUR, 20);
		int pEndHour = intent.getIntExtra(EXTRA_END_HOUR, 22);
		int pDelayDays = intent.getIntExtra(EXTRA_FORCE_DELAY_DAYS, 0);
		boolean pIsRepeat = intent.getBooleanExtra(EXTRA_REPEAT, false);
		AlarmController pAlarmController = new AlarmController(this, getAlarmPendingIntent(mAlarmNum, pIsRepeat, NotificationType.kNotificationTypeBetweenHoursDelayDays.ordinal()), mAlarmNum);
		mAlarmControllers.add(pAlarmController);
		pAlarmController.setAlarmParameter(pStartHour, pEndHour);
		long sendTime = pAlarmController.getNextRandAlarmTime(pDelayDays);
		pAlarmController.setupAlarmAt(sendTime);
		pNotificationController.setNotification(pTitle, pContent, sendTime);
	}
	
	/**
	 * Same flow again, with EXTRA_DELAY, 0 when missing, as the argument that picks the time.
	 */
	private void handleBetweenHourWithDelayNotification(final Intent intent) {
		String pTitle = intent.getStringExtra(EXTRA_TITLE);
		String pContent = intent.getStringExtra(EXTRA_CONTENT);
		NotificationController pNotificationController = new NotificationController(this, getNotificationPendingIntent(intent), mAlarmNum);
		mNotificationControllers.add(pNotificationController);
		int pStartHour = intent.getIntExtra(EXTRA_START_HOUR, 20);
		int pEndHour = intent.getIntExtra(EXTRA_END_HOUR, 22);
		boolean pIsRepeat = intent.getBooleanExtra(EXTRA_REPEAT, false);
		int pDelay = intent.getIntExtra(EXTRA_DELAY, 0);
		AlarmController pAlarmController = new AlarmController(this, getAlarmPendingIntent(mAlarmNum, pIsRepeat, NotificationType.kNotificationTypeBetweenHoursWithDelay.ordinal()), mAlarmNum);
		mAlarmControllers.add(pAlarmController);
		pAlarmController.setAlarmParameter(pStartHour, pEndHour);
		// The delay is in milliseconds, so it goes to the long overload.
		long sendTime = pAlarmController.getNextRandAlarmTime((long) pDelay);
		pAlarmController.setupAlarmAt(sendTime);
		pNotificationController.setNotification(pTitle, pContent, sendTime);
	}

	/**
	 * Handles a fired push alarm by the request code in its intent. The notification with that id
	 * is posted if the list holds one; after the service was recreated the lists are empty, so
	 * nothing is posted. A repeating push's alarm is asked for its next time with the next-day
	 * flag set and re-armed, and the notification's send time moves to match.
	 */
	private void handleAlarmController(final Intent intent) {
		int pRequestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
		Log.d(TAG, "requestCode: %d, mAlarmNum: %d", pRequestCode, mAlarmNum);
		NotificationController pNotificationController = null;
		for(NotificationController notification: mNotificationControllers) {
			if (notification.getNotificationId() == pRequestCode) {
				pNotificationController = notification;
				break;
			}
		}
		if (pNotificationController != null) {
			pNotificationController.sendNotification();
		}
		boolean pIsRepeat = intent.getBooleanExtra(EXTRA_REPEAT, false);
		if (pIsRepeat) {
			AlarmController pAlarmController = null;
			for(AlarmController alarm: mAlarmControllers) {
				if (alarm.getAlarmId() == pRequestCode) {
					pAlarmController = alarm;
					break;
				}
			}
			if (pAlarmController != null) {
				long sendTime = pAlarmController.getNextRandAlarmTime(true);
				pAlarmController.setupAlarmAt(sendTime);
				pNotificationController.updateSendTime(sendTime);
			}
		}
	}

	/**
	 * The notification of a foreground service: an empty one below API 26; from 26 on it needs a
	 * channel and a small icon.
	 */
	private static Notification foregroundNotification(Context context) {
		if (Build.VERSION.SDK_INT < 26) {
			return new Notification();
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_LOW));
		return new Notification.Builder(context, TAG).setSmallIcon(NotificationController.getAppIcon(context)).build();
	}

	/**
	 * Started from API 18 on by the outer service; it goes foreground under the same id and stops
	 * itself in the same call.
	 */
	public static class GrayInnerService extends Service {  
		  
	    @Override  
	    public void onCreate() {  
	        Log.i(TAG, "InnerService -> onCreate");  
	        super.onCreate();  
	    }  
	  
	    @Override  
	    public int onStartCommand(Intent intent, int flags, int startId) {  
	        Log.i(TAG, "InnerService -> onStartCommand");  
	        startForeground(GRAY_SERVICE_ID, foregroundNotification(this));  
	        stopSelf();  
	        return super.onStartCommand(intent, flags, startId);  
	    }  
	  
	    @Override  
	    public IBinder onBind(Intent intent) {  
	        throw new UnsupportedOperationException("Not yet implemented");
	    }  
	  
	    @Override  
	    public void onDestroy() {  
	        Log.i(TAG, "InnerService -> onDestroy");  
	        super.onDestroy();  
	    }  
	  
	}  
}
