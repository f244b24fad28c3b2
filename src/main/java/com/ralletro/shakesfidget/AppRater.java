/*
 * Decides at each app start whether to ask the user for a store rating. app_launched counts
 * launches and keeps the first-launch time in private preferences; after at least 7 launches and 7
 * days it hands its open editor to showRateDialog. Rate and No set "rater_dontshowagain", which
 * stops all later counting; Later saves nothing, so the dialog returns on every following launch.
 */
package com.ralletro.shakesfidget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AppRater {
	private final static String APP_PNAME = "com.ralletro.shakesfidget";// Package Name
	private final static int DAYS_UNTIL_PROMPT = 7;//Min number of days
	private final static int LAUNCHES_UNTIL_PROMPT = 7;//Min number of launches

   

	public static void app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("com.ralletro.shakesfidget", Context.MODE_PRIVATE);
		// Once Rate or No has been chosen, nothing is counted or shown again.
		if (prefs.getBoolean("rater_dontshowagain", false)) { return ; }
		
		SharedPreferences.Editor editor = prefs.edit();
		
		// Increment launch counter
		long launch_count = prefs.getLong("rater_launch_count", 0) + 1;
		editor.putLong("rater_launch_count", launch_count);

		// Get date of first launch
		long date_firstLaunch = prefs.getLong("rater_date_firstlaunch", 0);
		// Zero means no start time is stored yet, so the first launch records the current time.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("rater_date_firstlaunch", date_firstLaunch);
		}
		
		// Wait at least n days before opening
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// 7*24*60*60*1000 = 604,800,000 ms, which still fits in an int. Example: launch 7 six
			// days after the first shows nothing, while launch 8 a day later does.
			if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				// The dialog does not block, so the commit below runs before any button is
				// pressed. A Rate or No press then commits the same editor again.
				showRateDialog(mContext, editor);
			}
		}
		
		editor.commit();
	}   
	
	/**
	 * Must run after setContentView, because it looks up the dialog's own label and buttons to
	 * fill them with numbered interface strings.
	 */
	private static void labelInterface(Dialog v) {
		TextView lbl_lbl = (TextView)v.findViewById(R.id.label_9327);
		lbl_lbl.setText(genericView.getInterfaceString(9327));
		
		Button btn_text = (Button)v.findViewById(R.id.button_rate);
		btn_text.setText(genericView.getInterfaceString(9356));
	
		btn_text = (Button)v.findViewById(R.id.button_later);
		btn_text.setText(genericView.getInterfaceString(9357));
		
		btn_text = (Button)v.findViewById(R.id.button_no);
		btn_text.setText(genericView.getInterfaceString(9358));
	}

	public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_rateme);
		labelInterface(dialog);
		
		Button bt_rate = (Button) dialog.findViewById(R.id.button_rate);
		bt_rate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With a null editor the choice is not saved, so the dialog can come back on the
				// next qualifying launch.
				if (editor != null) {
					editor.putBoolean("rater_dontshowagain", true);
					editor.commit();
				}
				try {
	                mContext.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse("market://details?id=" + APP_PNAME)));
	            } catch (Exception e) {
	            	// store link could not be opened, ignore
	            }
				dialog.dismiss();
			}
		});        
		
		Button bt_later = (Button) dialog.findViewById(R.id.button_later);
		bt_later.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button bt_no = (Button) dialog.findViewById(R.id.button_no);
		bt_no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean("rater_dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});        
		dialog.show();
	}
}
