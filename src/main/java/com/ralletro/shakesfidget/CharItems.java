/*
 * Shows a character's items as rows of five ImageViews, each filled by its own
 * ItemLoaderFromAssets task. onCreateView reads interactionMode, charData and, in mode 6, a
 * copycat index from the hosting genericView. These choose the layout, the rows shown and whose
 * equipment fills slots 0-9. Each view is tagged with its item index, a lock flag and a valid
 * target slot. A click turns the view's position into a slot number and passes the matching
 * description to the activity's showItemDesc. onStop cancels every loader started here.
 */
package com.ralletro.shakesfidget;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CharItems extends Fragment {
	private sfApplication mainApp;
	private sfData charData;
	private ViewGroup parent, item_desc;
	
	/**
	 * Copied from the activity; modes 3, 5, 6 and 7 change layout, row range or data source below.
	 */
	private int interactionMode = 0;
	
	private int targetitemslot = -1;
	private int targetitemrow = -1;
	
	private int startSlot = -1;
	private int validTargetSlot = -1;
	
	/**
	 * Index into charData.copycats, set only in mode 6.
	 */
	private int cat = 0;

	/**
	 * Kept so onStop can cancel every running image task.
	 */
	private ArrayList<ItemLoaderFromAssets> imageLoaders = new ArrayList<ItemLoaderFromAssets>();
	
	public static CharItems newInstance() {
		CharItems f = new CharItems();
		return f;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// cancel(true) stops loaders that have not finished. An image is cleared only when the
		// view holds a BitmapDrawable; any other drawable or a null one throws and is skipped.
		for (ItemLoaderFromAssets e : imageLoaders) {
			e.cancel(true);
			
			try {
				Bitmap b = ((BitmapDrawable)e.getOutput().getDrawable()).getBitmap();
				if (b != null) {
					e.getOutput().setImageResource(0);
				}
			} catch (Exception ex) {}
		}
		
		imageLoaders = new ArrayList<ItemLoaderFromAssets>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainApp = (sfApplication) getActivity().getApplication();
		interactionMode = ((genericView) getActivity()).interactionMode;
		charData = ((genericView) getActivity()).charData;
		if (interactionMode == 6)
			cat = ((genericView) getActivity()).selectedCopycat;
		
		
		
		View v;

		// Row range of five-slot rows to fill; the mini layout below starts at row 2.
		int startrow     = 0;
		int endrow       = 2;
		
		if (interactionMode == 7 || interactionMode == 5) {
			// A width of 1200 px or more gets the full layout; narrower screens get the mini
			// layout with only row 2, and mode 7 also hides the show-equipment button there.
			if (mainApp.metrics.widthPixels >= 1200) {
				v = inflater.inflate(R.layout.fragment_char_items_klo, container, false);
			} else {
				v = inflater.inflate(R.layout.fragment_char_items_klo_mini, container, false);
				
				startrow     = 2;
				endrow       = 3;
				
				if (interactionMode == 7)
					v.findViewById(R.id.showEquipmentButton).setVisibility(View.GONE);
			}
		} else {
			v = inflater.inflate(R.layout.fragment_char_items_small, container, false);
		}
		
		
		
		labelInterface(v);
		
		// Items must be parsed before itemImages and itemDescs are read in the loop.
		charData.parseItems();
		if (interactionMode == 6)
			charData.copycats[cat].parseItems();
		
    	parent = (ViewGroup) v.findViewById(R.id.items);
		
		item_desc = (ViewGroup) v.findViewById(R.id.item_desc);
		
		OnItemClickListener itemClickListener = new OnItemClickListener();
		
		// The row bound is decided here: mode 3 fills rows 0-1 (slots 0-9), every other mode stops
		// after row 2 (up to slot 14).
		if (interactionMode==3) {
			endrow = 2;
		} else {
			endrow = 3;
		}
		
        for(int row = startrow; row < endrow; row++) {
    		// Slot index is row*5+slot, so row 1 column 3 is slot 8.
    		ViewGroup tr = (ViewGroup) parent.getChildAt(row);
        	for (int slot=0; slot < 5; slot++) {
        		final ImageView out = (ImageView) tr.getChildAt(slot);
        		
        		ItemLoaderFromAssets ic = new ItemLoaderFromAssets();
        		ic.setOutput(out);
        		ic.setSlot(row*5+slot);
        		
        		// Slots 8 and 9 get a class passed to the loader; in mode 6 it is the copycat's
        		// class.
        		if (row*5+slot == 8 || row*5+slot == 9) {
        			if (interactionMode != 6)
        				ic.setClass(charData.playerCharData[0]);
        			else
        				ic.setClass(charData.copycats[cat].playerclass);
        		}
        		
        		ic.setModification(ItemLoaderFromAssets.MODE_INVENTORY);
        		
        		this.imageLoaders.add(ic);
        		
        		if (interactionMode != 6) {
	        		ic.execute(new String[] {charData.itemImages[row*5+slot]});
	        		
	        		// Outside mode 6, slot 9 is locked unless the player's class field is "1"; the
	        		// valid target slot is column 3 of the item description.
	        		if (row*5+slot == 9 && charData.playerCharData[0].equals("1") == false)
	        			out.setTag(R.id.item_locked, new Boolean(true));
	        		else
	        			out.setTag(R.id.item_locked, new Boolean(false));
	        		out.setTag(R.id.item_valid_target_slot, new Integer(charData.itemDescs[row*5+slot][3]));
        		} else {
        			// In mode 6, slots above 9 still show the player's items, while 0-9 show the
        			// copycat's.
        			if (row*5+slot > 9) {
	        			ic.execute(new String[] {charData.itemImages[row*5+slot]});
	        			out.setTag(R.id.item_valid_target_slot, new Integer(charData.itemDescs[row*5+slot][3]));
        			} else {
        				// A class-"1" copycat gets the no_shield picture in slot 9 and target slot
        				// -1.
        				if (row*5+slot == 9 && charData.copycats[cat].playerclass.equals("1")) {
        					out.setTag(R.id.item_valid_target_slot, new Integer(-1));
        					ic.execute(new String[] {"res/gfx/itm/no_shield.png"});
        				} else {
        					out.setTag(R.id.item_valid_target_slot, new Integer(charData.copycats[cat].itemDescs[row*5+slot][3]));
        					ic.execute(new String[] {charData.copycats[cat].itemImages[row*5+slot]});
        				}
        			}
        			
	        		// In mode 6, slot 9 is always locked.
	        		if (row*5+slot == 9)
	        			out.setTag(R.id.item_locked, new Boolean(true));
	        		else
	        			out.setTag(R.id.item_locked, new Boolean(false));
        		}
        		
        		out.setTag(R.id.item_index, row*5+slot);
        		out.setOnClickListener(itemClickListener);
        	}
        }
        
        return v;
	}
	
	private class OnItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ViewGroup row = (ViewGroup) v.getParent();
			ViewGroup body = (ViewGroup) row.getParent();
			
			// Rebuilds the slot from layout position with the same row*5+column formula used when
			// the tags were set.
			int slot = body.indexOfChild(row) * 5 + row.indexOfChild(v);
			showItem((Integer) v.getTag(R.id.item_index), slot);
		}
	}
	
	public void showItem(int i, int slot) {
		// In mode 6 only slots 0-9 use the copycat's descriptions; higher slots use the player's.
		if (interactionMode == 6 && slot <= 9)
			((genericView) getActivity()).showItemDesc(charData.copycats[cat].itemDescs[i], interactionMode, true, slot);
		else
			((genericView) getActivity()).showItemDesc(charData.itemDescs[i], interactionMode, true, slot);
	}
	
	/**
	 * Sets the show-equipment button text to interface string 168; if the inflated layout has no
	 * such view, the failure is ignored.
	 */
	private void labelInterface(View v)
	{
		try
		{
			((TextView)v.findViewById(R.id.showEquipmentButton)).setText(genericView.getInterfaceString(168));
		}
		catch(Exception e){}
	}
}
