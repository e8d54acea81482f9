/*
 * Runs a service that keeps a map from audio URIs to downloaded local files and hands the work to
 * separate services that download files, save or load the map under a named cache file, and update
 * a cache file that is not the current one. Requests come in as intents through onStartCommand or
 * as direct calls from bound clients. Each request starts a worker with an explicit intent and
 * records the file name or URI it is working on. Workers report back through local broadcasts,
 * which the four inner receivers handle by updating item status, the pending-URI set and the
 * activeDownloads counter; that counter decides when the service leaves the foreground. Maps are
 * shared across instances through a static table keyed by cache file name, and each outcome is
 * sent again as a local AudioCache broadcast.
 */
package com.torbelio.poussi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the AudioCacheManager methods directly, and the same instance also serves
 * started intents, so both paths share one cacheMap, one pending set and one foreground counter.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Passed as the size to every AudioCacheMap this class creates. It is static and not final,
     * and getDefaultCacheSize returns it to code in the same package.
     */
    private static int DEFAULT_CACHE_SIZE = 1024;
    static int getDefaultCacheSize() { return DEFAULT_CACHE_SIZE; }

    /**
     * Wall-clock millisecond stamps that hasPendingChanges compares: a status change at 5000 after
     * a completed save at 4000 means the map needs saving again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Counts foreground entries. showForegroundNotification raises it once for each startDownload
     * call that passes the pending check. The finish handlers or hideForegroundNotification lower
     * it, and it is clamped at zero before stopForeground.
     */
    private int activeDownloads;
    /**
     * URIs whose download has started or been announced and has not finished. The set is left null
     * when empty instead of being an empty set, so every removal site sets it back to null after
     * the last URI leaves.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file that cacheMap belongs to. It is the default name for save and load
     * requests, and it is the tag compared against AUDIO_CACHE_FILENAME in downloader broadcasts.
     */
    String currentFilename = "";
    /**
     * Name of the file a saver is writing, or empty when no save is running. startSaver refuses
     * another save with the same name until a saver broadcast for that name clears it.
     */
    private String savingFilename;
    /**
     * Name of the file a loader is reading, or empty. startLoader refuses a duplicate load of the
     * same name, and the loader receiver clears it when that load finishes.
     */
    private String loadingFilename;
    /**
     * When a save finishes, is cancelled or fails, the saver receiver starts a loader for this
     * name and then empties it. Empty means no load is waiting.
     */
    private String queuedLoadFilename = "";

    /**
     * Static table from cache file name to map. registerCacheMap creates it on first use, and
     * every instance of the service in the process shares it. ConcurrentHashMap rejects null keys
     * and values, so the register and lookup methods filter them out first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is created and registered once in onCreate behind a null check, then
     * unregistered and set to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so the progress handler edits the same builder that started the
     * foreground notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Turns a delete result from an AudioCacheMap into either a DELETED broadcast or an ERROR
     * broadcast that names the path. It is attached to every map this service creates or adopts.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String file, String path, boolean success) {
            if (success)
                AudioCacheService.this.broadcastDeleted(file, path);
            else
                AudioCacheService.this.broadcastErrorMessage(file, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * This initializer runs before onCreate. deleteCallback is declared above, so it is already
     * set here, but statusCallback is declared below and is still null at this point.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, this.deleteCallback);
    /**
     * Set as the status listener of the current map. Each change stamps lastChangeTime, which
     * makes hasPendingChanges true, then sends STATUS_CHANGE and passes the change on to
     * statusListener when one is set.
     */
    private AudioCacheManager.StatusListener statusCallback = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, status);
            if (AudioCacheService.this.statusListener != null)
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
        }
    };
    /**
     * Optional second listener. When it is null, only the local broadcast is sent.
     */
    private AudioCacheManager.StatusListener statusListener;

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Gives NetworkHelper this context before startDownload calls NetworkHelper.isAvailable.
        NetworkHelper.setContext(this);
        // The folder is set statically on AudioCacheMap and lies under the app-private files
        // directory. startDownload creates it with mkdirs before each download.
        AudioCacheMap.setFolder(new File(getFilesDir(), "audio_cache").getPath());

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 onward. The id audio_cache must match the
        // one in getNotificationBuilder. Low importance, no lights, no vibration, no badge and a
        // hidden lock-screen entry keep the progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            ch.setShowBadge(false);
            ch.enableLights(false);
            ch.enableVibration(false);
            notificationManager.createNotificationChannel(ch);
        }

        // Replaces a missing map or the shared EMPTY instance, so the listener set on the next
        // line never lands on EMPTY.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, this.deleteCallback);
        }
        // The listener is set here and not in the field initializer, because statusCallback was
        // still null when cacheMap was initialized.
        this.cacheMap.statusListener = statusCallback;

        // Listens for all five FileDownloader outcomes through LocalBroadcastManager, so only
        // broadcasts from inside this process arrive. An intent with no categories still matches a
        // filter that lists DEFAULT.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torbelio.poussi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torbelio.poussi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torbelio.poussi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.torbelio.poussi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torbelio.poussi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torbelio.poussi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torbelio.poussi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torbelio.poussi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(this.saverReceiver, filter);
            // Reset when the receiver is registered, so a new instance accepts a save under any
            // name.
            this.savingFilename = "";
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torbelio.poussi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torbelio.poussi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.torbelio.poussi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torbelio.poussi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
            // Reset when the receiver is registered, so a new instance accepts a load of any name.
            this.loadingFilename = "";
        }

        // Receives results from AudioCacheUpdater, which the downloader receiver starts for
        // downloads tagged with another cache file.
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torbelio.poussi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.torbelio.poussi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.torbelio.poussi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the action string. START and SET_ITEM only make sure the service is running.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.torbelio.poussi.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("com.torbelio.poussi.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.torbelio.poussi.extra.FILENAME");
            // An empty or missing FILENAME extra falls back to currentFilename. If both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
                filename = this.currentFilename;
            // With ONLY_IF_CHANGED set, a save is requested only when a status has changed since
            // the last completed save. Without it, a save is always requested, and startSaver can
            // still refuse it.
            if (!intent.getBooleanExtra("com.torbelio.poussi.extra.ONLY_IF_CHANGED", false) || this.hasPendingChanges())  // Quick check
                saveFile(filename);
        } else if (action.equals("com.torbelio.poussi.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.torbelio.poussi.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
                filename = this.currentFilename;
            startLoader(filename);
        } else if (action.equals("com.torbelio.poussi.AudioCache.action.SET_ITEM")) {
            // do nothing
        } else if (action.equals("com.torbelio.poussi.AudioCache.action.DOWNLOAD")) {
            // FROM_URI is both the download source and the cache key. A missing URI makes
            // startDownload enter and then leave the foreground and return false.
            String uri = intent.getStringExtra("com.torbelio.poussi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torbelio.poussi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torbelio.poussi.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torbelio.poussi.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.torbelio.poussi.AudioCache.action.DELETE")) {
            deleteFromCache(intent.getStringExtra("com.torbelio.poussi.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Raises the counter and posts under a fixed id, so repeated calls replace one notification
     * instead of adding new ones.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Undoes showForegroundNotification for a request that starts no download.
     */
    private void hideForegroundNotification() {
        // Decrements first and then clamps: from 1 it drops to 0 and leaves the foreground, while
        // from 3 it drops to 2 and the notification stays.
        if (--this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Saves under currentFilename only when changes are pending. It is called when the last
     * counted download ends and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {  // Quick check
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Requests a save without checking for changes. startSaver's own rules still apply.
     */
    final void saveFile(final String filename) {
        startSaver(filename, cacheMap);
    }

    private void startSaver(final String filename, final AudioCacheMap cacheMap) {
        // Skips empty names, a null map, and a name whose save is already running, so repeated
        // requests during a save start no second saver. The map is registered under the name
        // first, so getCacheMap(filename) returns it from then on.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.torbelio.poussi.extra.FILENAME", filename);
            savingFilename = filename;
            // Started as a foreground service. On API 26 and later, the started service must call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(final String filename) {
        // Ignores empty names and the name already being loaded. AudioCacheLoader starts as an
        // ordinary service, and a queued load of the same name is cleared so that it does not run
        // a second time.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.torbelio.poussi.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedLoadFilename)) queuedLoadFilename = "";
        }
    }

    /**
     * A null map removes the entry. Null or empty names do nothing, and the table is created on
     * the first call.
     */
    public static void registerCacheMap(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (map != null)
                cacheMaps.put(filename, map);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * If no map is registered for filename, this starts with a new empty map, registers it and
     * starts a loader; the LOADED broadcast later calls back here and finds the registered map. If
     * one exists, this adopts it, rebinds its listeners to this service and, with mergeOld, merges
     * the previous map into it.
     */
    final void setCurrentFile(final String filename, final boolean mergeOld) {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, this.deleteCallback);
            cacheMap.statusListener = statusCallback;
            AudioCacheService.registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            map.deleteListener = deleteCallback;
            map.statusListener = statusCallback;
            // The identity check stops a map from merging into itself when the same file is set
            // again.
            if (mergeOld && this.cacheMap != null && map != this.cacheMap)
                map.mergeFrom(this.cacheMap);
            this.cacheMap = map;
        }
        // Set in both branches. Downloads started after this carry the name as
        // AUDIO_CACHE_FILENAME.
        this.currentFilename = filename;
    }

    private boolean hasPendingChanges() {
        // Strictly greater: when a change and a save share the same millisecond, the change counts
        // as saved.
        return (this.lastChangeTime > this.lastSaveTime);
    }

    private void addPendingDownload(String uri) {
        // Created lazily, because the removal sites set the field back to null when the set
        // empties.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    final boolean isPendingDownload(String item) {
        // Returns false for a null item or when no downloads are pending.
        return pendingDownloads != null && item != null && pendingDownloads.contains(item);
    }

    /**
     * Plain download: no overwrite, no autoplay, no autoplay intent.
     */
    public final boolean download(String uri) { return startDownload(uri, false, false, null); }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Ongoing with only-alert-once: progress updates rebuild this shared builder without
        // alerting again. Text and progress set by the progress handler stay on the builder for
        // later builds until changed.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or
     * handed to FileDownloader. Returns false when there is no map, the URI is empty, or
     * NetworkHelper reports no network.
     */
    public final boolean startDownload(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPendingDownload(uri)) return true;  // Already queued/downloading
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
        // Enters the foreground before any other check. Each entry raises activeDownloads, and the
        // finish, cancel and error handlers lower it, or hideForegroundNotification where no
        // download starts.
        showForegroundNotification(notificationBuilder.setContentText("").build());
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            // Unless overwrite is set, a cached entry whose file still exists is marked READY and
            // reported as ALREADY_IN_CACHE. If the file is gone, the code falls through to a fresh
            // download.
            if (!overwrite && this.cacheMap.isCached(uri)) {
                String path = this.cacheMap.getFilePath(uri);
                if (new File(path).exists()) {
                    this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    hideForegroundNotification();
                    return true;
                }
            }
            if (NetworkHelper.isAvailable()) {
                // The QUEUED status goes through statusCallback, which stamps lastChangeTime, so
                // the map counts as changed even before the download begins.
                this.cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                new File(this.cacheMap.getFolder()).mkdirs();
                // A new path is generated and stored on each download, replacing any earlier one.
                // TO_PATH is then read back from the map, so the downloader writes where the map
                // points.
                final String filepath = this.cacheMap.generateFilePath(uri);
                this.cacheMap.setFilePath(uri, filepath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.torbelio.poussi.extra.FROM_URI", uri);
                intent.putExtra("com.torbelio.poussi.extra.TO_PATH", this.cacheMap.getFilePath(uri));
                intent.putExtra("com.torbelio.poussi.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.torbelio.poussi.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file, so the receiver can tell whether
                // currentFilename has changed before the download ends.
                intent.putExtra("com.torbelio.poussi.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.torbelio.poussi.extra.TIMESTAMP", System.currentTimeMillis() );
                if (autoplayIntent != null) intent.putExtra("com.torbelio.poussi.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.torbelio.poussi.extra.OVERWRITE", false);
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.torbelio.poussi.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(intent);
                // Marked pending after the service starts, so a second call for the same URI
                // returns at the first check.
                addPendingDownload(uri);
                return true;
            }
        }
        // Reached when there is no map, the URI is empty, or there is no network. The foreground
        // entry made above is undone here.
        hideForegroundNotification();
        return false;
    }

    /**
     * Returns true whenever the URI is cached, even when its path is empty and nothing is deleted.
     * A file still on disk is deleted by a FileDeleteTask, and the map changes only if deletion
     * succeeds. A file already gone is just marked not downloaded and READY.
     */
    public final boolean deleteFromCache(String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            if (this.cacheMap.isCached(uri)) {
                final String filepath = this.cacheMap.getFilePath(uri);
                if (filepath != null && filepath.length() > 0) {
                    File f = new File(filepath);
                    if (f.exists()) {
                        // The callback captures uri and filepath. It reads cacheMap when it runs,
                        // not when the delete started.
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onDeleted(boolean result)
                            {
                                if (result) {
                                    AudioCacheService.this.cacheMap.setDownloaded(uri, false);
                                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                                    broadcastDeleted(uri, filepath);
                                } else {
                                    broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filepath));
                                }
                            }
                        }).execute(filepath);
                    } else {
                        this.cacheMap.setDownloaded(uri, false);
                        this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * These accessors fall back when cacheMap is null, as it is after onDestroy: an empty string,
     * CacheItem.empty() or false.
     */
    public final String getCacheFolder() { return (this.cacheMap != null) ? this.cacheMap.getFolder() : ""; }

    public final CacheItem getCacheItem(final String key) { return (this.cacheMap != null) ? this.cacheMap.getItem(key) : CacheItem.empty(); }

    public final boolean isDownloaded(final String key) { return (this.cacheMap != null) ? this.cacheMap.contains(key) : false; }

    public final boolean isCached(final String key) { return (this.cacheMap != null) ? this.cacheMap.isCached(key) : false; }

    /**
     * The pinned flag is stored through the map's setDownloaded.
     */
    public final void setPinned(final String key, final boolean pinned) {
        if (this.cacheMap != null) this.cacheMap.setDownloaded(key, pinned);
    }

    public final void setProgress(final String key, final int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    public final void setStatus(final String key, final CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    public final void setProgressAndStatus(final String key, final int progress, final CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setProgressAndStatus(key, progress, status);
    }

    public final String getFilePath(final String uri) { return (cacheMap != null) ? cacheMap.getFilePath(uri) : ""; }

    public final String getFileName(final String uri) { return (cacheMap != null) ? cacheMap.getFileName(uri) : ""; }

    /**
     * Handles FileDownloader broadcasts. Each branch acts only when the broadcast carries the
     * current cache file or the URI is in the current map. Finish, cancel and error lower
     * activeDownloads only when counted, meaning the broadcast is tagged with the current file or
     * the URI is still pending. The last counted one saves pending changes and leaves the
     * foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String filename = intent.getStringExtra("com.torbelio.poussi.extra.AUDIO_CACHE_FILENAME");
            // A broadcast without the filename extra is treated as belonging to another cache
            // file.
            final boolean isCurrentFile = (filename != null && filename.equals(currentFilename));
            if ("com.torbelio.poussi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.torbelio.poussi.extra.FROM_URI");
                // Also adds the URI to the pending set, so a download known only from its
                // broadcast is still counted when it ends.
                if (uri != null && uri.length() > 0 && (isCurrentFile || cacheMap.contains(uri))) {
                    String path = intent.getStringExtra("com.torbelio.poussi.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(uri);
                    broadcastDownloading(uri, path);
                }
            }
            if ("com.torbelio.poussi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.torbelio.poussi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean counted = false;
                    // Updates the map for the current file or for a URI the current map knows
                    // about, fires autoplay, clears the pending entry, sends DOWNLOADED and then
                    // balances the foreground count.
                    if (isCurrentFile || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.torbelio.poussi.extra.TO_PATH");
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.torbelio.poussi.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torbelio.poussi.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // A cancelled PendingIntent is ignored, and the download still
                                // counts as finished.
                                try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Computed before the URI is removed below. In the other order,
                        // isPendingDownload would always be false here.
                        counted = (isCurrentFile || isPendingDownload(uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);
                        // With two downloads running, the counter goes from 2 to 1 on the first
                        // and from 1 to 0 on the second, which saves pending changes before
                        // stopForeground.
                        if (counted) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Whichever way the check above went, a download tagged with another cache
                    // file is also sent to AudioCacheUpdater.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.torbelio.poussi.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            // Let the updater mark the item as downloaded in the other cache file
                            Intent i = new Intent("com.torbelio.poussi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras are copied first, so AUTOPLAY and
                            // AUTOPLAY_INTENT go along with the request. The explicit puts that
                            // follow then overwrite any copies with the same names.
                            if (intent != null) i.putExtras(intent.getExtras());
                            i.putExtra("com.torbelio.poussi.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.torbelio.poussi.extra.KEY", uri);
                            i.putExtra("com.torbelio.poussi.extra.PATH", path);
                            // Started as a foreground service, like the saver, so it may run while
                            // this service is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            // Updates only the notification, not the map. The text is the part after the last
            // separator: for /files/audio_cache/a.mp3 it shows a.mp3, and a path with no separator
            // is shown whole.
            if ("com.torbelio.poussi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.torbelio.poussi.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || cacheMap.contains(uri))) {
                    long bytes = intent.getLongExtra("com.torbelio.poussi.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.torbelio.poussi.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.torbelio.poussi.extra.TO_PATH");
                    String text = "";
                    if (path != null) {
                        // A backslash is looked for only when the path has no forward slash.
                        int i = path.lastIndexOf('/'); if (i < 0) i = path.lastIndexOf('\\');
                        if (i >= 0) text = path.substring(i + 1); else text = path;
                    }
                    // When both byte counts are 0, as when the extras are missing, setProgress
                    // with indeterminate false shows no bar.
                    Notification notification = getNotificationBuilder().setContentText(text).setProgress((int) total, (int) bytes, false).build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // replaced in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.torbelio.poussi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.torbelio.poussi.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || cacheMap.contains(uri))) {
                    // Status becomes CANCELLED, and the pending entry and counter are settled only
                    // when the download is counted.
                    cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    boolean counted = (isCurrentFile || isPendingDownload(uri));
                    if (counted) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.torbelio.poussi.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.torbelio.poussi.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || cacheMap.contains(uri))) {
                    cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                    String errorMsg = intent.getStringExtra("com.torbelio.poussi.extra.ERROR_MESSAGE");
                    // With a message, sends ERROR carrying the message and the URI. Without one,
                    // broadcastError sends ERROR with an empty FILE.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.torbelio.poussi.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.torbelio.poussi.extra.ERROR_MESSAGE", errorMsg);
                        errorIntent.putExtra("com.torbelio.poussi.extra.FILE", uri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    // Same counting rule as DOWNLOADED: the status is changed for any matching
                    // broadcast, but the counter drops only for the current file or a pending URI.
                    boolean counted = (isCurrentFile || isPendingDownload(uri));
                    if (counted) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts for the name held in savingFilename, so results of other saves are
     * ignored. Each outcome clears savingFilename, which allows the next save, and starts any
     * queued load. Only SAVED stamps lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torbelio.poussi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.torbelio.poussi.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the saver reports success, so hasPendingChanges stays false
                    // until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            if ("com.torbelio.poussi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torbelio.poussi.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            if ("com.torbelio.poussi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torbelio.poussi.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED either installs the map for the current file or, with MERGE_AND_DELETE, merges the
     * current map into the one loaded for another file, adopts it under currentFilename, deletes
     * that file and forgets its name. Other outcomes clear loadingFilename when they match it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torbelio.poussi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.torbelio.poussi.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.torbelio.poussi.extra.MERGE_AND_DELETE", false);
                if (filename != null && filename.length() > 0) {
                    if (!merge) {
                        // A plain load is used only if its file is still the current one.
                        if (filename.equals(currentFilename)) {
                            // Passing true merges the entries of the map in use before the load
                            // into the loaded map.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedLoadFilename)) queuedLoadFilename = "";
                            lastChangeTime = System.currentTimeMillis();  // Assume resources changed
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    } else {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap removedMap = AudioCacheService.getCacheMap(filename);
                            if (removedMap != null) {
                                removedMap.deleteListener = deleteCallback;
                                removedMap.statusListener = statusCallback;
                                // The current map's entries are merged into the other file's map,
                                // which then becomes current and is registered under
                                // currentFilename. The other name is removed below, so the map
                                // remains only under the current name.
                                if (removedMap != cacheMap && cacheMap != null)
                                    removedMap.mergeFrom(cacheMap);
                                cacheMap = removedMap;
                                AudioCacheService.registerCacheMap(currentFilename, cacheMap);

                                // Delete the merged cache file
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The result of the delete is ignored.
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                // Records the merged file as not found in preferences, whether or
                                // not the file existed on disk.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);
                                // Send LOADED with the merged file's name, not currentFilename.
                                lastChangeTime = System.currentTimeMillis();  // Assume resources changed
                                broadcastLoaded(filename);
                            }
                        }
                    }
                }
            }
            if ("com.torbelio.poussi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torbelio.poussi.extra.FILENAME");
                // Only a cancel for the file being loaded is reported, and it frees the name for
                // another load.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.torbelio.poussi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.torbelio.poussi.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.torbelio.poussi.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is only recorded in preferences, with no
                // broadcast. Otherwise, ERROR is sent if the missing file is the one being loaded.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.torbelio.poussi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torbelio.poussi.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.torbelio.poussi.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads produce no broadcast.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, keyed by KEY instead of FROM_URI. SAVED fires autoplay
     * and always sends DOWNLOADED. Only a URI that is still pending lowers activeDownloads, so an
     * updater result for a download the downloader receiver already counted is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torbelio.poussi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.torbelio.poussi.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.torbelio.poussi.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.torbelio.poussi.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.torbelio.poussi.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The pending check runs before the URI is removed, and it decides whether
                    // this result is counted.
                    if (isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(uri, path);
                }
            }
            if ("com.torbelio.poussi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.torbelio.poussi.extra.KEY");
                // Cancel and error only settle the pending entry and the counter. No broadcast is
                // sent.
                if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.torbelio.poussi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.torbelio.poussi.extra.KEY");
                if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Unregisters the receivers first, so no worker results arrive during teardown, then saves,
     * detaches the listeners and drops the map.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing this before saveIfChanged below keeps a running save of the same name from
            // blocking the final save.
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Goes through startSaver, which registers the map in the static table, so getCacheMap
        // still returns it by name after cacheMap is set to null here.
        saveIfChanged();
        if (this.cacheMap != null) {
            // The map outlives this instance in the static table. Clearing its listeners stops
            // later changes from calling back into this destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) { return true; }

    /**
     * Each broadcast helper sends a local AudioCache broadcast with the DEFAULT category. URI
     * events carry FROM_URI and TO_PATH, and cache-file events carry FILENAME.
     */
    final void broadcastDownloading(String fromUri, String toFilename) {
        Intent intent = new Intent();
        intent.setAction("com.torbelio.poussi.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbelio.poussi.extra.FROM_URI", fromUri);
        intent.putExtra("com.torbelio.poussi.extra.TO_PATH", toFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toFilename) {
        Intent intent = new Intent();
        intent.setAction("com.torbelio.poussi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbelio.poussi.extra.FROM_URI", fromUri);
        intent.putExtra("com.torbelio.poussi.extra.TO_PATH", toFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toFilename) {
        Intent intent = new Intent();
        intent.setAction("com.torbelio.poussi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbelio.poussi.extra.FROM_URI", fromUri);
        intent.putExtra("com.torbelio.poussi.extra.TO_PATH", toFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torbelio.poussi.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbelio.poussi.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torbelio.poussi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbelio.poussi.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS is sent as the enum's name() string, so receivers can map it back with
     * CacheItem.Status.valueOf.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.Status cacheStatus) {
        Intent intent = new Intent();
        intent.setAction("com.torbelio.poussi.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbelio.poussi.extra.STATUS", cacheStatus.name());
        intent.putExtra("com.torbelio.poussi.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torbelio.poussi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbelio.poussi.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toFilename) {
        Intent intent = new Intent();
        intent.setAction("com.torbelio.poussi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbelio.poussi.extra.FROM_URI", fromUri);
        intent.putExtra("com.torbelio.poussi.extra.TO_PATH", toFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with FILE set to empty and no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torbelio.poussi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbelio.poussi.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.torbelio.poussi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbelio.poussi.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.torbelio.poussi.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Static, so it needs only a Context. It stores notfound_ followed by the file name as true in
     * the private preferences named AudioCacheService. Null or empty names are skipped, and apply
     * writes to disk asynchronously.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor e = sp.edit();
                if (e != null) {
                    e.putBoolean("notfound_" + filename, true);
                    e.apply();
                }
            }
        }
    }

}
