package com.BelvoBex;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Arrays;

/**
 * Base class of the player screens. onCreate sets the screen's layout through the
 * no-argument setContentView hook, then shows Up on the action bar when a parent screen
 * can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before getSupportActionBar so that any action bar the layout sets up
		// is already in place. Screens without one get null and skip the Up setup.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int resId) {
		// AppCompat passes the window title on to the action bar.
		setTitle(resId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean includeDefaultItems) {
		return(super.onCreateOptionsMenu(menu));
	}

	public void onDelayedAdLoad() {
	}

	/**
	 * One helper holds one answer. After the first call, later calls return it for any activity
	 * passed.
	 */
	public static class ActivityHelper {
		private boolean known;
		private boolean reachable;

		/**
		 * True when the activity is one of its parent screen's entries and the manifest names
		 * that parent, so that Up leads somewhere. Worked out once.
		 */
		public boolean isReachable(Activity activity, String themeFamily) {
			if (!known) {
				// An activity not derived from AndromoActivity has no parent list, so it counts as
				// not reachable.
				String[] classNames = activity instanceof AndromoActivity
						? ((AndromoActivity) activity).getParentClassNamesArray() : null;
				// Matching uses the simple class name, so the parent array must list names without
				// the package. A null array means not reachable.
				reachable = classNames != null
						&& Arrays.asList(classNames).contains(activity.getClass().getSimpleName())
						&& NavUtils.getParentActivityName(activity) != null;
				// This is set even when the answer is false, so false is cached too.
				known = true;
			}
			return(reachable);
		}
	}
}
