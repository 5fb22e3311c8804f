package com.BelvoBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.BelvoBex.Playlist.PlaylistExpander;
import com.BelvoBex.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 1. Загружает Плейлист из файла.
 * 2. Расширяет Плейлист по массивам из ресурсов.
 * 3. Сохраняет Плейлист в файл.
 * 4. Может отменять свои действия
 */
public class Audio238087_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, so the broadcast helpers below rely on it having run before onHandleIntent.
     */
    private LocalBroadcastManager localBroadcastManager;

    private static final String ACTION_PREFIX = "com.BelvoBex.Audio238087.PlaylistManager.";

    /**
     * Действия для входных намерений
     */
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    /**
     * Действия широковещательных намерений
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

    /**
     * Дополнительные поля входных намерений (для передачи откуда-то сюда)
     */
    static final String EXTRA_FILENAME = "com.BelvoBex.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";          // ID ресурсов-массивов строк
    static final String EXTRA_TITLES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";  // максимальный возраст файла с плейлистом
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // сохранить в файл после расширения

    /**
     * Дополнительные поля широковещательных намерений (передаются данные туда)
     */
    static final String EXTRA_PLAYLIST_ID = "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";  // идентификатор плейлиста
    static final String EXTRA_STATUS = "com.BelvoBex.PlaylistManager.extra.STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read or cancel these objects.
     */
    private volatile PlaylistLoader playlistFile;
    private volatile PlaylistExpander playlistBuilder;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent in onStartCommand, never reset here, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean canceled;

    /**
     * Текущий плейлист (загруженный или расширенный)
     */
    private static Playlist currentPlaylist;

    public Audio238087_PlaylistManager() {
        super("Audio238087_PlaylistManager");
    }

    /**
     * Удобная обёртка для создания Интена для удобного вызова
     * из внешних компонентов и для сокращения кода для Intent extra, что вставляется сюда
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        // The explicit component means only this service receives the intent, whatever the action
        // string is.
        final Intent result = new Intent(ACTION_LOAD, null, ctx, Audio238087_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 here turns off the age check; without the extra, onHandleIntent uses a default
        // of one day.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);   // 0 - без проверки возраста файла
        return result;
    }

    /**
     * Загрузка/чтение настроек из Shared Preferences
     * @return  статус из настроек или UNKNOWN
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences name is the prefix without its trailing dot, and writeStatus must use
        // exactly the same name or the status would be read from a different file.
        final SharedPreferences settings = ctx.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                final String statusText = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text is not a constant of
                // PlaylistStatus, for example after a constant is renamed.
                result = PlaylistStatus.valueOf(statusText);
            }
        }
        return result;
    }

    /**
     * Возвращает префикс для экшинов
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Загружает Плейлист из файла
     * @param filename имя файла
     * @param maxAgeMillis макимально допустимый возраст файла в мл.сек (0 - без проверки)
     * @return загруженный Плейлист или null
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Every early return gives null, which onHandleIntent treats as a failed load.
        Playlist result = null;

        playlistFile = new PlaylistLoader();
        if (playlistFile == null) return result;

        try {
            // Загрузить из файла, если есть
            final long now = System.currentTimeMillis();
            playlistFile.load(this, filename);

            // Файл есть. Проверяем на возможность загрузки
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                if (playlistFile.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            }

            // Файл загружен, проверяем на возраст
            final long age = now - playlistFile.timestamp;
            // A negative age means a timestamp in the future, which is treated as stale as well;
            // an age exactly equal to maxAgeMillis still passes. With a one-day limit, a file
            // saved 25 hours ago is STALE.
            if (maxAgeMillis > 0l && (age < 0l || age > maxAgeMillis)) {
                updateStatus(PlaylistStatus.STALE);
                return result;
            }

            // Parsing happens only after the age check, so a stale file is never parsed.
            result = playlistFile.createPlaylist(this);

            // Если успешно загружен, предаём в Сервис и сохраняем статус
            updateStatus(PlaylistStatus.FRESH);
            // The service is told before onHandleIntent sends its broadcast.
            AudioService.onPlaylistLoaded(result);

        } catch (FileNotFoundException e) {
            // Unlike the other branches, this one sets the field and writes it separately; the
            // effect is the same as updateStatus(NOT_FOUND).
            status = PlaylistStatus.NOT_FOUND;
            writeStatus("STATUS", status);
        } catch (IOException e) { e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Сохраняет Плейлист
     * @param p_playlist плейлист
     * @param filename имя файла
     */
    private void savePlaylist(final Playlist p_playlist, final String filename) {
        // Проверка
        if (p_playlist == null || filename == null || "".equals(filename)) {
            // The error broadcast reads the status field, so the status has to be updated before
            // broadcastError is called.
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the loader's state alone, so a save in
        // progress is not marked canceled.
        updateStatus(PlaylistStatus.SAVING);

        // Можно ли сохранить в файл?
        playlistFile = new PlaylistLoader(p_playlist);
        if (playlistFile == null) return;
        try {
            playlistFile.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) { e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Статус обновляется при каждом шаге алгоритма: при начале/конце загрузки из файла,
     * при начале/конце расширения, при начале/конце сохранения, и сохраняется в настройках
     */
    private void updateStatus(final PlaylistStatus p_status) {
        // The field and the stored preference are always updated together here, so readStatus from
        // another component sees the same value.
        status = p_status;
        writeStatus("STATUS", p_status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        // Широковещательное намерение, что Плейлист сохранён
        final Intent bi = new Intent();
        bi.setAction(BROADCAST_PLAYLIST_SAVED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(bi);
    }

    /**
     * Сохранение настроек в Shared Preferences
     */
    private void writeStatus(final String name, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
        if (settings == null) return;

        final SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;
        editor.putString(name, status.name());
        // commit writes synchronously, so the status is on disk before the next step or broadcast.
        editor.commit();
    }

    private void broadcastError(final String filename, final String playlistId) {
        // Широковещательное намерение, что попытка не удалась (загрузка, расширение, сохранения в файл)
        final Intent bi = new Intent();
        bi.setAction(BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // This takes the current status field, which callers set just before, so receivers can
        // tell which stage failed.
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) bi.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(bi);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Читает статус из настроек, поэтому работает, даже если Сервис не запущен
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        // Reading from preferences means a status left by a killed service, such as EXPANDING,
        // keeps being reported until something overwrites it.
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Читает статус из настроек, поэтому работает, даже если Сервис не запущен
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Читает статус из настроек, поэтому работает, даже если Сервис не запущен
     */
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Вызывается после завершения работы сервиса
     */
    @Override
    public void onDestroy() {
        // A load or parse still running when the service is destroyed is marked canceled, but not
        // during a save.
        if (this.status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = PlaylistLoader.LoadState.CANCELLED;
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
            playlistBuilder.cancel();

        super.onDestroy();
    }

    /**
     * Во входящем намерении содержится конкретное действие: Загрузка, Расширение или Сохранение
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is stored before the extras are checked, so it is visible to
            // isLoadingOrExpanding at once.
            updateStatus(PlaylistStatus.LOADING);
            final String path = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60l * 60l * 24l);
            Playlist result = null;
            if (path != null && !"".equals(path))
                // Настоящее действие
                result = loadPlaylist(path, maxAgeMillis);
            else {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(path, null);
                return;
            }
            // Cancellation takes priority over a successful result: the playlist is dropped and
            // only an error is broadcast.
            if (canceled || playlistFile != null && playlistFile.isCancelled()
                    || playlistBuilder != null && playlistBuilder.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(path, null);
                return;
            }
            if (result != null) {
                if (result != null) {
                    // Широковещательное намерение, что Плейлист загружен
                    final Intent bi = new Intent();
                    bi.setAction(BROADCAST_PLAYLIST_LOADED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static current playlist is replaced only after a successful,
                    // non-canceled load.
                    currentPlaylist = result;
                    bi.putExtra(EXTRA_FILENAME, path);
                    bi.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    localBroadcastManager.sendBroadcast(bi);
                }
            } else { // если был ошибок (напр. файл не найден)
                final Intent bi = new Intent();
                bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                // This carries the status set inside loadPlaylist, such as NOT_FOUND, STALE or
                // ERROR_LOADING.
                bi.putExtra(EXTRA_STATUS, status.name());
                bi.putExtra(EXTRA_FILENAME, path);
                localBroadcastManager.sendBroadcast(bi);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            updateStatus(PlaylistStatus.EXPANDING);
            { // Настоящее действие
            // A local copy is taken because another component can replace the static field while
            // this runs.
            final Playlist loadedPlst = currentPlaylist;
            if (loadedPlst == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = loadedPlst.id;
            // A missing extra gives 0, which is not a valid resource id; getStringArray throws
            // Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String path = intent.getStringExtra(EXTRA_FILENAME);
            // A null path passes this "" check, so saveAfterExpanding can be true with a null
            // path; savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = ! "".equals(path)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist result = null;             // локальный объект
            // With the flag set, no expansion takes place.
            if (canceled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if (loadedPlst != null) {

                final Resources resources = getResources();
                if (resources != null) {
                    playlistBuilder = new PlaylistExpander(loadedPlst.id, loadedPlst.name);
                    if (playlistBuilder != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Поля, копируемые из загруженного Плейлиста
                        playlistBuilder.folder = loadedPlst.folder;
                        playlistBuilder.ownerClassName = loadedPlst.ownerClassName;
                        playlistBuilder.source = loadedPlst.source;
                        playlistBuilder.shuffleMode = loadedPlst.shuffleMode;
                        playlistBuilder.repeatMode = loadedPlst.repeatMode;
                        result = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (result != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // The service, the broadcast and currentPlaylist all get the expanded result.
                    AudioService.onPlaylistExpanded(result);  // передаём в Сервис
                    if (result != null) {
                        // Широковещательное намерение, что Плейлист расширен
                        final Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        bi.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        localBroadcastManager.sendBroadcast(bi);
                    }
                    // The save runs only after the EXPANDED broadcast, so receivers get the
                    // expanded playlist before the save finishes or fails.
                    if (saveAfterExpanding) savePlaylist(result, path);
            } else { // если произошла ошибка
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            }
        }
        else if (ACTION_SAVE.equals(action))
        { // Настоящее действие
            updateStatus(PlaylistStatus.SAVING);
            // The filename is passed unchecked; savePlaylist rejects a null or empty name.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Отмена обрабатывается в onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel is handled here on the main thread, because onHandleIntent only runs after the
        // current intent has finished and so could not interrupt it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            canceled = true;
            if (playlistFile != null)
                playlistFile.state = PlaylistLoader.LoadState.CANCELLED;
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels any loader or expander that is still
            // running.
            stopSelf();
        }
        // The cancel intent is still queued, so it reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
