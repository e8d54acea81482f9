/*
 * Records a finished download in a cache file from the worker thread. It takes the map
 * AudioCacheService registered for the file, else reads it from disk, else starts an empty one;
 * then it sets the key's path and downloaded flag and writes the whole map back.
 */
package com.torbelio.poussi;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Takes com.torbelio.poussi.AudioCacheUpdater.action.SET_DOWNLOADED: marks KEY downloaded at PATH
 * in the cache file AUDIO_CACHE_FILENAME (its registered map, else the map read from its file, else
 * a new one) and saves that file. Broadcasts SAVED, ERROR or CANCELLED, each with the extras it got.
 */
public class AudioCacheUpdater extends CancellableIntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", R.id.audio_cache_updater_notification);
    }

    @Override
    protected void handle(Intent intent) {
        // Intents with any other action end without a broadcast.
        if (!"com.torbelio.poussi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setDownloaded(key, true);
            map.save(this, filename);
            send(reply(intent, "SAVED"));
        } catch (IOException e) {
            send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }
}
