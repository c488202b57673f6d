package com.velrelia.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
	private final AndroidHost host = new AndroidHost();

	@Test
	public void delayPushPostsItsNotificationWhenTheAlarmFires() {
		LocalPushWrapper.setContext(host.app);
		long before = System.currentTimeMillis();
		int id = LocalPushWrapper.startLocalPush("Title", "Content", 60000, null);
		host.deliverServices();

		List<ScheduledAlarm> scheduled = host.scheduledAlarms();
		assertEquals(1, scheduled.size());
		long at = scheduled.get(0).getTriggerAtMs();
		assertTrue(at >= before + 60000 && at <= System.currentTimeMillis() + 60000);

		host.fireAlarmsDueBy(at);
		assertEquals("Title", shadowOf(host.notifications.getActiveNotifications()[0].getNotification()).getContentTitle());
		assertEquals(id, host.notifications.getActiveNotifications()[0].getId());
	}
}
