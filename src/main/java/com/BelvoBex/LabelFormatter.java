package com.BelvoBex;

import android.content.Context;

/**
 * The label named in the "Listening to" text when a track has none of its own.
 */
public final class LabelFormatter {

	private LabelFormatter() {
	}

	/** The string resource id of the app's label. */
	public static int getDefaultLabelId(Context context) {
		// 0 when the manifest gives the app's label as a plain string, not a resource.
		return(context.getApplicationInfo().labelRes);
	}

	/** The string resId names, or the app's label when resId is not a resource id (such as -1). */
	public static String getLabel(Context context, int resId) {
		// 0 and negative values fall back to the app's label, which loadLabel also reads when it
		// is a plain string.
		if (resId > 0) {
			return(context.getString(resId));
		}
		return(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
	}
}
