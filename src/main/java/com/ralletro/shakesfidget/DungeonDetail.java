/*
 * Shows the detail page of one dungeon, chosen by the index in its arguments, inside a pager run
 * by the host activity. The activity must implement OnDataPass, through which the page reports
 * that it paused, borrows the activity's background view and hands over its fight button and
 * countdown. onCreateView fills the head and body text, loads the background and monster images
 * and sets up the fight button. Index 13 is the tower and 14 the single demon portal, each with
 * its own text, images and fight rules.
 */
package com.ralletro.shakesfidget;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;

public class DungeonDetail extends Fragment {
	/**
	 * Dungeon index read from the arguments in onCreate; 13 and 14 select the tower and portal
	 * branches.
	 */
	int mIndex;
	/** Location for the background view from parent; the tower keeps its own and leaves it null. */
	String bgLocation;
	
	/**
	 * Host activity, set in onAttach; it is null until then, so the three helpers above need the
	 * fragment attached.
	 */
	OnDataPass dataPasser;
	
	public void passData(String data) {
		dataPasser.onDataPass(data);
	}
	
	public View getViewFromParent(String data) {
		return dataPasser.onGetView(data);
	}
	public void setParentVariable(String variable, View v) {
		dataPasser.onSetVariable(variable,v);
	}

	
	/**
	 * The index travels in the arguments bundle, which the system keeps when it recreates the
	 * fragment, so pages should be made here rather than through the constructor.
	 */
	public static DungeonDetail newInstance(int index) {
		DungeonDetail f = new DungeonDetail();
		
		Bundle args = new Bundle();
		args.putInt("index", index);
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mIndex = getArguments().getInt("index");
	}

	@Override
	public void onPause() {
		super.onPause();
		passData("paused");
	}
	
	public interface OnDataPass {
		public void onDataPass(String data);
		public View onGetView(String data);
		public void onSetVariable(String variable, View view);
	}
	
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		// The cast throws if the activity does not implement OnDataPass.
		dataPasser = (OnDataPass) a;
	}

	/**
	 * The pager creates the pages beside the one shown too, so only the shown page loads its
	 * location into the background view from parent: when its view is created, and again when it
	 * is swiped to.
	 */
	private void loadParentBg() {
		if (bgLocation == null || !getUserVisibleHint()) return;
		ItemLoaderFromAssets itemLoader = new ItemLoaderFromAssets();
		itemLoader.setView(getViewFromParent("dungeonBg"));
		itemLoader.execute(bgLocation);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Before the view exists there is nothing to load for, and onCreateView makes the first
		// call itself.
		if (getView() != null) loadParentBg();
	}

	private void labelInterface(View v) {
		Button b;
		b = (Button)v.findViewById(R.id.button_fight);
		b.setText(genericView.getInterfaceString(13));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	       View v;
			if (mIndex == 13 ) {
				v = inflater.inflate(R.layout.fragment_dungeondetail_tower, container, false);		
			} else {
				v = inflater.inflate(R.layout.fragment_dungeondetail, container, false);
			}
			labelInterface(v);
	        HashMap<String,String> dungeon = sfApplication.sfData_2.dungeonlist.get(mIndex);
	       
	        /** SINGLE DEMON PORTAL **/
			boolean singlePortalCanFight_today = false;
			if (mIndex == 14) {
				Calendar now = Calendar.getInstance();
				// The portal can be fought when no fight is recorded (day 0) or when the last
				// fight's day of year differs from today's. A last fight on day 120 with today
				// being day 121 allows a fight; both on day 121 does not.
				boolean sameDay = (now.get(Calendar.DAY_OF_YEAR) == sfApplication.sfData_2.singleDemonsData.get("LastDevilFightDungeonDay"));
				
				if ( ( sfApplication.sfData_2.singleDemonsData.get("LastDevilFightDungeonDay") == 0 ) || !(sameDay) ) {
					singlePortalCanFight_today = true;
				}
			}
	        
			// The tower's interface text holds head and body split by '|'. The part before goes
			// after the level in the head, and the part after goes into the body.
			if (mIndex == 13 ) {
				// tower
				String[] text = genericView.getInterfaceString(dungeon.get("dungeon_bodytextId")).split("\\|");
				((TextView)v.findViewById(R.id.detailhead)).setText(sfApplication.stringFormat(genericView.getInterfaceString(9771), dungeon.get("dungeon_level"))+ " - "+ text[0]);
				((TextView)v.findViewById(R.id.detailbody)).setText(text[1]);
			} else if (mIndex == 14 ) {
				// single demon portal
				((TextView)v.findViewById(R.id.detailhead)).setText(sfApplication.stringFormat(genericView.getInterfaceString(12017),sfApplication.sfData_2.singleDemonsData.get("akt"),sfApplication.sfData_2.singleDemonsData.get("ebene")));
				// Text 12016 is shown when today's portal fight is used up and 12015 when it is
				// open; '#' marks line breaks in both.
				String singleDemonString;
				if ( !singlePortalCanFight_today ) {
					// cannot fight today
					singleDemonString = genericView.getInterfaceString(12016);
				} else {
					singleDemonString = genericView.getInterfaceString(12015);
				}
				TextView view = (TextView)v.findViewById(R.id.detailbody);
				singleDemonString = singleDemonString.replace("#", "\n");
				// The demon name is the first '|' part of interface text 11140+50+LifeBonusSingle,
				// so LifeBonusSingle 3 reads text 11193.
				view.setText(sfApplication.stringFormat(singleDemonString,
						genericView.getInterfaceString(11140+50+sfApplication.sfData_2.singleDemonsData.get("LifeBonusSingle")).split("\\|")[0], // name of demon
						sfApplication.sfData_2.singleDemonsData.get("DevilEnemyLifePercent")));

			} else {
				// simple dungeon
				((TextView)v.findViewById(R.id.detailhead)).setText(sfApplication.stringFormat(genericView.getInterfaceString(8253),
						dungeon.get("dungeon_title"),
						dungeon.get("dungeon_level")));
				((TextView)v.findViewById(R.id.detailbody)).setText(genericView.getInterfaceString(
						dungeon.get("dungeon_bodytextId")).replace("#", "\n"));
			}
			
			// The tower loads into a background view in its own layout, while the other pages only
			// set bgLocation for the parent's view. Index 2 gives locations/location53.jpg, and
			// portal act 1 gives location_portal_6.jpg.
			ItemLoaderFromAssets itemLoader;
			if (mIndex == 13) {
				itemLoader = new ItemLoaderFromAssets();
				itemLoader.setView(v.findViewById(R.id.dungeonBg));
				itemLoader.execute("locations/location_tower.jpg");
			} else if (mIndex == 14) {
				bgLocation = "locations/location_portal_"+(5+sfApplication.sfData_2.singleDemonsData.get("akt"))+".jpg";
			} else {
				bgLocation = "locations/location"+(mIndex+51)+".jpg";
			}
			loadParentBg();
			
			// Only plain dungeons read dungeon_enemy; the tower and portal keep 0 and so always
			// take the normal fight branch.
			int enemy = 0;
			if ( ( mIndex != 13) && (mIndex != 14) ) {
				enemy = Integer.parseInt(dungeon.get("dungeon_enemy"));
			}
			// A negative enemy marks a shared fight, shown as the player's own character drawn by
			// CharImgBuilder over a body image picked from playerCharData.
			if ( enemy < 0 ) {
				// SHARED FIGHT
				ImageView img = (ImageView)v.findViewById(R.id.detailimage);
				img.setBackgroundResource(getResources().getIdentifier("com.ralletro.shakesfidget:drawable/"+sfApplication.getBodyImageName(
	 					sfApplication.sfData_2.playerCharData[1],
	 					sfApplication.sfData_2.playerCharData[2],
	 					sfApplication.sfData_2.playerCharData[0]), null, null));
				CharImgBuilder builder = new CharImgBuilder();
				builder.setDataSrc(img);
				builder.execute(CharImgBuilder.MODE_CHARIMG, CharImgBuilder.MODIFY_NONE);
			} else {
				// NORMAL FIGHT
				itemLoader = new ItemLoaderFromAssets();
				itemLoader.setOutput((ImageView) v.findViewById(R.id.detailimage));
				// The tower's monster image name is the MD5 digest of the tower level plus 399,
				// joined to a fixed text.
				if (mIndex == 13) { // tower
					itemLoader.execute("monster/monster"+
						sfLoginActivity.getMd5Digest((sfApplication.sfData_2.towerLevel+399)+"ScriptKiddieLovesToPeek")+".jpg");
				} else if (mIndex == 14) {
					itemLoader.execute("monster/monster_portal_"+(5+sfApplication.sfData_2.singleDemonsData.get("akt"))+"_"+sfApplication.sfData_2.singleDemonsData.get("ebene")+".jpg");
				} else {
					itemLoader.execute("monster/monster"+enemy+".jpg");
				}
			}
			
			Button aButton = (Button)v.findViewById(R.id.button_fight);
			// The dungeon index is kept in the button's tag, so the parent that receives the
			// button can read which dungeon it belongs to.
			aButton.setTag(R.id.item_index, mIndex);
			setParentVariable("button",aButton);
			// dungeonsView.pilzNeeded is rewritten by every page whose view is created. It is
			// false for the portal and for free fights, and true while nextdungeonFightIn is above
			// 0; in that case the countdown is shown and handed to the parent, and the button gets
			// the mushroom icon on its right.
			if (mIndex == 14) {
				dungeonsView.pilzNeeded = false;
				// Single Portal, only show fight button if fight needed
				if ( !singlePortalCanFight_today ) {
					aButton.setVisibility(View.GONE);
				}
			} else if ( sfApplication.sfData_2.nextdungeonFightIn > 0 ) {
				// next fight is not free yet, show countdown and mushroom cost
				dungeonsView.pilzNeeded = true;
				TextView aCountdown = (TextView)v.findViewById(R.id.countdown);
				aCountdown.setVisibility(View.VISIBLE);
				setParentVariable("countdown",aCountdown);
				aButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_pilz,0);
			} else {
				dungeonsView.pilzNeeded = false;
				aButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			}
			
			return v;
	}
	

}
