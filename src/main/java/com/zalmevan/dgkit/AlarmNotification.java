/*
 * Turns a received broadcast into a status-bar notification that opens NotificationActivity when
 * tapped. The intent extras supply the title, the text and an integer id. On Android O and later,
 * a channel derived from the app name is created first, and the notification is built on that
 * channel. The builder calls differ by platform level, mainly in which large icon is set.
 */
package com.zalmevan.dgkit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import com.zalmevan.ruberthskicknfly.R;

/**
 * Alarm Notification Handler
 */

public class AlarmNotification extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Below Jelly Bean nothing is posted, because Notification.Builder.build() only exists
		// from API 16.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return;
		Bundle extras = intent.getExtras();
		String appName = extras.getString("theappname");
		String msg = extras.getString("themessage");
		// msgid is used both as the PendingIntent request code and as the notification id, so a
		// later broadcast with the same id replaces the shown notification instead of adding
		// another.
		int msgid = extras.getInt("theid");
		Notification notification = null;

		// notification channels
		String package_name = "com.zalmevan." + appName;
		// Channels exist only from O. The channel is created again on every broadcast, and the
		// system keeps an existing channel's user-changed settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(package_name, appName + " notification", NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("General notifications from " + appName);
			channel.setVibrationPattern(new long[]{ 1000, 400, 200, 400 });
			channel.setShowBadge(false);
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}

		// activity
		Intent notificationIntent = new Intent(context, NotificationActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, msgid, notificationIntent, 0);

		// notification
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// O and later take the large icon from the application's own icon and tie the
			// notification to the channel created above.
			notification = new Notification.Builder(context)
				.setAutoCancel(true)
				.setTicker(msg)
				.setContentTitle(appName)
				.setContentText(msg)
				.setSmallIcon(R.drawable.ic_notification)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon))
				.setContentIntent(pendingIntent)
				.setOngoing(false)
				.setNumber(0)
				.setChannelId(package_name)
				.build();
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Lollipop up to O has no channel, and the large icon comes from the ic_launcher
			// drawable.
			notification = new Notification.Builder(context)
				.setAutoCancel(true)
				.setTicker(msg)
				.setContentTitle(appName)
				.setContentText(msg)
				.setSmallIcon(R.drawable.ic_notification)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
				.setContentIntent(pendingIntent)
				.setOngoing(false)
				.build();
		}
		else
		{
			// Jelly Bean up to Lollipop sets no large icon and uses the application icon as the
			// small icon.
			notification = new Notification.Builder(context)
				.setAutoCancel(true)
				.setTicker(msg)
				.setContentTitle(appName)
				.setContentText(msg)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentIntent(pendingIntent)
				.setOngoing(false)
				.build();
		}

		// Posting under msgid lets each distinct id coexist as a separate entry.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(msgid, notification);
	}

}
