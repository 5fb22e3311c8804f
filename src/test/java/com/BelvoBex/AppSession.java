package com.BelvoBex;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * One run of the app for the start (RunApp): with -Dscreen=AudioNNNNNN it starts that launcher entry, takes the
 * -Dactions (comma-separated: play:N taps row N, menu:N:Title picks that item of row N's context menu, ok taps the
 * positive button of the dialog on top, wait:MS lets MS milliseconds pass, any other word taps the view or
 * options-menu item of that id, e.g. play, pause, next, prev, indicator_repeat, refresh, stop), then prints what the
 * screen shows and draws it into target/screen.png. Without -Dscreen it lists the launcher entries.
 * Its name keeps it out of the unit tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSession {
	@Test
	public void run() throws Exception {
		String screen = System.getProperty("screen", "");
		if (screen.isEmpty()) {
			for (ActivityInfo entry : Host.launcherEntries()) {
				// Drops the package and its dot, so the printed name is what -Dscreen takes.
				System.out.println(entry.name.substring(Host.PACKAGE.length() + 1) + "\t"
						+ entry.loadLabel(RuntimeEnvironment.getApplication().getPackageManager()));
			}
			return;
		}
		Host host = new Host();
		host.start(screen);
		host.settle();
		for (String action : System.getProperty("actions", "").split(",")) {
			// Empty pieces, as an unset -Dactions gives, are skipped; trimming allows spaces after
			// the commas.
			if (!action.isBlank()) {
				System.out.println("> " + action.trim());
				act(host, action.trim().split(":"));
				// Settling after each action lets services and the main looper finish before the
				// next action.
				host.settle();
			}
		}
		System.out.println(host.describe());
		host.screenshot(new File("target/screen.png"));
		System.out.println("drawn into target/screen.png");
		host.close();
	}

	private static void act(Host host, String[] action) {
		// A bare "play" has no row and falls to the last branch, which taps the play button.
		if (action[0].equals("play") && action.length > 1) {
			host.tapRow(Integer.parseInt(action[1]));
		}
		else if (action[0].equals("menu")) {
			host.contextMenu(Integer.parseInt(action[1]), action[2]);
		}
		else if (action[0].equals("ok")) {
			host.tapOk();
		}
		else if (action[0].equals("wait")) {
			host.advance(Long.parseLong(action[1]));
		}
		else {
			View view = host.view(action[0]);
			if (view != null && view.isShown()) {
				view.performClick();
			}
			else {
				// A view that is missing or not shown is taken as an options-menu item of that id.
				shadowOf(host.activity).clickMenuItem(host.app.getResources().getIdentifier(action[0], "id", Host.PACKAGE));
			}
		}
	}
}
