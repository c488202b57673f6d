package com.velrelia.android.message;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the tests and UnityHostExample: it delivers started-service intents to
 * their services (one instance a service class, destroyed once stopped), fires alarms and sends a
 * posted notification's tap; it also builds the actions that Unity hands to a push.
 */
public class AndroidHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	public final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * One controller per service class name. It is removed when the service stops, so the next
	 * start creates a fresh instance.
	 */
	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
	private int mStartId;

	public void deliverServices() {
		Intent intent;
		// Pending stops are applied before new starts, so a start never reaches an instance that
		// is about to be destroyed.
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			stop(intent.getComponent().getClassName());
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = mServices.get(name);
			if (service == null) {
				service = Robolectric.buildService(serviceClass(name), intent).create();
				mServices.put(name, service);
			}
			// The start id rises across all services, so every command gets a distinct id.
			service.withIntent(intent).startCommand(0, ++mStartId);
			// A service that called stopSelf is destroyed at once, as Android would do.
			if (shadowOf(service.get()).isStoppedBySelf()) {
				stop(name);
			}
			// Delivers whatever this command started or stopped before the next queued intent.
			deliverServices();
		}
	}

	public LocalPushService pushService() {
		ServiceController<? extends Service> service = mServices.get(LocalPushService.class.getName());
		return service == null ? null : (LocalPushService) service.get();
	}

	/** The scheduled alarms, earliest first. */
	public List<ScheduledAlarm> scheduledAlarms() {
		// Copied so that sorting leaves the shadow's own list untouched.
		List<ScheduledAlarm> scheduled = new ArrayList<>(alarms.getScheduledAlarms());
		scheduled.sort(Comparator.comparingLong(ScheduledAlarm::getTriggerAtMs));
		return scheduled;
	}

	/** Fires once each alarm scheduled now to go off by the given time, and delivers what it starts. */
	public void fireAlarmsDueBy(long time) {
		// Alarms that a fired push sets again are not in this snapshot, so each call fires an
		// alarm at most once.
		for (ScheduledAlarm alarm : scheduledAlarms()) {
			if (alarm.getTriggerAtMs() <= time) {
				alarms.fireAlarm(alarm);
				deliverServices();
			}
		}
	}

	/** Sends the tap of the posted notification with this id and lets the receiver have it. */
	public void tapNotification(int id) throws Exception {
		shadowOf(notifications).getNotification(id).contentIntent.send();
		// Runs the main looper so the broadcast receiver has handled the tap before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The one-action list that Unity hands to startLocalPush. */
	public static ArrayList<NotificationAction> actions(String gameObject, String handlerMethod, String data) {
		NotificationAction action = new NotificationAction();
		action.setGameObject(gameObject);
		action.setHandlerMethod(handlerMethod);
		action.setData(data);
		ArrayList<NotificationAction> actions = new ArrayList<>();
		actions.add(action);
		return actions;
	}

	/** What the plugin sent to Unity so far, as "gameObject.method(message)". */
	public static List<String> sentToUnity() {
		return logged(UnityPlayer.TAG);
	}

	/** The messages logged so far under this tag. */
	public static List<String> logged(String tag) {
		List<String> logged = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			logged.add(item.msg);
		}
		return logged;
	}

	private void stop(String name) {
		ServiceController<? extends Service> service = mServices.remove(name);
		if (service != null) {
			service.destroy();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(String name) {
		try {
			return (Class<? extends Service>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			// Class names come from the queued intents, so an unknown name means the test setup is
			// wrong.
			throw new IllegalStateException(e);
		}
	}
}
