package com.BelvoBex;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A screen's playlist: its items, the current one, and the repeat and shuffle modes that next and
 * previous follow. Built by a {@link PlaylistExpander} from the screen's resource arrays, and saved
 * and loaded by a {@link PlaylistLoader}.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { AUTOMATIC }

	/** Why the playlist moves on: a user's request, or the end of the current track. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	private static final Random random = new Random();

	public String id;
	public String name;
	public String title;
	public String description;
	/** The asset folder that the asset items' uris are relative to. */
	public String folder;
	public String ownerClassName;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The service's state, as a screen last saw it while showing this playlist. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** The play order (indexes into items) followed while shuffling. */
	private final int[] order;
	/**
	 * -1 means no current item; next() then starts at the first position in play order.
	 */
	private int currentIndex = -1;

	private Playlist(List<AudioItem> items) {
		this.items = items;
		// The order starts as the list order, so switching to SHUFFLE before any shuffle() still
		// plays in list order.
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
	}

	/** True when the screen's track list holds a playlist file, which only the PlaylistManager can expand. */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(trackFilesResId);
		// Stops at the shorter array; entries without a partner are ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			// An unknown type name makes typeOf throw IllegalArgumentException.
			if (typeOf(types[i]) == AudioItem.Type.PLAYLIST)
				return true;
		}
		return false;
	}

	/** Called before comparing playlists; the model keeps no cached comparison state, so there is nothing to reset. */
	public static void checkConsistency() {
	}

	private static AudioItem.Type typeOf(String trackType) {
		// Spaces and case are ignored: " playlist " gives PLAYLIST. Locale.US keeps upper-casing
		// the same in every locale.
		return AudioItem.Type.valueOf(trackType.trim().toUpperCase(Locale.US));
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return items.get(index);
	}

	public String getItemUri(int index) {
		return getItem(index).uri;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Not range-checked; getCurrentItem() returns null for an index outside the items.
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri))
				return i;
		}
		return -1;
	}

	/** The same logical playlist: the same id and asset folder. */
	public boolean isSameAs(Playlist other) {
		// Items, order and modes are not compared.
		return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(folder, other.folder);
	}

	public boolean hasSameOrder(Playlist other) {
		// Compares only the shuffle orders, so two unshuffled playlists of the same size match.
		return other != null && Arrays.equals(order, other.order);
	}

	/** Draws a new play order, with the current item first. */
	public void shuffle() {
		// Fisher-Yates: every order is equally likely.
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		// With no current item, positionOf gives -1 and the drawn order stays as it is.
		int position = positionOf(currentIndex);
		if (position > 0) {
			order[position] = order[0];
			order[0] = currentIndex;
		}
	}

	/**
	 * Moves to the next item in play order. At the end it wraps only when repeating all tracks;
	 * repeating one track keeps the current item when the track has completed.
	 * @return whether there is a current item to play
	 */
	public boolean next(AdvanceReason reason) {
		// An empty playlist has nothing to play in any repeat mode.
		if (items.isEmpty())
			return false;
		int position = 0;
		if (currentIndex != -1) {
			// A completed track repeats under ONE_TRACK; a manual next still moves on.
			if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL)
				return true;
			// E.g. shuffling with order [2, 0, 1] and item 0 current: position 1 + 1 = 2, so item
			// 1 comes next.
			position = positionOf(currentIndex) + 1;
			if (position == items.size()) {
				// At the end without ALL_TRACKS the current index stays on the last item.
				if (repeatMode != RepeatMode.ALL_TRACKS)
					return false;
				position = 0;
			}
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Moves to the previous item in play order, wrapping to the last only when repeating all tracks.
	 * @return whether it moved
	 */
	public boolean previous() {
		if (items.isEmpty())
			return false;
		// With no current item, previous() picks the first item in play order, not the last.
		int position = (currentIndex == -1 ? 0 : positionOf(currentIndex) - 1);
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = items.size() - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}

	private int positionOf(int index) {
		// Without shuffle, play order is list order, so index and position are the same.
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return index;
		for (int position = 0; position < order.length; position++) {
			if (order[position] == index)
				return position;
		}
		return -1;
	}

	private int indexAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * Saves a playlist to a file in the app's storage, or loads one: the file's first line is the
	 * save time, so {@link #load} reads only that, and {@link #createPlaylist} reads the playlist body.
	 * One instance does either a load or a save.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to cancel a pending load. */
		public volatile LoadState state = LoadState.PENDING;
		/** When the file was saved, in ms. */
		public long timestamp;
		private Playlist playlist;
		private String filename;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		/** Reads the file's save time. Throws FileNotFoundException when there is no such file. */
		public void load(Context context, String filename) throws IOException {
			// One-shot: a loader that has finished, failed or been cancelled ignores a later load.
			if (!isPending())
				return;
			state = LoadState.RUNNING;
			try (BufferedReader reader = reader(context, filename)) {
				// An empty file gives a null line, which parseLong rejects with
				// NumberFormatException; that is thrown on as an IOException.
				timestamp = Long.parseLong(reader.readLine());
				this.filename = filename;
			} catch (IOException | NumberFormatException e) {
				state = LoadState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			// A cancel set by another thread during the read is kept, not overwritten by FINISHED.
			if (isRunning())
				state = LoadState.FINISHED;
		}

		/** Reads the playlist body of the file that {@link #load} opened. */
		public Playlist createPlaylist(Context context) throws IOException {
			// Relies on filename being set by a successful load.
			try (BufferedReader reader = reader(context, filename)) {
				// Skips the save time.
				reader.readLine();
				StringBuilder body = new StringBuilder();
				for (String line = reader.readLine(); line != null; line = reader.readLine())
					body.append(line);
				// Malformed JSON, a missing type or mode, or an unknown enum name all surface as
				// IOException.
				return fromJson(new JSONObject(body.toString()));
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			// Unlike load, save runs whatever the state is.
			state = LoadState.RUNNING;
			try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
				timestamp = System.currentTimeMillis();
				// Format: the time in ms, a newline, then the playlist as one JSON line, e.g.
				// "12345\n{...}\n".
				writer.write(timestamp + "\n" + toJson(playlist) + "\n");
			} catch (IOException | JSONException e) {
				state = LoadState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			state = LoadState.FINISHED;
		}

		private static BufferedReader reader(Context context, String filename) throws IOException {
			return new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray items = new JSONArray();
			// The current index, shuffle order and playbackState are not saved, so a loaded
			// playlist has no current item and plays in list order.
			for (AudioItem item : playlist.items) {
				// A null value leaves its key out, and optString(key, null) reads it back as null.
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
						.put("type", item.type.name()).put("album", item.album).put("artist", item.artist).put("year", item.year));
			}
			return new JSONObject().put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
					.put("description", playlist.description).put("folder", playlist.folder)
					.put("ownerClassName", playlist.ownerClassName).put("source", playlist.source.name())
					.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
					.put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				AudioItem item = new AudioItem(object.optString("uri", null), object.optString("title", null),
						object.optString("description", null), AudioItem.Type.valueOf(object.getString("type")));
				item.album = object.optString("album", null);
				item.artist = object.optString("artist", null);
				item.year = object.optString("year", null);
				items.add(item);
			}
			Playlist playlist = new Playlist(items);
			playlist.id = json.optString("id", null);
			playlist.name = json.optString("name", null);
			playlist.title = json.optString("title", null);
			playlist.description = json.optString("description", null);
			playlist.folder = json.optString("folder", null);
			playlist.ownerClassName = json.optString("ownerClassName", null);
			playlist.source = PlaylistSource.valueOf(json.getString("source"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			return playlist;
		}
	}

	/**
	 * Builds a playlist from a screen's track arrays (files, titles, descriptions, track types),
	 * fetching each playlist file (m3u or pls) over HTTP and putting its tracks in its place.
	 */
	public static class PlaylistExpander {
		public String id;
		public String name;
		public String title;
		public String description;
		public String folder;
		public String ownerClassName;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Moves out of PENDING once; cancel() may set CANCELLED from another thread.
		 */
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

		/** An expander for the given screen; the playlist's id is the screen's class name. */
		public PlaylistExpander(Context context) {
			// The name is left null.
			this(context.getClass().getName(), null);
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		/** Stops a pending or running expansion; one that has ended stays as it is. */
		public void cancel() {
			if (isPending() || isRunning())
				state = PlaylistLoader.LoadState.CANCELLED;
		}

		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// One-shot: a second expand, or one after cancel(), adds nothing.
			if (!isPending())
				return this;
			state = PlaylistLoader.LoadState.RUNNING;
			try {
				// Checked before each entry, so a cancel stops between entries; a fetch that has
				// started finishes first.
				for (int i = 0; i < files.length && isRunning(); i++) {
					// The titles, descriptions and track types arrays must be at least as long as
					// files.
					AudioItem.Type type = typeOf(trackTypes[i]);
					if (type == AudioItem.Type.PLAYLIST)
						fetch(files[i], titles[i], descriptions[i]);
					else
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
				// A cancel made during the loop is kept.
				if (isRunning())
					state = PlaylistLoader.LoadState.FINISHED;
			} catch (IOException e) {
				e.printStackTrace();
				// One failed fetch fails the whole expansion, and build() then returns null,
				// discarding the items already added.
				state = PlaylistLoader.LoadState.FAILED;
			}
			return this;
		}

		/** The playlist, or null when the expansion failed or was cancelled. */
		public Playlist build() {
			if (state == PlaylistLoader.LoadState.FAILED || isCancelled())
				return null;
			// The playlist gets its own copy of the items. A pending or running expander builds
			// from what it has so far, possibly nothing.
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			playlist.name = name;
			playlist.title = title;
			playlist.description = description;
			playlist.folder = folder;
			playlist.ownerClassName = ownerClassName;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		/**
		 * Adds the tracks of an m3u or pls file. A track's title is the file's own, else the entry's;
		 * a length of -1 marks a live stream.
		 */
		private void fetch(String url, String title, String description) throws IOException {
			URL base = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			// Connecting and each read are limited to 15 s, so a stalled server fails the
			// expansion instead of blocking it.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			List<String> lines = new ArrayList<>();
			// Lines are trimmed, so keys, tags and entries match with spaces around them.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine())
					lines.add(line.trim());
			} finally {
				connection.disconnect();
			}
			// A pls file is recognized by its [playlist] line or a .pls path; anything else is
			// read as m3u.
			boolean pls = lines.contains("[playlist]") || base.getPath().toLowerCase(Locale.US).endsWith(".pls");
			String trackTitle = null;
			boolean live = false;
			if (pls) {
				// Entries are read as File1, File2, and so on, up to the first missing number; a
				// gap ends the list.
				for (int n = 1; ; n++) {
					String file = plsValue(lines, "File" + n);
					if (file == null)
						break;
					trackTitle = plsValue(lines, "Title" + n);
					live = "-1".equals(plsValue(lines, "Length" + n));
					// Relative entries resolve against the folder of the playlist's URL.
					add(new URL(base, file), trackTitle != null ? trackTitle : title, description, live);
				}
				return;
			}
			for (String line : lines) {
				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					// The format is "#EXTINF:length,title"; "#EXTINF:-1,Radio" gives a live stream
					// titled "Radio". The 8 skips "#EXTINF:".
					live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
					trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
				} else if (!line.isEmpty() && !line.startsWith("#")) {
					add(new URL(base, line), trackTitle != null && !trackTitle.isEmpty() ? trackTitle : title, description, live);
					// The #EXTINF values apply to the next entry only.
					trackTitle = null;
					live = false;
				}
			}
		}

		private void add(URL url, String title, String description, boolean live) {
			// A fetched track is a STREAM when live, otherwise REMOTE.
			items.add(new AudioItem(url.toString(), title, description, live ? AudioItem.Type.STREAM : AudioItem.Type.REMOTE));
		}

		private static String plsValue(List<String> lines, String key) {
			for (String line : lines) {
				int equals = line.indexOf('=');
				// A line needs a non-empty key before '='; keys match regardless of case, and the
				// first match wins.
				if (equals > 0 && line.substring(0, equals).trim().equalsIgnoreCase(key))
					return line.substring(equals + 1).trim();
			}
			return null;
		}
	}
}
