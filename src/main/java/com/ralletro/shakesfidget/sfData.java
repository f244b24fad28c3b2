package com.ralletro.shakesfidget;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * The player's game data, filled by whoever loads it. A fresh object is an empty character.
 */
public class sfData {
	/** The worn slot for item types 1 (weapon) to 10 (talisman); other types are not worn. */
	private static final int[] TYPE_SLOT = {-1, 8, 9, 1, 3, 2, 0, 5, 4, 6, 7};

	public String userString = "";
	/** The logged-in account; an empty session means not logged in. */
	public String user = "", server = "", session = "";
	/** In hundredths: 12345 is 123 gold and 45 silver. */
	public long gold = 0;
	public long pilze = 0;
	/** Class ("1" warrior, "2" mage, "3" scout), race number, gender ("1" or "2"). */
	public String[] playerCharData = {"", "0", "0"};
	/** Nine face part numbers; null for a part not shown. */
	public String[] playerCharFace = new String[9];
	/** Per attribute: base, bonus, bought count, buff, buff end in server seconds. */
	public int[][] playerCharAttribs = new int[5][5];
	/** Null for an empty slot; [1] the type, "16" for life. */
	public String[][] playerPotionsDesc = new String[3][];
	/** [0] the level. */
	public int[] playerXP = {1};
	/** The price of the next point by bought count, in hundredths. */
	public long[] TrueAttPreis = {0};
	/** Milliseconds between the server's clock and this one. */
	public long timeDiff = 0;
	public HashMap<String, Integer> singleDemonsData = new HashMap<String, Integer>();
	/** Named numbers of the save data. */
	public HashMap<String, int[]> sgData = new HashMap<String, int[]>();
	/** Raw item records of the 15 slots (0-9 worn, 10-14 backpack): type, pic, value 1, value 2; null for empty. */
	public int[][] items = new int[15][];
	public String[] itemImages = new String[15];
	public String[][] itemDescs = new String[15][];
	public Copycat[] copycats = new Copycat[0];
	/** One flag per mirror shard the player holds. */
	public boolean[] mirrorShards = new boolean[13];
	/** The guild's crest, null without a guild. */
	public Crest guildCrest;
	/** By dungeon index: dungeon_title, dungeon_level, dungeon_bodytextId, dungeon_enemy; 13 the tower, 14 the portal. */
	public TreeMap<Integer, HashMap<String, String>> dungeonlist = new TreeMap<Integer, HashMap<String, String>>();
	public int towerLevel = 0;
	/** Seconds until the next free dungeon fight. */
	public long nextdungeonFightIn = 0;

	public sfData() {
		for (String key : new String[] {"DamageBonusGroup", "LifeBonusSingle", "LastDevilFightDungeonDay", "akt", "ebene", "DevilEnemyLifePercent"})
			singleDemonsData.put(key, 0);
		sgData.put("MINMAX_DAMAGES", new int[2]);
	}

	public int[] getSGData(String name) {
		return sgData.get(name);
	}

	public void parseItems() {
		parseItems(items, itemImages, itemDescs);
	}

	/**
	 * Turns each raw record into its image path under res/gfx/itm/ (itm0-0.png for an empty slot)
	 * and its description fields: type, pic, values text, the worn slot it fits.
	 */
	static void parseItems(int[][] items, String[] images, String[][] descs) {
		for (int i = 0; i < items.length; i++) {
			int[] item = items[i];
			if (item == null || item[0] == 0) {
				images[i] = "res/gfx/itm/itm0-0.png";
				descs[i] = new String[] {"0", "0", "", "" + (i < 10 ? i : -1)};
				continue;
			}
			images[i] = "res/gfx/itm/itm" + item[0] + "-" + item[1] + ".png";
			String text = item[0] == 1 ? genericView.getInterfaceString(160) + " " + item[2] + " - " + item[3]
					: (item[2] > 0 ? "+" + item[2] : "");
			descs[i] = new String[] {"" + item[0], "" + item[1], text, "" + (item[0] < TYPE_SLOT.length ? TYPE_SLOT[item[0]] : -1)};
		}
	}

	/** A point in time as date and time, or else a span of time as hours, minutes and seconds begun. */
	public static String formatTime(long ms, boolean pointInTime) {
		if (pointInTime) return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(ms));
		long s = Math.max(0, (ms + 999) / 1000);
		return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	/** A character whose items the player can copy. */
	public static class Copycat {
		public String playerclass = "";
		public int[][] items = new int[15][];
		public String[] itemImages = new String[15];
		public String[][] itemDescs = new String[15][];

		public void parseItems() {
			sfData.parseItems(items, itemImages, itemDescs);
		}
	}

	/**
	 * A guild crest as the game gives it: its layers' values joined by ".", then "-", then its
	 * colours as RRGGBB joined by ".", e.g. "1.4.2.7-c62828.1565c0.2e7d32.f9a825".
	 */
	public static class Crest {
		private final String code;
		private final String[] layers, colours;
		/** The highest layer index. */
		public final int dataLength;

		public Crest(String code) {
			this.code = code;
			String[] parts = code.split("-");
			layers = parts[0].split("\\.");
			colours = parts.length > 1 ? parts[1].split("\\.") : new String[0];
			dataLength = layers.length - 1;
		}

		public String getCrestStr() {
			return code;
		}

		/** The path of layer i's image on the image server. */
		public String getCrestImage(int i) {
			return "res/gfx/crest/layer" + i + "_" + layers[i] + ".png";
		}

		/** The colour matrix that tints with colour n. */
		public float[] getColorMatrix(int n) {
			int rgb = Integer.parseInt(colours[n], 16);
			return new float[] {
					(rgb >> 16 & 255) / 255f, 0, 0, 0, 0,
					0, (rgb >> 8 & 255) / 255f, 0, 0, 0,
					0, 0, (rgb & 255) / 255f, 0, 0,
					0, 0, 0, 1, 0};
		}
	}
}
