/*
 * Looks up, on the worker thread, the map that AudioCacheService registered for a filename and
 * writes it to the app file of that name. A missing map leads to the same ERROR broadcast as a
 * failed write, with the message in ERROR_MESSAGE.
 */
package com.torbelio.poussi;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the app's file
 * FILENAME. Broadcasts SAVED, ERROR when there is no map or the write fails, or CANCELLED.
 */
public class AudioCacheSaver extends CancellableIntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", R.id.audio_cache_saver_notification);
    }

    @Override
    protected void handle(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        try {
            if (map == null) throw new IOException("No cache map for " + filename);
            map.save(this, filename);
            send(reply(intent, "SAVED"));
        } catch (IOException e) {
            send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }
}
