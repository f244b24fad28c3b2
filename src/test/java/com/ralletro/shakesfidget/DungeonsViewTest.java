/*
 * Robolectric tests of dungeonsView and its pages against a local ImageServer, which serves the
 * files registered in files and records each requested path in asked. Each test fills
 * sfApplication.sfData_2's dungeonlist, builds the activity and idles the main looper, so pages
 * have loaded their texts and images before any assertion. The cases are a plain dungeon, a shared
 * fight that shows the player's own body, the tower at index 13, the demon portal at index 14, the
 * background following the page shown, and the countdown when the next fight costs a mushroom.
 */
package com.ralletro.shakesfidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DungeonsViewTest {
	private ImageServer server;
	private sfData d;
	private ActivityController<dungeonsView> controller;

	@Before
	public void setUp() throws Exception {
		// Runs the image loaders inline so that requests reach the server in a fixed order.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = new ImageServer();
		d = sfApplication.sfData_2;
	}

	@After
	public void tearDown() {
		// Stopped after each test so the next one can start its own server.
		server.stop();
	}

	private void open(int index, String title, String level, String text, String enemy) {
		// Clearing leaves exactly one page.
		d.dungeonlist.clear();
		put(index, title, level, text, enemy);
		start();
	}

	private void start() {
		controller = Robolectric.buildActivity(dungeonsView.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void put(int index, String title, String level, String text, String enemy) {
		HashMap<String, String> dungeon = new HashMap<String, String>();
		dungeon.put("dungeon_title", title);
		dungeon.put("dungeon_level", level);
		dungeon.put("dungeon_bodytextId", text);
		dungeon.put("dungeon_enemy", enemy);
		d.dungeonlist.put(index, dungeon);
	}

	private void swipeTo(int page) {
		((ViewPager) view(R.id.dungeonPager)).setCurrentItem(page);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int background() {
		// The top-left pixel tells which solid-coloured location image is in place.
		return ((BitmapDrawable) view(R.id.dungeonBg).getBackground()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void backgroundIsTheShownPagesOwnLocationAfterEverySwipe() {
		// One solid colour per page, so a single pixel identifies the location loaded.
		server.files.put("res/gfx/scr/quest/locations/location61.jpg", ImageServer.png(Color.RED, Color.RED));
		server.files.put("res/gfx/scr/quest/locations/location62.jpg", ImageServer.png(Color.GREEN, Color.GREEN));
		server.files.put("res/gfx/scr/quest/locations/location_portal_6.jpg", ImageServer.png(Color.BLUE, Color.BLUE));
		d.singleDemonsData.put("akt", 1);
		d.singleDemonsData.put("ebene", 2);
		d.singleDemonsData.put("LifeBonusSingle", 3);
		d.singleDemonsData.put("DevilEnemyLifePercent", 40);
		d.dungeonlist.clear();
		put(10, "Cellar", "3", "8301", "5");
		put(11, "Cellar", "3", "8301", "5");
		// The portal entry needs no fields; its texts come from singleDemonsData.
		put(14, null, null, null, null);
		start();
		// Pages follow the key order 10, 11, 14.
		assertEquals(Color.RED, background());
		swipeTo(1);
		assertEquals(Color.GREEN, background());
		swipeTo(2);
		assertEquals(Color.BLUE, background());
		// Swiping back to pages the pager already holds must still put their own background back.
		swipeTo(1);
		assertEquals(Color.GREEN, background());
		swipeTo(0);
		assertEquals(Color.RED, background());
	}

	private View view(int id) {
		return controller.get().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	@Test
	public void simpleDungeonShowsTextBackgroundAndMonster() {
		open(0, "Cellar", "3", "8301", "5");
		assertEquals("Cellar, level 3", text(R.id.detailhead));
		assertEquals("A damp cellar full of rats.\nMind your step.", text(R.id.detailbody));
		assertEquals(10, ((BitmapDrawable) view(R.id.dungeonBg).getBackground()).getBitmap().getWidth());
		assertEquals(10, ((BitmapDrawable) ((ImageView) view(R.id.detailimage)).getDrawable()).getBitmap().getWidth());
		assertEquals("Fight", text(R.id.button_fight));
		// The page handed its button over through onSetVariable("button").
		assertSame(view(R.id.button_fight), controller.get().fightButton);
		assertEquals(View.GONE, view(R.id.countdown).getVisibility());
		assertFalse(dungeonsView.pilzNeeded);
	}

	@Test
	public void sharedFightShowsThePlayersOwnBodyAndFace() {
		// Class 2, race 3, gender 1. getBodyImageName takes race, gender and class, which gives
		// body3_1_2.
		d.playerCharData = new String[] {"2", "3", "1"};
		open(4, "Keep", "9", "8303", "-1");
		ImageView image = (ImageView) view(R.id.detailimage);
		assertEquals(R.drawable.body3_1_2, shadowOf(image.getBackground()).getCreatedFromResId());
		assertNotNull(image.getDrawable());
		// Only checks that this location was among the requests.
		assertTrue(server.asked.contains("res/gfx/scr/quest/locations/location55.jpg"));
	}

	@Test
	public void towerShowsFloorAndLoadsTheMonsterNamedByTheDigest() throws Exception {
		d.towerLevel = 1;
		open(13, null, "5", "8320", null);
		assertEquals("Floor 5 - The tower", text(R.id.detailhead));
		assertEquals("Floor after floor of foes, each harder than the last.", text(R.id.detailbody));
		// The expected monster name is the lower-case hex MD5 of a fixed text, formatted the same
		// way as getMd5Digest.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("400ScriptKiddieLovesToPeek".getBytes("UTF-8"))));
		// asked lists every request in order: the location, then the monster, and nothing else.
		assertEquals("[res/gfx/scr/quest/locations/location_tower.jpg, res/gfx/scr/fight/monster/monster" + md5 + ".jpg]", server.asked.toString());
	}

	@Test
	public void portalShowsDemonAndHidesTheFightOnceFoughtToday() {
		d.singleDemonsData.put("akt", 1);
		d.singleDemonsData.put("ebene", 2);
		d.singleDemonsData.put("LifeBonusSingle", 3);
		d.singleDemonsData.put("DevilEnemyLifePercent", 40);
		open(14, null, null, null, null);
		assertEquals("Demon portal, act 1, stage 2", text(R.id.detailhead));
		assertEquals("Drakhor waits behind the portal.\nIts life: 40%", text(R.id.detailbody));
		assertEquals(View.VISIBLE, view(R.id.button_fight).getVisibility());
		assertEquals("[res/gfx/scr/quest/locations/location_portal_6.jpg, res/gfx/scr/fight/monster/monster_portal_6_2.jpg]", server.asked.toString());

		// Setting the last fight day to today's day of year marks the demon as fought today.
		d.singleDemonsData.put("LastDevilFightDungeonDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
		open(14, null, null, null, null);
		assertEquals("You fought Drakhor today. Come back tomorrow.\nIts life: 40%", text(R.id.detailbody));
		assertEquals(View.GONE, view(R.id.button_fight).getVisibility());
	}

	@Test
	public void fightNotYetFreeCostsAMushroomAndCountsDown() {
		// 3661 seconds is 1 hour, 1 minute and 1 second.
		d.nextdungeonFightIn = 3661;
		open(0, "Cellar", "3", "8301", "5");
		assertTrue(dungeonsView.pilzNeeded);
		assertNotNull(((TextView) view(R.id.button_fight)).getCompoundDrawables()[2]);
		assertEquals(View.VISIBLE, view(R.id.countdown).getVisibility());
		assertEquals("1:01:01", text(R.id.countdown));
		// One tick later the text reads 1:01:00.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("1:01:00", text(R.id.countdown));

		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// While paused the text does not change.
		assertEquals("1:01:00", text(R.id.countdown));
		controller.resume();
		// onResume restarts the tick from the fixed target, so the five paused seconds count: 3661
		// − 6 = 3655 seconds, shown as 1:00:55.
		assertEquals("1:00:55", text(R.id.countdown));
	}
}
