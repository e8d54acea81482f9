/*
 * Reads one cache file into a fresh AudioCacheMap on the IntentService worker thread. Unless a
 * cancel arrived during the read, it registers that map with AudioCacheService under the file's
 * name, then broadcasts the outcome.
 */
package com.torbelio.poussi;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new cache map and registers it with AudioCacheService under
 * that name. Broadcasts LOADED, FILE_NOT_FOUND, ERROR when the file cannot be read, or CANCELLED;
 * each carries FILENAME and MERGE_AND_DELETE as given. With MERGE_AND_DELETE true, AudioCacheService
 * folds the loaded map into its current one and deletes the file.
 */
public class AudioCacheLoader extends CancellableIntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", 0);
    }

    @Override
    protected void handle(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // The cancel flag is checked only after the read. A load cancelled midway still reads
            // the whole file, but its map is never registered.
            if (cancelled) {
                send(reply(intent, "CANCELLED"));
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                send(reply(intent, "LOADED"));
            }
        } catch (FileNotFoundException e) {
            send(reply(intent, "FILE_NOT_FOUND"));
        } catch (IOException e) {
            send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }
}
