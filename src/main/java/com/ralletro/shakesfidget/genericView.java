package com.ralletro.shakesfidget;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * The base of the app's screens: the game's interface texts, the screen in front, and the item
 * description panel.
 */
public class genericView extends FragmentActivity {
	private static HashMap<Integer, String> interfaceStrings;

	public int interactionMode = 0;
	public int selectedCopycat = 0;
	public sfData charData;

	/**
	 * The interface text for an id, from the text table in assets (lines "id&lt;TAB&gt;text"),
	 * read once; "" for an id the table lacks.
	 */
	public static synchronized String getInterfaceString(int id) {
		if (interfaceStrings == null) {
			HashMap<Integer, String> table = new HashMap<Integer, String>();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(sfApplication.assets.open("interface.txt"), "UTF-8"));
				String line;
				while ((line = in.readLine()) != null) {
					int tab = line.indexOf('\t');
					if (tab > 0) table.put(Integer.valueOf(line.substring(0, tab)), line.substring(tab + 1));
				}
				in.close();
			} catch (Exception e) {
				throw new RuntimeException("interface text table unreadable", e);
			}
			interfaceStrings = table;
		}
		String s = interfaceStrings.get(id);
		return s == null ? "" : s;
	}

	public static String getInterfaceString(String id) {
		return getInterfaceString(Integer.parseInt(id));
	}

	@Override
	protected void onResume() {
		super.onResume();
		sfApplication.runningClass = getClass().getName();
	}

	@Override
	protected void onPause() {
		super.onPause();
		sfApplication.runningClass = "";
	}

	/** Shows or hides the item's description (its field 2) in the screen's item_desc panel. */
	public void showItemDesc(String[] desc, int mode, boolean show, int slot) {
		ViewGroup panel = (ViewGroup) findViewById(R.id.item_desc);
		((TextView) panel.getChildAt(0)).setText(desc[2]);
		panel.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
