/*
 * Gives each worker a serial IntentService whose cancel takes effect at once. onStartCommand runs
 * on the main thread as each intent arrives, so CANCEL sets the flag immediately, while
 * onHandleIntent later works through the queued intents one by one on the worker thread. Every
 * intent dequeued after a cancel is answered CANCELLED instead of being handled. Replies copy the
 * starting intent's extras so receivers can match them.
 */
package com.torbelio.poussi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The IntentService of the audio cache's workers. Like the playlist manager, it acts on the action
 * com.torbelio.poussi.NAME.action.CANCEL in onStartCommand; it answers through local broadcasts
 * com.torbelio.poussi.NAME.broadcast.EVENT in CATEGORY_DEFAULT, each carrying the extras that the
 * work was started with.
 */
abstract class CancellableIntentService extends IntentService {

    static final String EXTRA = "com.torbelio.poussi.extra.";

    private final String prefix;
    private final int foregroundId;
    /**
     * Set by a CANCEL intent and never reset, so the work still queued in this instance ends with
     * CANCELLED too.
     */
    protected volatile boolean cancelled = false;

    /**
     * @param foregroundId the notification id of a service started with startForegroundService,
     *                     which Android 8 and later want in the foreground; 0 for the others
     */
    CancellableIntentService(String name, int foregroundId) {
        super(name);
        // Example: name FileDownloader gives the action
        // com.torbelio.poussi.FileDownloader.action.CANCEL and broadcasts such as
        // com.torbelio.poussi.FileDownloader.broadcast.DOWNLOADED.
        this.prefix = "com.torbelio.poussi." + name + ".";
        this.foregroundId = foregroundId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (prefix + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            stopSelf();
        } else if (foregroundId != 0) {
            startForeground(foregroundId, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true)
                    .build());
        }
        // The CANCEL intent is still queued through super, and onHandleIntent skips it when it
        // comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null || (prefix + "action.CANCEL").equals(intent.getAction())) return;
        if (cancelled)
            send(reply(intent, "CANCELLED"));
        else
            handle(intent);
    }

    protected abstract void handle(Intent intent);

    final Intent reply(Intent started, String event) {
        return new Intent(prefix + "broadcast." + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(started);
    }

    final void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
