package com.BelvoBex;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the current theme and of the toolbar theme, used to tint the music controls.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id an attribute points at in the context's theme, or 0. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so the id is that of the final resource rather than of
		// another attribute.
		return(context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0);
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return(new ContextThemeWrapper(context, themeResId));
	}

	/** The primary text colour of the theme. */
	public static int getTextColor(Context themedContext) {
		return(getAttrColor(themedContext, android.R.attr.textColorPrimary));
	}

	/** The colour of an inactive indicator: the theme's secondary text colour, else the active colour dimmed. */
	public static int getIconColor(Context themedContext, int activeColor) {
		int color = getAttrColor(themedContext, android.R.attr.textColorSecondary);
		// Keeps the RGB and sets the alpha to 0x8A (138 of 255): 0xFF123456 becomes 0x8A123456. A
		// theme colour whose value is 0 counts as unset.
		return(color != 0 ? color : (activeColor & 0x00FFFFFF) | 0x8A000000);
	}

	/** The colour an attribute resolves to in the context's theme, or 0. */
	public static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return(0);
		}
		// A colour written into the theme is its own data; anything else is looked up through its
		// resource id, which gives the default colour of a colour state list.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return(value.data);
		}
		return(value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0);
	}
}
