/*
 * Receives the work and quest alarms and, when notifications are on, posts a status bar
 * notification for the user and server named in the alarm's extras. Tapping the notification opens
 * the app activity when that account is loaded with a session, and the login activity otherwise,
 * with the account passed along.
 */
package com.ralletro.shakesfidget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class EventAlarm extends BroadcastReceiver {
	
	protected static final String ALARM_TYPE_WORK = "ALARM_WORK";
	protected static final String ALARM_TYPE_QUEST = "ALARM_QUEST";
	protected static final String ALARM_FOR_USER = "com.ralletro.shakesfidget.alarm_user";
	protected static final String ALARM_FOR_SERVER = "com.ralletro.shakesfidget.alarm_server";
	/**
	 * Used both as PendingIntent request codes and as notification ids, so each alarm type has one
	 * notification, which a newer alarm of that type replaces.
	 */
	protected static final int NOTIFICATION_TYPE_WORK = 1;
	protected static final int NOTIFICATION_TYPE_QUEST = 2;
	/**
	 * Overwritten on every broadcast; these hold values only within one onReceive call.
	 */
	private String alarmType = "";
	private String user = "";
	private String server = "";

	@Override
	public void onReceive(Context con, Intent intent) {
		Bundle extra = intent.getExtras();
		if ( extra != null && sfApplication.notificationsActive ) {
			alarmType = intent.getAction();
			user = extra.getString(ALARM_FOR_USER);
			server = extra.getString(ALARM_FOR_SERVER);
			
			// skip the notification when the matching view is already open for this user and server
			
			Log.i("SF","got alarm! "+alarmType+", "+user+" on "+server+", running="+sfApplication.runningClass);
			NotificationManager mNM = (NotificationManager)con.getSystemService(Context.NOTIFICATION_SERVICE);
			PendingIntent pIntent;
			// Each notification type has its own request code, so a new alarm's intent cancels only
			// the one behind the notification it replaces.
			int requestCode = alarmType.equals("com.ralletro.shakesfidget.ALARM_WORK") ? NOTIFICATION_TYPE_WORK : NOTIFICATION_TYPE_QUEST;
			// The alarm's account is compared with the one loaded in sfData_2, and a non-empty
			// session counts as logged in, so the app activity can open directly.
			if ( ( user.equals(sfApplication.sfData_2.user) ) && ( server.equals(sfApplication.sfData_2.server) ) && ( ! sfApplication.sfData_2.session.equals("") ) ) {
				pIntent = PendingIntent.getActivity(con, requestCode, 
						new Intent(con, sfAppActivity.class).addFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("action", "alarm"), 
								PendingIntent.FLAG_CANCEL_CURRENT);
			} else {
				// Otherwise the login activity gets the alarm's user and server.
				// FLAG_CANCEL_CURRENT drops any earlier pending intent with this request code, so
				// its extras are current.
				pIntent = PendingIntent.getActivity(con, requestCode, 
						new Intent(con, sfLoginActivity.class).addFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("action", "alarm").putExtra(ALARM_FOR_USER, user).putExtra(ALARM_FOR_SERVER, server),
								PendingIntent.FLAG_CANCEL_CURRENT);			
			}
			

			// The action is compared with the full package-qualified name; an action matching
			// neither branch posts nothing.
			if( alarmType.equals("com.ralletro.shakesfidget.ALARM_WORK") ) {
				// Skipped only while workView is running for the same user and server; any other
				// screen or account gets the notification.
				if ( ( ! sfApplication.runningClass.equals("com.ralletro.shakesfidget.workView") ) ||
					( ! ( user.equals(sfApplication.sfData_2.user) ) ) || ( ! ( server.equals(sfApplication.sfData_2.server) ) ) ) {
					
					Notification notif = new Notification(R.drawable.icon, genericView.getInterfaceString(9338), System.currentTimeMillis());
					notif.flags = Notification.FLAG_AUTO_CANCEL;
					// Lights and vibration are always on, and sound only when the audio mode is
					// not silent; FLAG_AUTO_CANCEL removes the notification once it is tapped.
					notif.defaults |= Notification.DEFAULT_LIGHTS;
					notif.defaults |= Notification.DEFAULT_VIBRATE;
					if ( ! sfApplication.isAudioModeSilent ) {
						notif.defaults |= Notification.DEFAULT_SOUND;						
					}
					notif.setLatestEventInfo(con, genericView.getInterfaceString(9339),
							genericView.getInterfaceString(9340)+" ("+user+", "+server+")", pIntent);
					
					mNM.notify(NOTIFICATION_TYPE_WORK, notif);
				}
			} else if( alarmType.equals("com.ralletro.shakesfidget.ALARM_QUEST")) {
				// The same rule as for work alarms, with tavernView as the matching screen and the
				// quest texts and id.
				if ( ( ! sfApplication.runningClass.equals("com.ralletro.shakesfidget.tavernView") ) ||
					( ! ( user.equals(sfApplication.sfData_2.user) ) ) || ( ! ( server.equals(sfApplication.sfData_2.server) ) ) ) {
					
					Notification notif = new Notification(R.drawable.icon, genericView.getInterfaceString(9335), System.currentTimeMillis());
					notif.flags = Notification.FLAG_AUTO_CANCEL;
					notif.defaults |= Notification.DEFAULT_LIGHTS;
					notif.defaults |= Notification.DEFAULT_VIBRATE;
					if ( ! sfApplication.isAudioModeSilent ) {
						notif.defaults |= Notification.DEFAULT_SOUND;						
					}
					notif.setLatestEventInfo(con, genericView.getInterfaceString(9336),
							genericView.getInterfaceString(9337)+" ("+user+", "+server+")", pIntent);
					
					mNM.notify(NOTIFICATION_TYPE_QUEST, notif);
				}
			}
		}
	}

}
