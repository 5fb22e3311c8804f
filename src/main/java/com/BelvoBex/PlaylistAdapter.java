package com.BelvoBex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist. Each row shows its track's title and description, and the
 * playlist's current track is marked. A tap goes to the screen's ItemClickListener; a long
 * press opens the screen's context menu, filled by its ContextMenuListener, whose chosen item
 * then reaches the screen's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * May be null, which shows an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, which also moves the current-track mark.
		notifyDataSetChanged();
	}

	/** The AudioItem at position, or null when there is none. */
	public Object getItem(int position) {
		// Typed Object; callers cast it to AudioItem.
		return(playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null);
	}

	@Override
	public int getItemCount() {
		return(playlist == null ? 0 : playlist.size());
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return(new ViewHolder(inflater.inflate(rowLayout, parent, false)));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Only called for positions below getItemCount(), so playlist is not null here.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// No one tells the adapter which track is current: the playlist knows it.
		holder.state.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (ImageView) row.findViewById(R.id.row_state);
			// Every row has the same play icon; binding only shows or hides it.
			state.setImageResource(R.drawable.ic_play_black_24dp);
			row.setOnClickListener(this);
			// Also makes the row long-clickable: a long press shows the context menu.
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition() can be NO_POSITION (-1) while the list is changing, and the
			// listener receives it unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// For NO_POSITION, getItem gives null, so no cache actions are added.
			int position = getAdapterPosition();
			contextMenuListener.onCreateItemContextMenu(menu, position);
			// The screens handle the cache actions by menu group (11 download and play, 12 download, 13 cancel,
			// 19 delete) but leave it to the rows to offer them, for the tracks that can be downloaded.
			AudioItem item = (AudioItem) getItem(position);
			if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
				// The item id is the row position, which tells the screen the track through
				// getItemId().
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}
}
