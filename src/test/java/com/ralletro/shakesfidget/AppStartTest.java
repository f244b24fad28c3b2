/*
 * Robolectric tests of the launcher. They check that each launch is counted in the app's
 * preferences, that the two buttons start the character and dungeon screens, when the rating
 * prompt appears and what its buttons do, and that the custom controls use the content font.
 * launchedBefore fakes a launch history: it launches once to get a real first-launch time, then
 * rewrites the count and moves that time back by whole days. prompt() counts only a dialog that is
 * still showing, so a dismissed dialog reads as null.
 */
package com.ralletro.shakesfidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	/**
	 * One day in milliseconds, 86,400,000.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.ralletro.shakesfidget", 0);
	}

	private static sfAppActivity launch() {
		return Robolectric.buildActivity(sfAppActivity.class).setup().get();
	}

	/** Launches once, then makes it look as though that was the given number of launches, days ago. */
	private static void launchedBefore(long launches, long daysAgo) {
		// Clearing first also drops the count and the don't-show flag set earlier in the same
		// test, as in promptWaitsForSevenLaunchesAndSevenDays.
		prefs().edit().clear().commit();
		launch();
		long first = prefs().getLong("rater_date_firstlaunch", 0);
		// E.g. launchedBefore(6, 7) leaves a count of 6 and a first launch 604,800,000 ms earlier,
		// so the next launch() is the seventh, seven days on.
		prefs().edit().putLong("rater_launch_count", launches).putLong("rater_date_firstlaunch", first - daysAgo * DAY).commit();
	}

	private static Dialog prompt() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	@Test
	public void startCountsTheLaunchAndLeadsToBothScreens() {
		sfAppActivity app = launch();
		assertEquals(1, prefs().getLong("rater_launch_count", 0));
		assertNull(prompt());
		// setup() runs onResume, where genericView records the screen in front.
		assertEquals(sfAppActivity.class.getName(), sfApplication.runningClass);

		app.findViewById(R.id.button_character).performClick();
		Intent character = shadowOf(app).getNextStartedActivity();
		assertEquals(characterView.class.getName(), character.getComponent().getClassName());
		// Building the started screen from its intent shows that it inflates its own layout.
		assertNotNull(Robolectric.buildActivity(characterView.class, character).setup().get().findViewById(R.id.info_gold));

		app.findViewById(R.id.button_dungeons).performClick();
		Intent dungeons = shadowOf(app).getNextStartedActivity();
		assertEquals(dungeonsView.class.getName(), dungeons.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(dungeonsView.class, dungeons).setup().get().findViewById(R.id.dungeonPager));
	}

	@Test
	public void seventhLaunchAfterSevenDaysPromptsAndRateOpensTheStore() {
		launchedBefore(6, 7);
		sfAppActivity app = launch();
		Dialog d = prompt();
		assertEquals("Do you enjoy this app? Please take a moment to rate it.", ((TextView) d.findViewById(R.id.label_9327)).getText().toString());
		assertEquals("Rate it", ((TextView) d.findViewById(R.id.button_rate)).getText().toString());
		assertEquals("Later", ((TextView) d.findViewById(R.id.button_later)).getText().toString());
		assertEquals("No, thanks", ((TextView) d.findViewById(R.id.button_no)).getText().toString());

		// Rate must close the dialog, set the don't-show flag and open the package's store page.
		d.findViewById(R.id.button_rate).performClick();
		assertFalse(d.isShowing());
		assertTrue(prefs().getBoolean("rater_dontshowagain", false));
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.ralletro.shakesfidget", store.getDataString());
	}

	@Test
	public void noEndsThePromptAndLaterBringsItBack() {
		launchedBefore(6, 8);
		launch();
		// Later only closes the prompt, so the next launch shows it again.
		prompt().findViewById(R.id.button_later).performClick();
		assertNull(prompt());
		launch();
		prompt().findViewById(R.id.button_no).performClick();
		// No sets the flag for good.
		assertTrue(prefs().getBoolean("rater_dontshowagain", false));
		long count = prefs().getLong("rater_launch_count", 0);
		launch();
		assertNull(prompt());
		// Once the flag is set, launches are no longer counted and no prompt appears.
		assertEquals(count, prefs().getLong("rater_launch_count", 0));
	}

	@Test
	public void promptWaitsForSevenLaunchesAndSevenDays() {
		// Five earlier launches plus this one make six, one short of seven, even though 30 days
		// have passed.
		launchedBefore(5, 30);
		launch();
		assertNull(prompt());
		// Enough launches, but six days is one short of seven.
		launchedBefore(20, 6);
		launch();
		assertNull(prompt());
	}

	@Test
	public void controlsTakeTheContentFont() {
		sfAppActivity app = launch();
		assertTrue(sfApplication.fontIsGorilla());
		// Each custom control must carry the font object itself; the message names the class that
		// fails.
		for (TextView v : new TextView[] {new CButton(app), new CCheckBox(app), new CCheckedTextView(app), new CEditText(app), new CTextView(app)})
			assertSame(v.getClass().getName(), sfApplication.mContentFont, v.getTypeface());
		// Inflated layouts and the activity's own layout are checked as well as directly built
		// controls.
		View inflated = LayoutInflater.from(app).inflate(R.layout.dialog_rateme, null);
		assertSame(sfApplication.mContentFont, ((TextView) inflated.findViewById(R.id.button_no)).getTypeface());
		assertSame(sfApplication.mContentFont, ((TextView) app.findViewById(R.id.button_character)).getTypeface());
	}
}
