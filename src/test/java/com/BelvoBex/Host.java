package com.BelvoBex;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part under Robolectric, for the start (AppSession) and the tests, and no more: it starts a launcher
 * entry, gives it Android's managed dialogs, hands each started service's intent to the one live instance of that service (IntentServices then work on
 * their own thread), hands the real AudioService and AudioCacheService binders to bindService, runs the main
 * looper, serves the remote test files, has its storage mounted and a media store, and tells Robolectric's
 * MediaPlayer and MediaMetadataRetriever shadows what a device would find in the media (durations read from the
 * files, and tags).
 */
final class Host {
	static final String PACKAGE = "com.BelvoBex";
	static final String STREAM_URL = TestServer.BASE_URL + "stream";

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;
	ActivityController<? extends Activity> controller;
	Activity activity;

	Host() throws IOException {
		// The remote test files must be served before any are registered or played.
		TestServer.start();
		// the bundled files are opened as file descriptors into the apk, each known by its place there
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
		registerAssets();
		// Each /www resource is registered under TestServer.BASE_URL plus its name, with the same
		// bytes the server sends.
		for (String name : new File(resource("/www")).list()) {
			byte[] bytes = Files.readAllBytes(new File(resource("/www/" + name)).toPath());
			register(DataSource.toDataSource(TestServer.BASE_URL + name), "www/" + name, bytes);
		}
		// a live stream plays on and has no end
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL),
				new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		// a device with its storage in place and its media store
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStore.class, "media");
		// files that the app writes (the cache, ringtones) are found where it wrote them
		ShadowMediaPlayer.setMediaInfoProvider(this::writtenFile);
		// AudioService is bound by its component alone, AudioCacheService only for an intent with
		// the START action.
		bindable("com.BelvoBex.AudioService", null);
		bindable("com.BelvoBex.AudioCacheService", "com.BelvoBex.AudioCache.action.START");
	}

	static List<ActivityInfo> launcherEntries() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
		List<ActivityInfo> entries = new ArrayList<>();
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
			entries.add(info.activityInfo);
		}
		return entries;
	}

	/** Starts the launcher entry of the named screen, as the launcher does, and waits for its playlist. */
	Activity start(String screen) throws ClassNotFoundException {
		for (ActivityInfo entry : launcherEntries()) {
			if (entry.name.equals(PACKAGE + "." + screen)) {
				Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
						.setClassName(PACKAGE, entry.name);
				// setup takes the activity through create, start, resume and onto the screen.
				controller = Robolectric.buildActivity(Class.forName(entry.name).asSubclass(Activity.class), intent).setup();
				activity = controller.get();
				// The rows fill in asynchronously, and tapRow, contextMenu and describe all need
				// them.
				waitFor("the playlist's rows", () -> rows().getChildCount() > 0);
				return activity;
			}
		}
		throw new IllegalArgumentException(screen + " is not a launcher entry");
	}

	/** The one live instance of a service class, created on its first use, as a device keeps it. */
	Service service(String className) {
		return controller(className).get();
	}

	private ServiceController<? extends Service> controller(String className) {
		// Each class is created once; its started intents and its binder then all reach that one
		// instance.
		return services.computeIfAbsent(className, name -> {
			try {
				return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
			}
			catch (ClassNotFoundException e) {
				// The lambda cannot throw a checked exception, so a missing class becomes
				// unchecked.
				throw new IllegalStateException(e);
			}
		});
	}

	private void bindable(String className, String action) {
		Service service = service(className);
		Intent intent = new Intent(action, null, app, service.getClass());
		ComponentName name = intent.getComponent();
		if (action == null) {
			// onBind runs once here, and every later bindService gets that binder.
			shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(intent));
		}
		else {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
		}
	}

	/** Hands started services their intents and runs what is due on the main looper; true if anything ran. */
	boolean pump() {
		boolean ran = false;
		// Every intent taken counts as work; startId rises so each start gets a new id, as on a
		// device.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ran = true) {
			controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
		}
		// Idles only when something is due, so ran is true only if work was done.
		if (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).idle();
			ran = true;
		}
		return ran;
	}

	/** Runs the app until the condition holds: services, main looper, and the app's own threads meanwhile. */
	void waitFor(String what, BooleanSupplier condition) {
		// Ten seconds of wall-clock time; the failure message carries what the screen showed.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "\n" + describe());
			}
			if (!pump()) {
				// Sleeps only when nothing ran, so the app's own threads can progress between
				// pumps.
				sleep(5);
			}
		}
	}

	/** Runs the app until nothing has happened for a while (for the start, which has no condition to wait for). */
	void settle() {
		long quiet = System.currentTimeMillis(), end = quiet + 10000;
		// Stops after 300 ms with no work or after 10 s in all, whichever comes first; unlike
		// waitFor it never fails.
		while (System.currentTimeMillis() - quiet < 300 && System.currentTimeMillis() < end) {
			if (pump()) {
				quiet = System.currentTimeMillis();
			}
			sleep(5);
		}
	}

	/** Lets the device's clock run on (playback, the progress poll, blinking). */
	void advance(long millis) {
		// Pumping before hands on pending starts at the current time; pumping after hands on what
		// the advanced clock made due.
		pump();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		pump();
	}

	void close() {
		if (controller != null) {
			// The activity's lifecycle is run down first, then the services.
			controller.pause().stop().destroy();
		}
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
	}

	/** The view with the app's id of that name, or null. */
	<T extends View> T view(String idName) {
		int id = app.getResources().getIdentifier(idName, "id", PACKAGE);
		// getIdentifier gives 0 for an unknown name, and findViewById gives null for a view not in
		// the layout.
		return id == 0 ? null : activity.findViewById(id);
	}

	RecyclerView rows() {
		return view("recycler");
	}

	/** Taps row N of the playlist, as a person would, scrolled into view first. */
	void tapRow(int position) {
		rows().scrollToPosition(position);
		// scrollToPosition only asks for a scroll; the holder exists once the layout pass on the
		// looper has run.
		waitFor("row " + position, () -> rows().findViewHolderForAdapterPosition(position) != null);
		rows().findViewHolderForAdapterPosition(position).itemView.performClick();
		pump();
	}

	/** Long-presses row N and picks the context-menu item with that title, as a person would. */
	void contextMenu(int position, String title) {
		rows().scrollToPosition(position);
		pump();
		rows().findViewHolderForAdapterPosition(position).itemView.performLongClick();
		// The context menu shows as an AlertDialog whose list holds the MenuItems.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
				shadowOf(items).performItemClick(i);
				pump();
				return;
			}
		}
		throw new AssertionError("no context menu item " + title);
	}

	/** Taps the positive button of the dialog on top, as a person would. */
	void tapOk() {
		// button1 is the dialog's positive button.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		pump();
	}

	/** What the screen shows, as text. */
	String describe() {
		StringBuilder out = new StringBuilder(String.valueOf(activity.getTitle())).append('\n');
		RecyclerView rows = rows();
		for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			View mark = row.findViewById(app.getResources().getIdentifier("row_state", "id", PACKAGE));
			// A row is marked "> " when its row_state view is shown.
			out.append(mark != null && mark.isShown() ? "  > " : "    ").append(texts(row)).append('\n');
		}
		out.append("controls:");
		for (String control : new String[] {"prev", "play", "pause", "next", "indicator_shuffle", "indicator_repeat"}) {
			ImageView button = view(control);
			if (button != null && button.isShown()) {
				out.append(' ').append(control);
			}
		}
		SeekBar seekBar = view("seekbar");
		if (seekBar != null) {
			out.append(" seekbar ").append(seekBar.isEnabled() ? "on " : "off ")
					.append(seekBar.getProgress()).append('/').append(seekBar.getMax());
		}
		out.append("\ntrack: ").append(text("track_title")).append("  ").append(text("time_current"))
				.append(" / ").append(text("time_total"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("\ndialog: ").append(texts(dialog.getWindow().getDecorView()));
		}
		// Peeking leaves the intent in place, so describing the screen changes nothing.
		Intent started = shadowOf(app).peekNextStartedActivity();
		if (started != null) {
			out.append("\nstarted: ").append(started.getAction()).append(' ').append(started.getExtras());
		}
		if (ShadowToast.getLatestToast() != null) {
			out.append("\ntoast: ").append(ShadowToast.getTextOfLatestToast());
		}
		return out.toString();
	}

	private String text(String idName) {
		TextView view = view(idName);
		// "" when there is no such view, "(hidden)" when it is invisible or gone.
		return view == null ? "" : view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			return view.isShown() ? ((TextView) view).getText().toString() : "";
		}
		StringBuilder out = new StringBuilder();
		// A view that is neither a TextView nor a ViewGroup gives "".
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = texts(((ViewGroup) view).getChildAt(i));
			if (!text.isEmpty()) {
				out.append(out.length() == 0 ? "" : " | ").append(text);
			}
		}
		return out.toString();
	}

	/** Draws the window as the screen shows it (native graphics mode) into a PNG file. */
	void screenshot(File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		// The window must be laid out: a width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * The activity's managed dialogs as Android has them (robolectric.properties names this shadow): showDialog calls
	 * onPrepareDialog each time, and dismissDialog and removeDialog dismiss, as the framework's own code does.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// @Direct calls the framework's own Activity code, not this shadow, so there is no
			// recursion.
			return reflector(Framework.class, realActivity).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(Framework.class, realActivity).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Framework.class, realActivity).removeDialog(id);
		}

		@ForType(Activity.class)
		interface Framework {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}
	}

	/** The device's media store: it takes in rows and tells their type. */
	public static class MediaStore extends ContentProvider {
		private int rows;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// Every row is reported as WAV.
			return "audio/x-wav";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Rows are numbered from 1 in the order they come in; delete, query and update do
			// nothing.
			return Uri.withAppendedPath(uri, String.valueOf(++rows));
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	// the media, as a device holds it

	private static List<String> audioAssets;

	/** The bundled sound files (the apk is the same for all the runs in this JVM, so they are listed once). */
	private List<String> audioAssets(String path) throws IOException {
		// Only the top-level list is kept; the calls for folders within it always list afresh.
		if (path.isEmpty() && audioAssets != null) {
			return audioAssets;
		}
		List<String> found = new ArrayList<>();
		for (String name : app.getAssets().list(path)) {
			String child = path.isEmpty() ? name : path + "/" + name;
			// A name with an audio extension is a file; any other name is listed as a folder.
			if (name.matches(".*\\.(wav|mp3|ogg|m4a)")) {
				found.add(child);
			}
			else {
				found.addAll(audioAssets(child));
			}
		}
		if (path.isEmpty()) {
			audioAssets = found;
		}
		return found;
	}

	private void registerAssets() throws IOException {
		for (String path : audioAssets("")) {
			byte[] bytes;
			try (InputStream in = app.getAssets().open(path)) {
				bytes = in.readAllBytes();
			}
			try (AssetFileDescriptor fd = app.getAssets().openFd(path)) {
				// Registered both as the asset descriptor and as descriptor, offset and length, so
				// either way of opening the asset finds its info; both map to "apk@" plus the
				// offset.
				register(DataSource.toDataSource(fd), path, bytes);
				register(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), path, bytes);
			}
		}
	}

	/** A file's duration read from it, and the tags that a device would read from it (these files carry none). */
	private static void register(DataSource source, String path, byte[] bytes) {
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(waveDuration(bytes), 0));
		String[] names = path.split("/");
		// The title is the last part of the path, so "www/remote.wav" gives "remote.wav"; no genre
		// is set, so it reads as null.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, names[names.length - 1]);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
	}

	private ShadowMediaPlayer.MediaInfo writtenFile(DataSource source) {
		// The places the app writes to; a root that is null is skipped by find.
		File[] roots = {app.getFilesDir(), app.getCacheDir(), app.getExternalCacheDir(), app.getExternalFilesDir(null),
				Environment.getExternalStorageDirectory()};
		for (File root : roots) {
			File file = find(root, source);
			if (file != null) {
				try {
					return new ShadowMediaPlayer.MediaInfo(waveDuration(Files.readAllBytes(file.toPath())), 0);
				}
				catch (IOException e) {
					// A file that cannot be read gives no media info.
					return null;
				}
			}
		}
		return null;
	}

	private static File find(File dir, DataSource source) {
		File[] files = dir == null ? null : dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			File found = files[i].isDirectory() ? find(files[i], source)
					: source.equals(DataSource.toDataSource(files[i].getPath()))
					|| source.equals(DataSource.toDataSource(Uri.fromFile(files[i]).toString())) ? files[i] : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A RIFF/WAVE file's duration in ms, or -1 if it is none. */
	static int waveDuration(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		// Bytes 0 to 3 must be "RIFF" and bytes 8 to 11 "WAVE".
		if (bytes.length < 12 || !"RIFFWAVE".equals(chunkId(bytes, 0) + chunkId(bytes, 8))) {
			return -1;
		}
		int byteRate = 0;
		long dataSize = -1;
		// Each chunk is a 4-byte id and a 4-byte little-endian size, then a body padded to even
		// length: a 15-byte body puts the next chunk 24 bytes on.
		for (int at = 12; at + 8 <= bytes.length; at += 8 + buffer.getInt(at + 4) + (buffer.getInt(at + 4) & 1)) {
			if (chunkId(bytes, at).equals("fmt ")) {
				// The byte rate sits 8 bytes into the fmt body.
				byteRate = buffer.getInt(at + 16);
			}
			else if (chunkId(bytes, at).equals("data")) {
				dataSize = buffer.getInt(at + 4);
			}
		}
		// dataSize is a long, so times 1000 cannot overflow: 88200 bytes at 44100 bytes a second
		// give 2000 ms.
		return byteRate <= 0 || dataSize < 0 ? -1 : (int) (dataSize * 1000 / byteRate);
	}

	private static String chunkId(byte[] bytes, int at) {
		return new String(bytes, at, 4, StandardCharsets.US_ASCII);
	}

	private static java.net.URI resource(String path) {
		try {
			// The resource must be a plain file on disk, since its folder is listed as a File.
			return Host.class.getResource(path).toURI();
		}
		catch (java.net.URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		}
		catch (InterruptedException e) {
			// Sets the interrupt flag again so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
