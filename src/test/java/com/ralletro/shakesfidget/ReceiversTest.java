/*
 * Robolectric tests for the app's broadcast receivers: alarm intents that post notifications, and
 * the install referrer that is saved to preferences. alarm() sends the broadcast, idles the main
 * looper so the receiver runs, and then fetches the notification posted under the given id, which
 * is null when nothing was posted. The logged-in account set in loggedIn is what decides whether a
 * notification opens sfAppActivity or sfLoginActivity.
 */
package com.ralletro.shakesfidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedIn() {
		// Static fields, so each test starts with hero on s1 as the current account.
		sfApplication.sfData_2.user = "hero";
		sfApplication.sfData_2.server = "s1";
		sfApplication.sfData_2.session = "abc";
	}

	private Notification alarm(String type, String user, int id) {
		// The action is the package name followed by the alarm type, for example
		// "com.ralletro.shakesfidget.ALARM_WORK".
		app.sendBroadcast(new Intent("com.ralletro.shakesfidget." + type).putExtra(EventAlarm.ALARM_FOR_USER, user).putExtra(EventAlarm.ALARM_FOR_SERVER, "s1"));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void workAlarmForTheLoggedInAccountOpensTheApp() {
		Notification n = alarm("ALARM_WORK", "hero", EventAlarm.NOTIFICATION_TYPE_WORK);
		assertEquals("Work done!", n.tickerText.toString());
		assertEquals("Work done", n.extras.getCharSequence("android.title").toString());
		assertEquals("Your hero has finished work (hero, s1)", n.extras.getCharSequence("android.text").toString());
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		assertEquals(sfAppActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void alarmForAnotherAccountOpensLoginAndQuestAlarmIsSilentWhenTheRingerIs() {
		// A static flag; with it set, the quest notification carries no DEFAULT_SOUND.
		sfApplication.isAudioModeSilent = true;
		Notification n = alarm("ALARM_QUEST", "other", EventAlarm.NOTIFICATION_TYPE_QUEST);
		assertEquals("Quest finished", n.extras.getCharSequence("android.title").toString());
		assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
		Intent login = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(sfLoginActivity.class.getName(), login.getComponent().getClassName());
		// The login intent carries the alarm's user and server.
		assertEquals("other", login.getStringExtra(EventAlarm.ALARM_FOR_USER));
		assertEquals("s1", login.getStringExtra(EventAlarm.ALARM_FOR_SERVER));
	}

	@Test
	public void aWorkNotificationStillOpensTheAppAfterAQuestAlarm() throws Exception {
		Notification work = alarm("ALARM_WORK", "hero", EventAlarm.NOTIFICATION_TYPE_WORK);
		alarm("ALARM_QUEST", "hero", EventAlarm.NOTIFICATION_TYPE_QUEST);
		// The later quest notification under a different id leaves the work notification's intent
		// intact, so sending it still starts sfAppActivity.
		work.contentIntent.send();
		assertEquals(sfAppActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void nothingIsPostedWhileOffOrWhileTheScreenIsInFront() {
		sfApplication.notificationsActive = false;
		assertNull(alarm("ALARM_WORK", "hero", EventAlarm.NOTIFICATION_TYPE_WORK));
		sfApplication.notificationsActive = true;
		// While this screen is running, a quest alarm for the logged-in account is not posted, but
		// one for another account still is.
		sfApplication.runningClass = "com.ralletro.shakesfidget.tavernView";
		assertNull(alarm("ALARM_QUEST", "hero", EventAlarm.NOTIFICATION_TYPE_QUEST));
		assertNotNull(alarm("ALARM_QUEST", "other", EventAlarm.NOTIFICATION_TYPE_QUEST));
	}

	@Test
	public void installReferrerStoresItsSource() {
		// utm_source appears twice and the stored gacid is the first value, "news".
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_medium=cpc&utm_source=news&utm_source=x"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("news", app.getSharedPreferences("com.ralletro.shakesfidget", 0).getString("gacid", null));
	}
}
