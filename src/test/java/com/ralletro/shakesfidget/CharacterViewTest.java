/*
 * Robolectric tests of characterView against a fixed character written into sfApplication.sfData:
 * 12345 hundredths of gold, five attribute rows, a three-entry price table and a weapon in slot 8.
 * AsyncTasks run inline and the main looper is idled after opening, so the image builders and
 * fragment transactions have finished before any assertion. Helpers reach the attribute fragment
 * by position: each attribute owns three consecutive children (header, detail, boost row), so part
 * p of attribute a is child a*3+p. Item slots sit five to a row.
 */
package com.ralletro.shakesfidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CharacterViewTest {
	private sfData d;
	private characterView screen;

	@Before
	public void setUp() {
		// Running AsyncTasks on the calling thread makes the portrait, mirror and crest builders
		// finish during setup.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// This is the same object characterView reads, so every change made here shows on screen.
		d = sfApplication.sfData;
		d.userString = "Hero";
		// 12345 hundredths displays as 123 gold and 45 silver.
		d.gold = 12345;
		d.pilze = 7;
		d.playerCharData = new String[] {"1", "1", "1"};
		d.playerXP = new int[] {10};
		// base, bonus, bought, buff, buff end
		d.playerCharAttribs = new int[][] {{40, 10, 0, 0, 0}, {20, 10, 1, 20, 1000}, {10, 0, 0, -10, 1000}, {100, 0, 0, 0, 0}, {200, 0, 0, 0, 0}};
		// Indexed by bought count. Row 0 has bought 0, so its next point costs 250. Row 1 has
		// bought 1, and boostAttrib rounds the 12345 above 9999 down to 12300.
		d.TrueAttPreis = new long[] {250, 12345, 20000};
		d.singleDemonsData.put("DamageBonusGroup", 10);
		d.singleDemonsData.put("LifeBonusSingle", 10);
		d.sgData.put("MINMAX_DAMAGES", new int[] {10, 20});
		// A type 1 record (weapon) with values 10 and 20; TYPE_SLOT[1] is 8, so slot 8 is also its
		// valid target.
		d.items[8] = new int[] {1, 1, 10, 20};
	}

	private void open(int mode) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), characterView.class).putExtra("interactionMode", mode).putExtra("selectedCopycat", 0);
		screen = Robolectric.buildActivity(characterView.class, i).setup().get();
		// Idling commits the fragment transactions queued in onCreate.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private ViewGroup attributes() {
		// label_60 sits two levels below the group that holds every attribute row.
		return (ViewGroup) screen.findViewById(R.id.label_60).getParent().getParent();
	}

	/** Child c of the header (part 0), detail (1) or boost row (2) of attribute row a. */
	private View part(int a, int part, int c) {
		ViewGroup g = (ViewGroup) attributes().getChildAt(a * 3 + part);
		// The boost row wraps its controls in one inner group, so its child c lies one level
		// deeper.
		return part == 2 ? ((ViewGroup) g.getChildAt(0)).getChildAt(c) : g.getChildAt(c);
	}

	private String partText(int a, int part, int c) {
		return ((TextView) part(a, part, c)).getText().toString();
	}

	private ImageView slot(int i) {
		// Row i/5, column i%5; e.g. slot 14 is row 2, column 4.
		return (ImageView) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.items)).getChildAt(i / 5)).getChildAt(i % 5);
	}

	@Test
	public void mainInfoShowsMoneyNameAndClass() {
		d.playerCharData[0] = "2";
		open(0);
		assertEquals("123", text(R.id.info_gold));
		assertEquals("45", text(R.id.info_silber));
		assertEquals("7", text(R.id.info_pilze));
		assertEquals("Hero", text(R.id.info_player));
		assertEquals(2, ((ImageView) screen.findViewById(R.id.info_player_klasse)).getDrawable().getLevel());
		assertNotNull(((ImageView) screen.findViewById(R.id.charFaces)).getDrawable());
		assertNotNull(((ImageView) screen.findViewById(R.id.charMirror)).getDrawable());
		assertNull(((ImageView) ((ViewGroup) screen.findViewById(R.id.charCrest)).getChildAt(0)).getDrawable());
		d.guildCrest = new sfData.Crest("1-ffffff");
		open(0);
		assertNotNull(((ImageView) ((ViewGroup) screen.findViewById(R.id.charCrest)).getChildAt(0)).getDrawable());
	}

	@Test
	public void attributeRowsShowWhatTheClassComputes() {
		open(0);
		// 50 matches row 0's base 40 plus bonus 10.
		assertEquals("50", partText(0, 0, 1));
		assertEquals("Damage", partText(0, 0, 2));
		assertEquals("66 - 132", partText(0, 0, 3));
		assertEquals("15", partText(1, 0, 3));
		assertEquals("6050", partText(3, 0, 3));
		assertEquals("50.00%", partText(4, 0, 3));
		// The buff end, 1000 server seconds, is formatted here with the same formatTime call, so
		// the expected text follows the local time zone just as the screen does.
		String until = " (until " + sfData.formatTime(1000 * 1000L, true) + ")";
		assertEquals("Base 20 + Items 5 + Bonus 5" + until + "\n\nDexterity raises a scout's damage. It also evades blows.", partText(1, 1, 0));
		assertEquals("Base 10 + Items 0, Bonus 10%" + until + "\n\nIntelligence raises a mage's damage. It also resists magic.", partText(2, 1, 0));
		assertEquals("Base 100 + Items 0\nLife bonus: +10%\n\nConstitution raises your life.", partText(3, 1, 0));
		assertEquals("Base 200 + Items 0\n\nLuck raises your chance of a critical hit. (max. 50%)", partText(4, 1, 0));

		// With class 3 the damage range moves from the first row (now plain "25") to the second
		// row ("44 - 88").
		d.playerCharData[0] = "3";
		open(0);
		assertEquals("25", partText(0, 0, 3));
		assertEquals("44 - 88", partText(1, 0, 3));
		assertEquals("4840", partText(3, 0, 3));
	}

	@Test
	public void oneAttributeRowIsOpenAtATime() {
		open(0);
		// Clicking a header opens that attribute's detail and boost rows, children 1 and 2.
		attributes().getChildAt(0).performClick();
		assertEquals(View.VISIBLE, attributes().getChildAt(1).getVisibility());
		assertEquals(View.VISIBLE, attributes().getChildAt(2).getVisibility());
		// Child 6 is row 2's header; opening it closes row 0, and openLayer becomes 2.
		attributes().getChildAt(6).performClick();
		assertEquals(View.GONE, attributes().getChildAt(1).getVisibility());
		assertEquals(View.GONE, attributes().getChildAt(2).getVisibility());
		assertEquals(View.VISIBLE, attributes().getChildAt(7).getVisibility());
		assertEquals(2, screen.openLayer);
		// Clicking the open row's header again closes it and resets openLayer to -1.
		attributes().getChildAt(6).performClick();
		assertEquals(View.GONE, attributes().getChildAt(7).getVisibility());
		assertEquals(-1, screen.openLayer);
	}

	@Test
	public void boostBuysAPointAndShowsTheNextPrice() {
		// 500 hundredths, which is 5 gold.
		d.gold = 500;
		open(0);
		// The price of 250 is shown as 2 gold and 50 silver.
		assertEquals("2", partText(0, 2, 0));
		assertEquals("50", partText(0, 2, 1));
		// Row 1's boost button is expected to be hidden; its price, 12300, is above the 500 held.
		assertEquals(View.GONE, part(1, 2, 2).getVisibility());
		attributes().getChildAt(0).performClick();
		// Traced through boostAttrib: 250 needs no rounding, 500 >= 250 and 0+1 < 3, so gold drops
		// to 250, base goes to 41 and bought to 1.
		part(0, 2, 2).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(250, d.gold);
		assertEquals("2", text(R.id.info_gold));
		assertEquals("50", text(R.id.info_silber));
		assertEquals("51", partText(0, 0, 1));
		// The next price, 12345, rounds down to 12300: 123 gold with no silver part, and the boost
		// button is hidden because 250 < 12300.
		assertEquals("123", partText(0, 2, 0));
		assertEquals(View.GONE, part(0, 2, 1).getVisibility());
		assertEquals(View.GONE, part(0, 2, 2).getVisibility());
		// The row stays open after the fragment is replaced.
		assertEquals(View.VISIBLE, attributes().getChildAt(1).getVisibility());
	}

	@Test
	public void itemSlotsShowImagesAndATapDescribesTheItem() {
		open(0);
		// A pixel colour tells apart the weapon image in slot 8 and the empty-slot image
		// itm0-0.png in slot 0.
		assertEquals(0xFF00FF00, ((BitmapDrawable) slot(8).getDrawable()).getBitmap().getPixel(5, 5));
		assertEquals(Boolean.FALSE, slot(8).getTag(R.id.item_empty));
		assertEquals(0xFF808080, ((BitmapDrawable) slot(0).getDrawable()).getBitmap().getPixel(5, 5));
		assertEquals(Boolean.TRUE, slot(0).getTag(R.id.item_empty));
		assertEquals(8, slot(8).getTag(R.id.item_valid_target_slot));
		// In mode 0 the last worn slot is not locked.
		assertEquals(Boolean.FALSE, slot(9).getTag(R.id.item_locked));

		slot(8).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.item_desc).getVisibility());
		// The description combines interface text 160 with the weapon's two values.
		assertEquals("Damage 10 - 20", ((TextView) ((ViewGroup) screen.findViewById(R.id.item_desc)).getChildAt(0)).getText().toString());
	}

	@Test
	public void modesPickRowsAndLayouts() {
		d.playerCharData[0] = "2";
		// Mode 3 builds CharAttributes with (false, true). Only worn slots 0-9 get an index, slot
		// 9 is locked, and the boost row's first child is hidden.
		open(3);
		assertEquals(Boolean.TRUE, slot(9).getTag(R.id.item_locked));
		assertNotNull(slot(9).getTag(R.id.item_index));
		assertNull(slot(10).getTag(R.id.item_index));
		assertEquals(View.GONE, ((ViewGroup) attributes().getChildAt(2)).getChildAt(0).getVisibility());

		// Mode 5 on a narrow screen shows a toggle button labelled "Items", and only the backpack
		// slots carry an index.
		open(5);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.showEquipmentButton).getVisibility());
		assertEquals("Items", text(R.id.showEquipmentButton));
		assertNull(slot(9).getTag(R.id.item_index));
		assertNotNull(slot(14).getTag(R.id.item_index));
		open(7);
		assertEquals(View.GONE, screen.findViewById(R.id.showEquipmentButton).getVisibility());

		// A 1200-pixel-wide display selects a layout without the toggle button, where worn slots
		// are indexed too.
		sfApplication.metrics.widthPixels = 1200;
		open(5);
		assertNull(screen.findViewById(R.id.showEquipmentButton));
		assertNotNull(slot(0).getTag(R.id.item_index));
	}

	@Test
	public void copycatModeShowsTheCopycatsWornItems() {
		sfData.Copycat cat = new sfData.Copycat();
		cat.playerclass = "1";
		// The copycat's worn item in slot 0 is type 6; TYPE_SLOT[6] is 0.
		cat.items[0] = new int[] {6, 2, 5, 0};
		d.copycats = new sfData.Copycat[] {cat};
		d.items[0] = new int[] {3, 1, 9, 0};
		d.items[10] = new int[] {1, 1, 10, 20};
		// In mode 6, slots 0-9 show the copycat's worn items and the backpack shows the player's.
		// So slot 9, empty for the copycat, has target -1 and is locked, while the player's weapon
		// in slot 10 targets slot 8.
		open(6);
		assertEquals(0, slot(0).getTag(R.id.item_valid_target_slot));
		assertEquals(-1, slot(9).getTag(R.id.item_valid_target_slot));
		assertEquals(Boolean.TRUE, slot(9).getTag(R.id.item_locked));
		assertEquals(8, slot(10).getTag(R.id.item_valid_target_slot));
		slot(0).performClick();
		// The value 5 of the copycat's item is shown as "+5", not the player's 9 in slot 0.
		assertEquals("+5", ((TextView) ((ViewGroup) screen.findViewById(R.id.item_desc)).getChildAt(0)).getText().toString());
	}
}
