/*
 * Reads the stream-mode setting from the app's default shared preferences, falling back to STREAM
 * when nothing is stored.
 */
package com.mivorio.dev665279.app677809;

import android.content.Context;
import android.preference.PreferenceManager;

import unnamed.StreamMode;

/**
 * Settings the screens read from the default preferences.
 */
public final class PodcastPreferences {

    private static final String STREAM_MODE = "stream_mode";

    private PodcastPreferences() {
    }

    public static StreamMode getStreamMode(Context context) {
        // valueOf throws IllegalArgumentException when the stored text is not a StreamMode
        // constant name.
        return StreamMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(STREAM_MODE, StreamMode.STREAM.name()));
    }
}
