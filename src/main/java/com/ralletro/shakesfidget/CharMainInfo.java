/*
 * Fills the character header with gold, silver, mushroom count, user name and class icon, all read
 * from sfApplication.sfData when the view is created.
 */
package com.ralletro.shakesfidget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class CharMainInfo extends Fragment {
	
	private sfApplication mainApp;
	
	public static CharMainInfo newInstance() {
		CharMainInfo f = new CharMainInfo();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		
		v = inflater.inflate(R.layout.fragment_char_maininfo, container, false);
		
		// Gold is held as one number split with /100 and %100, so 12345 shows as 123 gold and 45
		// silver.
		mainApp = (sfApplication) getActivity().getApplication();
		
		((TextView)v.findViewById(R.id.info_gold)).setText(mainApp.nf.format(mainApp.sfData.gold / 100));
		((TextView)v.findViewById(R.id.info_silber)).setText(mainApp.zweistellig.format(mainApp.sfData.gold % 100));
		((TextView)v.findViewById(R.id.info_pilze)).setText(mainApp.nf.format(mainApp.sfData.pilze));
		
		((TextView)v.findViewById(R.id.info_player)).setText(mainApp.sfData.userString);
		
		// Skips the class icon when the class field is empty, since parseInt would throw on it;
		// the number becomes the icon's drawable level.
		if (!mainApp.sfData.playerCharData[0].equals(""))
			((ImageView)v.findViewById(R.id.info_player_klasse)).setImageLevel(Integer.parseInt(mainApp.sfData.playerCharData[0]));
		
		return v;
	}

}
