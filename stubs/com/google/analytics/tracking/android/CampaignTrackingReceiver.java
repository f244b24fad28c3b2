/*
 * Stand-in for the analytics SDK's campaign receiver, which no registry here serves: a plain
 * BroadcastReceiver that takes the install referrer and does nothing with it.
 */
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
