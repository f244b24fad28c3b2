/*
 * Stand-in for the attribution SDK's referrer receiver, which no registry here serves in a version
 * holding it: a plain BroadcastReceiver that takes the install referrer and does nothing with it.
 */
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
