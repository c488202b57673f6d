/*
 * Walks through one game session: it schedules local pushes of each kind, lets AndroidHost fire
 * their alarms and tap a notification, stops and cancels them, then drives each ad bridge and taps
 * a native overlay. After each call, step lets pending service intents run and prints what changed
 * since the last step: new Unity messages, alarms set or gone, notifications posted or cancelled,
 * and activities started. The alarms, notifications and sent fields hold what the previous step
 * saw, so the steps must run in order through the one host.
 */
package com.velrelia.android.message;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;

import com.mobvista.msdk.unity.MVInterstitial;
import com.mobvista.msdk.unity.MVNative;
import com.mobvista.msdk.unity.MVOfferWall;
import com.mobvista.msdk.unity.MVReward;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part, run under Robolectric: the game starts Unity's activity and calls the plugin as
 * Unity would, and AndroidHost plays Android's part. Prints what comes back. Run it with
 * `mvn test -Dtest=UnityHostExample`; it is a run, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private final AndroidHost host = new AndroidHost();
	/**
	 * Held by identity: an alarm object not present at the last step is reported as set, whatever
	 * its fields.
	 */
	private final Set<ScheduledAlarm> alarms = Collections.newSetFromMap(new IdentityHashMap<ScheduledAlarm, Boolean>());
	/**
	 * The last step's active notifications by id; a different object under the same id counts as
	 * newly posted.
	 */
	private final Map<Integer, Notification> notifications = new HashMap<>();
	/**
	 * How many Unity messages earlier steps already printed.
	 */
	private int sent;

	@Test
	public void run() throws Exception {
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		Log.init(host.app, true);
		step("game started, log tag " + Log.getApplicationTag());

		// Per its step text, the last flag starts the repeating window from tomorrow.
		int daily = LocalPushWrapper.startLocalPush("Daily gift", "Your gift is ready", 19, 21, true, true);
		step("startLocalPush 19-21 h, repeating, from tomorrow -> " + daily);
		// (int) DAY is 86400000, well within int range.
		int afterMs = LocalPushWrapper.startLocalPush("Event", "The event has begun", 12, 14, false, (int) DAY);
		step("startLocalPush 12-14 h after 86400000 ms -> " + afterMs);
		int afterDays = LocalPushWrapper.startLocalPushDelayDays("We miss you", "See what is new", 18, 20, false, 3);
		step("startLocalPushDelayDays 18-20 h in 3 days -> " + afterDays);
		ArrayList<NotificationAction> actions = AndroidHost.actions("PushHandler", "OnPushOpened", "energy");
		int delayed = LocalPushWrapper.startLocalPush("Energy full", "Come back and play", 5000, actions);
		step("startLocalPush in 5 s with an action -> " + delayed);

		// Only the 5 s push falls due within 10 s; each windowed push lies at least a day ahead.
		host.fireAlarmsDueBy(System.currentTimeMillis() + 10000);
		step("Android: alarms due in the next 10 s go off");
		host.tapNotification(delayed);
		step("Android: the player taps notification " + delayed);
		LocalPushWrapper.handNotificationAction();
		step("handNotificationAction on resume");
		host.fireAlarmsDueBy(System.currentTimeMillis() + 4 * DAY);
		step("Android: alarms due in the next 4 days go off");
		LocalPushWrapper.stopLocalPush(afterDays);
		step("stopLocalPush " + afterDays);
		LocalPushWrapper.cancelAllPush();
		step("cancelAllPush");

		LocalPushWrapper.startCustomLocalPush("Come back", "Rewards are waiting", 3000, actions);
		step("startCustomLocalPush in 3 s");
		// fireAlarmsDueBy fires each alarm at most once per call, so a rule that re-arms itself
		// fires again only in a later round.
		for (int round = 0; round < 3; round++) {
			host.fireAlarmsDueBy(System.currentTimeMillis() + 4 * DAY);
			step("Android: alarms due in the next 4 days go off");
		}
		LocalPushWrapper.stopAllLocalPush();
		step("stopAllLocalPush");
		// A push started after stopAllLocalPush is taken down again by stopLocalPushService.
		LocalPushWrapper.startLocalPush("Energy full", "Come back and play", 60000, null);
		step("startLocalPush in 60 s");
		LocalPushWrapper.stopLocalPushService();
		step("stopLocalPushService");

		MVReward reward = new MVReward("reward_unit");
		reward.loadRewardView();
		step("MVReward load, isReady " + reward.isReady());
		reward.showRewardView("gold", "player1");
		reward.cleanRewardView();
		step("MVReward show and clean");

		MVInterstitial interstitial = new MVInterstitial("interstitial_unit", "game");
		interstitial.preloadInterstitial();
		interstitial.showInterstitial();
		step("MVInterstitial preload and show");

		MVOfferWall offerWall = new MVOfferWall("offerwall_unit", "player1", "game", "");
		offerWall.loadOfferwall();
		offerWall.showOfferwall();
		offerWall.queryOfferwallRewards();
		step("MVOfferWall load, show and query");

		String templates = "{\"objects\":[{\"templateType\":2,\"adsNum\":1},{\"templateType\":3,\"adsNum\":2}]}";
		MVNative nativeAd = new MVNative("native_unit", "fb_placement", "game", templates);
		nativeAd.preloadNative("native_unit", "fb_placement", "game", templates);
		nativeAd.loadNative();
		step("MVNative preload and load");
		// Index 0 is the first campaign of this single load.
		nativeAd.registerView(40, 600, 640, 360, "0");
		step("MVNative registerView for campaign 0");
		((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
		step("the player taps the native ad");
		nativeAd.unRegisterView("0");
		step("MVNative unRegisterView 0, overlays left " + ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
	}

	/** Lets Android deliver what the step started, then prints what came back. */
	private void step(String what) {
		// Delivering first lets the services started by the step run before anything is read.
		host.deliverServices();
		System.out.println("== " + what);
		List<String> messages = AndroidHost.sentToUnity();
		// Only messages after the first sent ones are new to this step.
		for (String message : messages.subList(sent, messages.size())) {
			System.out.println("   UnitySendMessage " + message);
		}
		sent = messages.size();

		// Compares this step's alarm objects with the last step's both ways, to print those set
		// and those gone.
		Set<ScheduledAlarm> now = Collections.newSetFromMap(new IdentityHashMap<ScheduledAlarm, Boolean>());
		List<ScheduledAlarm> scheduled = host.scheduledAlarms();
		now.addAll(scheduled);
		for (ScheduledAlarm alarm : scheduled) {
			if (!alarms.contains(alarm)) {
				System.out.println("   alarm set for " + new Date(alarm.getTriggerAtMs()));
			}
		}
		for (ScheduledAlarm alarm : alarms) {
			if (!now.contains(alarm)) {
				System.out.println("   alarm off (was for " + new Date(alarm.getTriggerAtMs()) + ")");
			}
		}
		alarms.clear();
		alarms.addAll(now);

		Map<Integer, Notification> active = new HashMap<>();
		for (StatusBarNotification posted : host.notifications.getActiveNotifications()) {
			Notification notification = posted.getNotification();
			active.put(posted.getId(), notification);
			// Reference inequality, so a notification posted again under the same id is reported
			// again.
			if (notifications.get(posted.getId()) != notification) {
				System.out.println("   notification " + posted.getId() + " posted: " + shadowOf(notification).getContentTitle()
						+ " / " + shadowOf(notification).getContentText());
			}
		}
		// Ids seen at the last step but no longer active were cancelled.
		for (Integer id : notifications.keySet()) {
			if (!active.containsKey(id)) {
				System.out.println("   notification " + id + " cancelled");
			}
		}
		notifications.clear();
		notifications.putAll(active);

		Intent started;
		// Drains the started activities so that each is printed once.
		while ((started = shadowOf(host.app).getNextStartedActivity()) != null) {
			System.out.println("   activity started: " + started.getComponent().getClassName());
		}
	}
}
