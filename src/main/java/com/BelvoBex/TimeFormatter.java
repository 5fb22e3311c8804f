package com.BelvoBex;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** An unknown or zero time (0 or less) gives "0:00". */
	public static String format(long millis) {
		if (millis <= 0) {
			return("0:00");
		}
		// Fractions of a second are dropped: 59999 ms gives "0:59", 3661000 ms gives "1:01:01".
		long seconds = millis / 1000;
		long hours = seconds / 3600;
		if (hours > 0) {
			// Locale.US keeps the digits ASCII whatever the device's language.
			return(String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60));
		}
		return(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
	}
}
