package com.ralletro.shakesfidget;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Sets up the state the screens, image builders and receivers share.
 */
public class sfApplication extends Application {
	public static AssetManager assets;
	public static Resources resources;
	public static DisplayMetrics metrics;
	/** The app's folder on external storage where downloaded images are cached. */
	public static File downloadImagesPath;
	public static boolean mExternalStorageAvailable = false;
	public static boolean mExternalStorageWriteable = false;
	/** Base URL of the game's image server, ending in "/". */
	public static String IMGURL;
	/** Race names by race number. */
	public static String[] races;
	/** The player's game data, under both names the screens use. */
	public static sfData sfData, sfData_2;
	/** The cached portrait. */
	public static Bitmap charBitmap;
	public static boolean notificationsActive = true;
	/** Class name of the screen in front, "" when none. */
	public static String runningClass = "";
	public static boolean isAudioModeSilent = false;
	public static Typeface mContentFont;
	public static NumberFormat nf;
	public static DecimalFormat zweistellig, df;
	private static SharedPreferences prefs;

	@Override
	public void onCreate() {
		super.onCreate();
		assets = getAssets();
		resources = getResources();
		metrics = resources.getDisplayMetrics();

		String state = Environment.getExternalStorageState();
		mExternalStorageWriteable = Environment.MEDIA_MOUNTED.equals(state);
		mExternalStorageAvailable = mExternalStorageWriteable || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
		downloadImagesPath = new File(getExternalFilesDir(null), "images");

		IMGURL = getString(R.string.imgurl);
		races = resources.getStringArray(R.array.races);
		sfData = sfData_2 = new sfData();
		charBitmap = null;

		prefs = getSharedPreferences("com.ralletro.shakesfidget", MODE_PRIVATE);
		notificationsActive = prefs.getBoolean("notifications", true);
		runningClass = "";
		isAudioModeSilent = ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_NORMAL;

		try {
			mContentFont = Typeface.createFromAsset(assets, "fonts/Gorilla.ttf");
		} catch (Exception e) {
			mContentFont = null;
		}

		nf = NumberFormat.getIntegerInstance();
		zweistellig = new DecimalFormat("00");
		df = new DecimalFormat("0.00");
	}

	/** True when the content font loaded. */
	public static boolean fontIsGorilla() {
		return mContentFont != null;
	}

	public static void savePref(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	/** The interface text with its placeholders filled by the arguments. */
	public static String stringFormat(String format, Object... args) {
		return String.format(format, args);
	}

	/** The body drawable's name for race number, gender ("1" or "2") and class ("1" to "3"). */
	public static String getBodyImageName(String race, String gender, String klasse) {
		return "body" + race + "_" + gender + "_" + klasse;
	}
}
