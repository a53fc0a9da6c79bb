package com.mivorio.dev665279.app677809;

import android.widget.Toast;

final class Radio190658$18 implements Runnable {
	
	final Radio190658 radio;

	Radio190658$18(Radio190658 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a toast instead of dialog 2.
		radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}

}
