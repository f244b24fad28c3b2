/*
 * Handles an install referrer broadcast by saving its utm_source value as the "gacid" preference,
 * then hands the same intent to the Google Analytics and Adjust referrer receivers.
 */
package com.ralletro.shakesfidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.ReferrerReceiver;
import com.google.analytics.tracking.android.CampaignTrackingReceiver;

public class GAReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {		
		Bundle extra = intent.getExtras();
		
		if ( extra != null ) {
			String gacid = "";
			// Only the first utm_source pair is kept: the referrer "utm_source=abc&utm_medium=x"
			// saves "abc". Without such a pair nothing is saved and an empty value is logged.
			for ( String s : extra.getString("referrer").split("&") ) {
				if ( s.startsWith("utm_source=") ) {
					gacid = s.replace("utm_source=", "");
					sfApplication.savePref("gacid", gacid);
					break;
				}
			}
			Log.i("SF","received utm_source: "+gacid);
		}
		
 
		// Both receivers get the intent even when it has no extras.
		CampaignTrackingReceiver r1 = new CampaignTrackingReceiver();
		r1.onReceive(context, intent);

		ReferrerReceiver r2 = new ReferrerReceiver();
		r2.onReceive(context, intent);
	}

}
