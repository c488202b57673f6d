/*
 * Checks LocalPushWrapper scheduling end to end: each test starts pushes, lets AndroidHost deliver
 * the started-service intents to LocalPushService, then reads the alarms it set, fires them and
 * inspects the posted notifications. setUp pins the default time zone so that the local hour is
 * 10, and resets the static push counter, so window days and push ids are predictable; tearDown
 * restores the zone. assertInWindow checks between-hours pushes against a day offset, a start hour
 * and a length. Rule schedules of custom pushes, stopping, cancelling, and notification taps and
 * swipes are covered as well.
 */
package com.velrelia.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
	private static final long HOUR = 60 * 60 * 1000L;
	private final AndroidHost host = new AndroidHost();
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() {
		// A zone in which it is now 10 o'clock, so that each window's day is known.
		long now = System.currentTimeMillis();
		// now / HOUR % 24 is the UTC hour, so an offset of 10 minus that hour makes local time 10
		// with the real minutes: at 15:20 UTC the offset is -5 h and local time is 10:20. The
		// offset stays between -13 h and +10 h, which fits in an int once in ms.
		TimeZone.setDefault(new SimpleTimeZone((int) ((10 - now / HOUR % 24) * HOUR), "TEN"));
		LocalPushWrapper.setContext(host.app);
		// Push ids start at 1 in each test, as in a new process.
		ReflectionHelpers.setStaticField(LocalPushManager.class, "mPushcount", 0);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Passes when time lies in the window that opens at startHour on the local day that is days
	 * ahead of today and lasts hours, plus up to one second: days 1, start 12 and hours 3 accept
	 * tomorrow from 12:00:00.000 up to 15:00:00.999.
	 */
	private static void assertInWindow(long time, int days, int startHour, int hours) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, startHour);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		day.add(Calendar.DAY_OF_YEAR, days);
		long offset = time - day.getTimeInMillis();
		// The window keeps the milliseconds of the second it was computed in.
		assertTrue("off the window by " + offset + " ms", offset >= 0 && offset < hours * HOUR + 1000);
	}

	/**
	 * Fails unless exactly one alarm is scheduled, then returns when it goes off.
	 */
	private long onlyAlarm() {
		List<ScheduledAlarm> scheduled = host.scheduledAlarms();
		assertEquals(1, scheduled.size());
		return scheduled.get(0).getTriggerAtMs();
	}

	private Notification posted(int id) {
		return shadowOf(host.notifications).getNotification(id);
	}

	private static String title(Notification notification) {
		return shadowOf(notification).getContentTitle().toString();
	}

	@Test
	public void delayPushPostsItsNotificationWhenTheAlarmFires() {
		long before = System.currentTimeMillis();
		int id = LocalPushWrapper.startLocalPush("Title", "Content", 60000, null);
		host.deliverServices();

		long at = onlyAlarm();
		// The alarm time is bounded by the delay added to the clock read before and after the
		// call.
		assertTrue(at >= before + 60000 && at <= System.currentTimeMillis() + 60000);
		// Nothing is posted until the alarm fires.
		assertNull(posted(id));
		host.fireAlarmsDueBy(at);
		assertEquals("Title", title(posted(id)));
		assertEquals("Content", shadowOf(posted(id)).getContentText());
	}

	@Test
	public void repeatingBetweenHoursPushIsPostedThenMovesToTheNextDaysWindow() {
		int id = LocalPushWrapper.startLocalPush("Daily", "Again", 12, 15, true, false);
		host.deliverServices();
		assertInWindow(onlyAlarm(), 0, 12, 3);

		host.fireAlarmsDueBy(onlyAlarm());
		assertEquals("Daily", title(posted(id)));
		assertInWindow(onlyAlarm(), 1, 12, 3);
		// The notification's when is expected to fall in the next day's window too.
		assertInWindow(posted(id).when, 1, 12, 3);
	}

	@Test
	public void betweenHoursWindowIsTodaysOrTheNextDays() {
		int beforeStart = LocalPushWrapper.startLocalPush("t", "c", 12, 14, false, false);
		// With the last flag true, even a window that has not begun yet moves to the next day.
		int forced = LocalPushWrapper.startLocalPush("t", "c", 12, 14, false, true);
		// Starting at 22 and ending at 2 spans midnight, so its window runs 4 hours from 22 today.
		int overMidnight = LocalPushWrapper.startLocalPush("t", "c", 22, 2, false, false);
		// A window that has begun already moves to the next day.
		LocalPushWrapper.startLocalPush("t", "c", 8, 11, false, false);
		host.deliverServices();
		List<ScheduledAlarm> scheduled = host.scheduledAlarms();
		assertEquals(4, scheduled.size());
		// Sorted by time: today 12-14, today 22-02, tomorrow 8-11, then tomorrow 12-14 for the
		// forced push.
		assertInWindow(scheduled.get(0).getTriggerAtMs(), 0, 12, 2);
		assertInWindow(scheduled.get(1).getTriggerAtMs(), 0, 22, 4);
		assertInWindow(scheduled.get(2).getTriggerAtMs(), 1, 8, 3);
		assertInWindow(scheduled.get(3).getTriggerAtMs(), 1, 12, 2);

		// A push that does not repeat is not scheduled again once it has fired.
		host.fireAlarmsDueBy(scheduled.get(0).getTriggerAtMs());
		assertEquals(3, host.scheduledAlarms().size());
		assertEquals("t", title(posted(beforeStart)));
		assertNull(posted(forced));
		assertNull(posted(overMidnight));
	}

	@Test
	public void betweenHoursPushAfterADelayInMsFallsInThatDaysWindow() {
		// 48 hours from 10 o'clock lands at 10 on day 2, before 12, so that day's window is used.
		LocalPushWrapper.startLocalPush("t", "c", 12, 14, false, (int) (48 * HOUR));
		host.deliverServices();
		assertInWindow(onlyAlarm(), 2, 12, 2);
	}

	@Test
	public void betweenHoursPushAfterDaysFallsInTheWindowThatManyDaysOn() {
		LocalPushWrapper.startLocalPushDelayDays("t", "c", 12, 14, false, 30);
		host.deliverServices();
		assertInWindow(onlyAlarm(), 30, 12, 2);
	}

	@Test
	public void customPushRunsTheRuleScheduleInTheForeground() {
		long before = System.currentTimeMillis();
		// The plain push and the custom push are both expected to return id 1.
		assertEquals(1, LocalPushWrapper.startLocalPush("Later", "c", (int) HOUR, null));
		assertEquals(1, LocalPushWrapper.startCustomLocalPush("Come back", "Gifts wait", 1000, null));
		host.deliverServices();
		Notification foreground = shadowOf(host.pushService()).getLastForegroundNotification();
		// The service is expected to run in the foreground with a notification that has a small
		// icon and a registered channel.
		assertTrue(foreground.getSmallIcon() != null && host.notifications.getNotificationChannel(foreground.getChannelId()) != null);

		// Push 1 keeps its own alarm beside rule 1's.
		List<ScheduledAlarm> rules = host.scheduledAlarms();
		assertEquals(5, rules.size());
		// Push 1's alarm, an hour out, sorts second after rule 1's one-second alarm, and is taken
		// out before the rule offsets are checked.
		assertTrue(rules.remove(1).getTriggerAtMs() >= before + HOUR);
		long[] offsets = {1000, 24 * HOUR, 72 * HOUR, 76 * HOUR};
		for (int i = 0; i < offsets.length; i++) {
			long offset = rules.get(i).getTriggerAtMs() - before;
			// Each rule offset is measured from before, with 10 s allowed for the calls
			// themselves; firing rules 1 to 4 posts ids 1 to 4.
			assertTrue(offset >= offsets[i] && offset < offsets[i] + 10000);
			host.fireAlarmsDueBy(rules.get(i).getTriggerAtMs());
			assertEquals("Come back", title(posted(i + 1)));
		}

		// Rule 4 arms rule 5, which posts every day and arms itself again.
		long daily = onlyAlarm();
		// The next daily post lies more than 23 hours from now.
		assertTrue(daily - System.currentTimeMillis() > 23 * HOUR);
		host.fireAlarmsDueBy(daily);
		assertEquals("Gifts wait", shadowOf(posted(5)).getContentText());
		// Firing rule 5 leaves exactly one alarm, its own next day.
		assertEquals(1, host.scheduledAlarms().size());
	}

	@Test
	public void dailyRuleGoesOnAfterTheProcessRestarts() {
		LocalPushWrapper.startCustomLocalPush("t", "c", 0, null);
		host.deliverServices();
		// 77 hours reaches past the 76 h rule offset, so every earlier rule has fired before the
		// restart.
		host.fireAlarmsDueBy(System.currentTimeMillis() + 77 * HOUR);
		// A new process, whose first custom push sets rules 1 to 4 after the armed rule 5.
		AndroidHost restarted = new AndroidHost();
		LocalPushWrapper.startCustomLocalPush("t", "c", (int) (100 * HOUR), null);
		restarted.deliverServices();
		// Firing the earliest alarm, the armed rule 5, is expected to leave five alarms.
		restarted.fireAlarmsDueBy(restarted.scheduledAlarms().get(0).getTriggerAtMs());
		assertEquals(5, restarted.scheduledAlarms().size());
	}

	@Test
	public void ruleAlarmBeforeAnyCustomPushIsIgnored() {
		// Builds by hand the intent that a rule alarm for rule 4 would deliver.
		Intent rule = new Intent(host.app, LocalPushService.class);
		rule.putExtra(LocalPushService.EXTRA_SOURCE, LocalPushService.SOURCE_RULE_ALARM);
		rule.putExtra(LocalPushService.SOURCE_RULE_NAME, LocalPushServiceRule.RULE4);
		host.app.startService(rule);
		host.deliverServices();
		// No custom push has been started, so the rule posts nothing and arms nothing.
		assertEquals(0, host.notifications.getActiveNotifications().length);
		assertEquals(0, host.scheduledAlarms().size());
	}

	private int[] startAndFireTwo() {
		// The first push is due at once and the second an hour out, so firing what is due now
		// posts only the first.
		int[] ids = {LocalPushWrapper.startLocalPush("one", "c", 0, null), LocalPushWrapper.startLocalPush("two", "c", 3600000, null)};
		host.deliverServices();
		host.fireAlarmsDueBy(System.currentTimeMillis());
		assertEquals("one", title(posted(ids[0])));
		return ids;
	}

	@Test
	public void stopLocalPushCancelsThatPushOnly() {
		int[] ids = startAndFireTwo();
		LocalPushWrapper.stopLocalPush(ids[0]);
		host.deliverServices();
		// Stopping push one also removes its posted notification, while push two's alarm stays.
		assertNull(posted(ids[0]));
		assertEquals(1, host.scheduledAlarms().size());

		LocalPushWrapper.stopLocalPush(ids[1]);
		host.deliverServices();
		assertEquals(0, host.scheduledAlarms().size());
	}

	@Test
	public void cancelAllPushCancelsEveryPush() {
		int[] ids = startAndFireTwo();
		LocalPushWrapper.cancelAllPush();
		host.deliverServices();
		assertNull(posted(ids[0]));
		assertEquals(0, host.scheduledAlarms().size());
		// cancelAllPush clears every push but leaves the service alive.
		assertTrue(host.pushService() != null);
	}

	@Test
	public void stoppingTheServiceTakesItsPushesWithIt() {
		int[] ids = startAndFireTwo();
		LocalPushWrapper.stopAllLocalPush();
		host.deliverServices();
		// AndroidHost drops a service once it is stopped, so a null pushService means it was
		// destroyed.
		assertNull(host.pushService());
		assertNull(posted(ids[0]));
		assertEquals(0, host.scheduledAlarms().size());

		LocalPushWrapper.startLocalPush("three", "c", 3600000, null);
		host.deliverServices();
		LocalPushService service = host.pushService();
		LocalPushWrapper.stopLocalPushService();
		host.deliverServices();
		// The reference taken before the stop still answers isStoppedBySelf.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(host.pushService());
		assertEquals(0, host.scheduledAlarms().size());
	}

	@Test
	public void tapLaunchesTheAppAndHandsTheActionsToUnity() throws Exception {
		int id = LocalPushWrapper.startLocalPush("t", "c", 0, AndroidHost.actions("PushHandler", "OnPush", "gift=1"));
		LocalPushWrapper.startLocalPush("m", "c", 0, AndroidHost.actions("Mail", "Read", "m1"));
		host.deliverServices();
		host.fireAlarmsDueBy(System.currentTimeMillis());

		host.tapNotification(id);
		Intent launch = shadowOf(host.app).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
		// The launch carries FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is
		// started from outside an activity.
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		LocalPushWrapper.handNotificationAction();
		// The second call is expected to send nothing; the untapped Mail push sends nothing
		// either.
		LocalPushWrapper.handNotificationAction();
		assertEquals(List.of("PushHandler.OnPush(gift=1)"), AndroidHost.sentToUnity());
	}

	@Test
	public void swipeAwayLaunchesNothingAndATapWithNoActionsSendsNothing() throws Exception {
		int id = LocalPushWrapper.startLocalPush("t", "c", 0, null);
		host.deliverServices();
		host.fireAlarmsDueBy(System.currentTimeMillis());

		// Swiping away sends the delete intent, and the main looper must run before the receiver
		// gets it.
		posted(id).deleteIntent.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(host.app).getNextStartedActivity());
		// The third entry in the receiver's log records the delete.
		assertEquals("track delete notice info", ShadowLog.getLogsForTag("LocalPushReceiver").get(2).msg);

		host.tapNotification(id);
		assertTrue(shadowOf(host.app).getNextStartedActivity() != null);
		LocalPushWrapper.handNotificationAction();
		// No actions were given, so the tap launches the app but nothing reaches Unity.
		assertEquals(0, AndroidHost.sentToUnity().size());
	}
}
