/*
 * A broadcast receiver whose onReceive ignores every intent it is given.
 */
package com.mivorio.dev665279.app677809;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// no-op
	}
}
