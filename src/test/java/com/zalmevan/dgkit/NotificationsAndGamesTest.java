/*
 * Checks local notifications, the activity a notification opens, and the check for other installed
 * games. A notification is scheduled as an alarm, posted when the alarm fires and the main looper
 * runs, and removed with all others by LocalNotification_DeleteAll.
 */
package com.zalmevan.dgkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class NotificationsAndGamesTest
{
	@Test public void notificationIsScheduledPostedAndDeleted()
	{
		DGKitActivity game = Engine.launch().get();
		AlarmManager alarms = game.getSystemService(AlarmManager.class);
		long before = System.currentTimeMillis();
		game.LocalNotification_Set(30, "Ruberth misses you");
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		// The delay is in seconds: 30 becomes an RTC alarm 30000 ms after the call, bounded by the
		// clock read before and after it.
		assertTrue(alarm.triggerAtTime >= before + 30000 && alarm.triggerAtTime <= System.currentTimeMillis() + 30000);

		shadowOf(alarms).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = game.getSystemService(NotificationManager.class);
		// The posted notification takes the activity's title and the given text, uses a channel
		// that exists, and opens NotificationActivity.
		Notification posted = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(game.getTitle().toString(), posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Ruberth misses you", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(notifications.getNotificationChannel(posted.getChannelId()));
		assertEquals(NotificationActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

		// Deleting all notifications removes every scheduled alarm.
		game.LocalNotification_DeleteAll();
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test public void tappedNotificationBringsTheGameToTheFront()
	{
		NotificationActivity tapped = Robolectric.buildActivity(NotificationActivity.class).create().get();
		Intent started = shadowOf(tapped).getNextStartedActivity();
		assertEquals(DGKitActivity.class.getName(), started.getComponent().getClassName());
		// Together these flags bring an existing game activity to the front instead of stacking a
		// new one.
		int front = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		assertEquals(front, started.getFlags() & front);
	}

	@Test public void otherGamesInstalled()
	{
		DGKitActivity game = Engine.launch().get();
		// One game name is reported as installed and the other is not.
		assertTrue(game.HasGameInstalled("ruberthskicknfly"));
		assertFalse(game.HasGameInstalled("kicknflytwo"));
	}
}
