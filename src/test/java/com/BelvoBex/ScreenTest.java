package com.BelvoBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * Each job of the guide on each joined screen, through its views, menus and context menu, as a person would,
 * with the Robolectric host doing the device's part.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	/** The joined screens: each screen that joins the build adds its line. */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<String> screens() {
		return Arrays.asList(
				"Audio235709"
		);
	}

	private final String name;
	private Host host;
	private Activity screen;

	public ScreenTest(String name) {
		this.name = name;
	}

	@Before
	public void start() throws Exception {
		host = new Host();
		screen = host.start(name);
	}

	@After
	public void close() {
		host.close();
	}

	// 1. open: the playlist shows, with the music controls

	@Test
	public void opensWithItsPlaylistAndControls() {
		String[] titles = array("titles");
		String[] descriptions = array("descriptions");
		List<String> types = Arrays.asList(array("types"));
		for (String type : new String[] {"asset", "remote", "stream"}) {
			int row = rowOf(type);
			assertEquals(titles[types.indexOf(type)], item(row).title);
			assertEquals(descriptions[types.indexOf(type)], item(row).description);
		}
		assertTrue(host.describe(), host.rows().getChildCount() >= 3);
		assertTrue(shown("play") && !shown("pause") && shown("prev") && shown("next"));
		assertFalse(host.<SeekBar>view("seekbar").isEnabled());
		assertEquals(screen.getString(R.string.no_track), text("track_title"));
	}

	// 2. play, pause, resume, stop, previous, next, seek

	@Test
	public void playsATappedRowAndTheControlsFollow() {
		int row = rowOf("remote");
		host.tapRow(row);
		host.waitFor("playing", () -> audio().isPlaying() && shown("pause"));
		assertEquals(item(row).uri, audio().getCurrentItem().uri);
		assertTrue(text("track_title").contains(item(row).title));
		assertFalse(shown("play"));
		SeekBar seekBar = host.view("seekbar");
		assertTrue(seekBar.isEnabled());
		assertEquals(5000, seekBar.getMax());
		assertEquals("0:05", text("time_total"));
		host.advance(2100);
		assertEquals("0:02", text("time_current"));
		assertTrue(host.rows().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_state).isShown());
	}

	@Test
	public void pausesResumesAndStops() {
		int row = rowOf("remote");
		host.tapRow(row);
		host.waitFor("playing", () -> audio().isPlaying());
		host.view("pause").performClick();
		host.waitFor("paused", () -> audio().isPaused() && shown("play"));
		host.view("play").performClick();
		host.waitFor("resumed", () -> audio().isPlaying() && shown("pause"));
		assertEquals(row, audio().getPlaylist().getCurrentIndex());
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.waitFor("stopped", () -> audio().isStopped() && shown("play"));
		assertEquals("", text("track_title"));
		assertEquals("0:00", text("time_current"));
	}

	@Test
	public void playsFromThePlayButtonThenNextAndPrevious() {
		host.view("play").performClick();
		host.waitFor("playing", () -> audio().isPlaying());
		int first = audio().getPlaylist().getCurrentIndex();
		host.view("next").performClick();
		host.waitFor("the next track", () -> audio().getPlaylist().getCurrentIndex() == first + 1 && audio().isPlaying());
		assertTrue(text("track_title").contains(item(first + 1).title));
		host.view("prev").performClick();
		host.waitFor("the previous track", () -> audio().getPlaylist().getCurrentIndex() == first && audio().isPlaying());
	}

	@Test
	public void seeksWhereTheSeekBarIsDragged() {
		host.tapRow(rowOf("remote"));
		host.waitFor("playing", () -> audio().isPlaying());
		SeekBar seekBar = host.view("seekbar");
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		host.pump();
		assertEquals(3000, audio().getPosition());
		assertEquals("0:03", text("time_current"));
	}

	// 3. repeat and shuffle, from the indicators and the options menu; they persist

	@Test
	public void repeatCyclesFromItsIndicatorAndMenuAndPersists() {
		host.view("indicator_repeat").performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		host.view("indicator_repeat").performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
		host.controller.recreate();
		host.pump();
		host.activity = host.controller.get();
		host.view("indicator_repeat").performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
	}

	@Test
	public void shuffleTurnsOnFromItsIndicatorAndOffFromTheMenuAndPersists() {
		host.view("indicator_shuffle").performClick();
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		host.view("play").performClick();
		host.waitFor("playing", () -> audio().isPlaying());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
		host.controller.recreate();
		host.activity = host.controller.get();
		host.waitFor("the playlist", () -> audio().getPlaylist() != null);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
		shadowOf(host.activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
	}

	// 6. share

	@Test
	public void sharesATrackFromTheContextMenu() {
		int row = rowOf("remote");
		contextMenu(row, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item(row).title));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item(row).uri));
	}

	// 9. go to the current track, stop from the menu

	@Test
	public void goToCurrentTrackTellsThereIsNone() {
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	// what a person does and sees

	private AudioService audio() {
		return (AudioService) host.service(AudioService.class.getName());
	}

	private String[] array(String kind) {
		return screen.getResources().getStringArray(
				screen.getResources().getIdentifier(name + "_track_" + kind, "array", Host.PACKAGE));
	}

	private AudioItem item(int row) {
		return (AudioItem) ((PlaylistAdapter) host.rows().getAdapter()).getItem(row);
	}

	/** The row of the screen's first track of that type (asset, remote, stream). */
	private int rowOf(String type) {
		String title = array("titles")[Arrays.asList(array("types")).indexOf(type)];
		for (int row = 0; row < host.rows().getAdapter().getItemCount(); row++) {
			if (title.equals(item(row).title)) {
				return row;
			}
		}
		throw new AssertionError("no row " + title + "\n" + host.describe());
	}

	private boolean shown(String idName) {
		View view = host.view(idName);
		return view != null && view.isShown();
	}

	private String text(String idName) {
		return host.<TextView>view(idName).getText().toString();
	}

	/** Long-presses the row and picks the context menu's item of that title. */
	private void contextMenu(int row, int title) {
		host.rows().scrollToPosition(row);
		host.pump();
		assertTrue(host.rows().findViewHolderForAdapterPosition(row).itemView.performLongClick());
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = ((AlertDialog) menu).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (screen.getString(title).equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
				shadowOf(items).performItemClick(i);
				host.pump();
				return;
			}
		}
		throw new AssertionError("no context menu item " + screen.getString(title));
	}
}
