/*
 * Pages through the dungeons in sfData_2's dungeonlist, one DungeonDetail per entry, and runs a
 * once-a-second countdown to the next free fight. The OnDataPass callbacks join the pages to the
 * activity: onGetView hands out the shared dungeonBg view, onSetVariable records the fight button
 * and adds countdown texts, and onDataPass("paused") stops the ticking. The target time is fixed
 * once in onCreate, so each tick and each resume works out the remaining time from the clock
 * rather than counting down a stored number.
 */
package com.ralletro.shakesfidget;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Pages through the player's dungeons, one DungeonDetail each, over the background the pages load
 * their location into, and keeps the countdown to the next free fight current.
 */
public class dungeonsView extends genericView implements DungeonDetail.OnDataPass {
	/** Whether the next fight costs a mushroom; set by the page shown. */
	public static boolean pilzNeeded = false;

	Button fightButton;
	private final ArrayList<TextView> countdowns = new ArrayList<TextView>();
	/**
	 * Kept on the elapsedRealtime clock, which does not jump when the wall clock is changed.
	 */
	private long nextFreeFightAt;
	private final Handler handler = new Handler();
	private final Runnable tick = new Runnable() {
		public void run() {
			long left = nextFreeFightAt - SystemClock.elapsedRealtime();
			for (TextView countdown : countdowns)
				countdown.setText(sfData.formatTime(left, false));
			// Ticking ends once the target passes; formatTime clamps a negative span to 0:00:00.
			if (left > 0) handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dungeons);
		// E.g. 3661 seconds puts the target 3,661,000 ms ahead, shown first as 1:01:01.
		nextFreeFightAt = SystemClock.elapsedRealtime() + sfApplication.sfData_2.nextdungeonFightIn * 1000;

		// The TreeMap yields its keys in ascending order, so page position p always shows the p-th
		// smallest dungeon index.
		final Integer[] dungeons = sfApplication.sfData_2.dungeonlist.keySet().toArray(new Integer[0]);
		((ViewPager) findViewById(R.id.dungeonPager)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return dungeons.length;
			}

			@Override
			public Fragment getItem(int position) {
				return DungeonDetail.newInstance(dungeons[position]);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Time spent paused still counts, because tick recomputes from the fixed target.
		if (!countdowns.isEmpty()) startCountdown();
	}

	private void startCountdown() {
		// Removing first keeps a single tick chain when several countdown texts register.
		handler.removeCallbacks(tick);
		tick.run();
	}

	public void onDataPass(String data) {
		if (data.equals("paused")) handler.removeCallbacks(tick);
	}

	public View onGetView(String data) {
		return data.equals("dungeonBg") ? findViewById(R.id.dungeonBg) : null;
	}

	public void onSetVariable(String variable, View view) {
		if (variable.equals("button")) {
			fightButton = (Button) view;
		} else if (variable.equals("countdown")) {
			countdowns.add((TextView) view);
			startCountdown();
		}
	}
}
