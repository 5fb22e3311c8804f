package com.BelvoBex;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's player settings, kept in the app's default shared preferences.
 */
public class PodcastPreferences {
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PlayerType", PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException when the stored name is not a PlayerType
		// constant.
		return PlayerType.valueOf(name);
	}
}
