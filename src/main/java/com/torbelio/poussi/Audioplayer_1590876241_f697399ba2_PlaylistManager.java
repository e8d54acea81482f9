/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action to loadPlaylist or savePlaylist, or expands the current playlist from string-array
 * resources; a successful load or expansion replaces the static current playlist and notifies
 * AudioService. Each status change is stored both in a field and in private SharedPreferences, so
 * the static isExpanding-style helpers can query progress from other components. A CANCEL intent
 * is handled on the main thread in onStartCommand, marking the running loader or expander
 * cancelled while the worker is still busy.
 */
package com.torbelio.poussi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590876241_f697399ba2_PlaylistManager extends IntentService {

    /**
     * Shared by all callers through the static accessors; this service replaces it only after a
     * load or expansion succeeds, so a failed or cancelled request leaves the previous playlist in
     * place.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send its name,
     * so the status has to be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and checked by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Common prefix of the intent actions, the broadcast actions and the preferences file name;
     * getActionPrefix exposes it with the class segment for receivers.
     */
    private static final String ACTION_PREFIX = "com.torbelio.poussi.Audioplayer_1590876241_f697399ba2.";
    private static final String STATUS_FIELD = "STATUS";

    // Intent actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";

    // Broadcast actions
    private static final String ACTION_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPANDED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";

    // Extras
    private static final String EXTRA_FILENAME = "com.torbelio.poussi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.torbelio.poussi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torbelio.poussi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbelio.poussi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbelio.poussi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbelio.poussi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.torbelio.poussi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.torbelio.poussi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE = "com.torbelio.poussi.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public Audioplayer_1590876241_f697399ba2_PlaylistManager() {
        super("Audioplayer_1590876241_f697399ba2_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is not marked cancelled while the status is SAVING, so the
        // loader of an ongoing save keeps its state.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.state == Playlist.PlaylistLoader.State.PENDING
                || loader.state == Playlist.PlaylistLoader.State.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((expander != null)
                && (expander.state == Playlist.PlaylistExpander.State.PENDING
                || expander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so cancellation reaches the
        // loader or expander the worker is using right now instead of waiting behind it; the
        // CANCEL intent still goes on to super and is then ignored by onHandleIntent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000*60*60*24 = 86,400,000 ms; a value of 0 or less turns the age
                // check off in loadPlaylist, as createLoadIntent does.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24); // 24h by default

                // A null or empty filename skips loading and reports ERROR_LOADING; the filename
                // extra is only added when it is non-null.
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(
                            filename,
                            maxAge
                    );

                    // Cancellation is tested before the result, so a request cancelled mid-load
                    // reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        final Intent loadBroadcastIntent = new Intent();
                        loadBroadcastIntent.setAction(ACTION_LOADED);
                        loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist see the new one.
                        setCurrentPlaylist(loadedPlaylist);
                        loadBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        loadBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadBroadcastIntent);
                    } else {
                        // A null result without cancellation carries the status loadPlaylist left:
                        // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
                        // reported FAILED.
                        final Intent loadBroadcastIntent = new Intent();
                        loadBroadcastIntent.setAction(ACTION_NOT_LOADED);
                        loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        loadBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadBroadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    final String expandedPlaylistId = playlist.id;

                    // Missing extras default to 0, which is passed to getStringArray unchanged.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The expander is stored in the field before the long expand call so a
                            // CANCEL arriving meanwhile can reach it; it takes the id and version
                            // of the current playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.version);
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The volatile field is read once so the metadata copy and the expand
                            // call all work on the same object.
                            final Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.title = playlist.title;
                            currentExpander.description = playlist.description;
                            currentExpander.subtitle = playlist.subtitle;
                            currentExpander.artwork = playlist.artwork;
                            expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }

                    // Checked after expand returns, because a cancel from onStartCommand only
                    // changes the expander's state; a cancelled expansion is never made current.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which becomes current just
                        // below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent expandBroadcastIntent = new Intent();
                        expandBroadcastIntent.setAction(ACTION_EXPANDED);
                        expandBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        expandBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandBroadcastIntent);
                        // The save runs on the same worker thread after EXPANDED is broadcast, so
                        // receivers see EXPANDED before SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(
                                    expandedPlaylist,
                                    filename
                            );
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current at this moment; if none is, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand

            }
        }
    }

    /**
     * Returns a playlist only when the loader finished uncancelled, not FAILED, and within maxAge;
     * stale, missing and unreadable files set their own status, while cancel and FAILED leave
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        long creationTimestamp;
        long now;
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        try {
            // now is taken before loading, so time spent reading the file does not count against
            // maxAge.
            now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.State.FAILED) {
                playlist = null;
            } else {
                creationTimestamp = loader.timestamp;
                // Age is now minus the loader's timestamp. With maxAge 86,400,000 a file stamped
                // 25 hours ago has age 90,000,000 and is STALE; a timestamp in the future gives a
                // negative age and is STALE too.
                if ((maxAge > 0) && ((now - creationTimestamp < 0) || (now - creationTimestamp > maxAge))) {
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent makes the playlist current
                    // and broadcasts LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }

        } catch (FileNotFoundException fnfex) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // report NOT_FOUND separately from ERROR_LOADING.
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioex) {
            playlist = null;
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename reports ERROR_SAVING without touching
        // storage.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader for writing and stored in the field; the SAVING
            // status keeps onDestroy from marking it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Each status change is persisted so other components can read it through readStatus while
     * this service works on its own thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        savePreference(STATUS_FIELD, newStatus);
    }

    private void savePreference(String key, PlaylistStatus status) {
        SharedPreferences.Editor editor;

        final SharedPreferences sharedPref = this.getSharedPreferences(ACTION_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status can be read as soon as setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, or UNKNOWN when none has been stored; it reflects the last
     * status set by any run of the service, including final ones such as SAVED.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPref = ctx.getSharedPreferences(ACTION_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(STATUS_FIELD)) {
                value = PlaylistStatus.valueOf(sharedPref.getString(STATUS_FIELD, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return value;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit LOAD intent for this service with max age 0, so any readable file loads
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent startIntent = new Intent(
                ACTION_LOAD, null,
                ctx,
                Audioplayer_1590876241_f697399ba2_PlaylistManager.class);
        startIntent.putExtra(EXTRA_FILENAME, filename);
        startIntent.putExtra(EXTRA_MAX_AGE, 0L); // do not check age
        return startIntent;
    }

    private void broadcastSaved(String filename) {
        final Intent saveBroadcastIntent = new Intent();
        saveBroadcastIntent.setAction(ACTION_SAVED);
        saveBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saveBroadcastIntent);
    }
    /**
     * Each error carries the current status name plus whichever of filename and playlist id is
     * non-null, so receivers tell failures apart by status.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(ACTION_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcastIntent);
    }

    /**
     * Ends with "PlaylistManager.", the part every intent and broadcast action string starts with,
     * letting receivers match them.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }
}
