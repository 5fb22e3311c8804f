/*
 * Checks that the playlist adapter fills each row's title and description, shows the state marker
 * only on the playlist's current track, and routes a click and a long press to the listeners it
 * was given. A small activity plays all three listener roles and records what reaches it in
 * arrival order, so one string comparison at the end checks both routes and their order.
 */
package com.BelvoBex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

	/**
	 * Screen is passed to the adapter three times, as context, click listener and context-menu
	 * listener, and calls keeps every event in the order it arrived.
	 */
	public static class Screen extends Activity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
		final List<String> calls = new ArrayList<>();
		ContextMenu shownMenu;

		@Override
		public void onItemClick(int position) {
			calls.add("click " + position);
		}

		@Override
		public void onCreateItemContextMenu(ContextMenu menu, int position) {
			// The menu item gets group 6 and an item id equal to the row position, so the later
			// selection shows which row the menu was opened on. shownMenu keeps the menu so the
			// test can fire that item itself.
			menu.add(6, position, 0, "Track info");
			shownMenu = menu;
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			// A long press on row 1 followed by selecting its item records "menu 6 1".
			calls.add("menu " + item.getGroupId() + " " + item.getItemId());
			return true;
		}
	}

	@Test
	public void marksCurrentTrackAndRoutesClickAndLongPress() {
		Screen screen = Robolectric.setupActivity(Screen.class);
		Playlist playlist = new Playlist.PlaylistExpander("test", null).expand(new String[] {"a.wav", "b.wav"},
				new String[] {"First", "Second"}, new String[] {"one", "two"}, new String[] {"asset", "asset"}).build();
		// Making index 1 current is why row_state is expected to be hidden on row 0 and visible on
		// row 1.
		playlist.setCurrentIndex(1);
		RecyclerView recycler = new RecyclerView(screen);
		recycler.setLayoutManager(new LinearLayoutManager(screen));
		recycler.setAdapter(new PlaylistAdapter(screen, screen, screen, playlist, R.layout.audio_list_row_audio235709));
		screen.setContentView(recycler);
		// Idling the main looper lets the RecyclerView lay out and bind its rows, so getChildAt
		// finds them.
		shadowOf(Looper.getMainLooper()).idle();

		View first = recycler.getChildAt(0);
		View second = recycler.getChildAt(1);
		assertEquals("Second", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
		assertEquals("two", ((TextView) second.findViewById(R.id.row_description)).getText().toString());
		assertEquals(View.INVISIBLE, first.findViewById(R.id.row_state).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.row_state).getVisibility());

		first.performClick();
		second.performLongClick();
		// Id 1 selects the item added for position 1, and the expected list shows the click on row
		// 0 arrived before it.
		screen.shownMenu.performIdentifierAction(1, 0);
		assertEquals("[click 0, menu 6 1]", screen.calls.toString());
	}
}
