// Stand-in for the outside ad service: it loads and shows no ads. loadContentAd hides the
// screen's ad container and onActivityRestart does nothing.
package com.BelvoBex;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

	private AdManager() {
	}

	public static void loadContentAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	public static void onActivityRestart() {
	}
}
