/*
 * Receives broadcasts but takes no action on any intent it is delivered.
 */
package com.beldaria.hm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
