/*
 * Drives AudioCacheService and its worker services under Robolectric through the Host helpers, and
 * checks results through the broadcasts relayed under the AudioCache prefix. The tests cover four
 * cases: saving and reloading a cache file while keeping items set meanwhile, folding another file
 * in with MERGE_AND_DELETE, deleting offline with eviction past the size, and loading a missing
 * file.
 */
package com.torbelio.poussi;

import static com.torbelio.poussi.Host.await;
import static com.torbelio.poussi.Host.command;
import static com.torbelio.poussi.Host.noneStarted;
import static com.torbelio.poussi.Host.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String EXTRA = "com.torbelio.poussi.extra.";
    static final String A = "http://host/a.mp3";
    static final String B = "http://host/b.mp3";
    static final String C = "http://host/c.mp3";

    final Application app = RuntimeEnvironment.getApplication();
    Host.Recorder relayed;

    @Before
    public void setUp() {
        Host.newProcess();
        // A new Recorder per test, so the counts awaited below belong to that test alone.
        relayed = new Host.Recorder("com.torbelio.poussi.AudioCache.broadcast.",
                "LOADED", "SAVED", "ERROR", "DELETED", "STATUS_CHANGE");
    }

    /** The service as a bound client sees it, once Android has created it. */
    @SuppressWarnings("unchecked")
    static AudioCacheService bindCacheService() {
        // Built through Robolectric so that onCreate runs before the test makes any call.
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        return ((ServiceBinder<AudioCacheService>) created.onBind(new Intent())).getService();
    }

    static Intent cacheAction(String name) {
        return new Intent("com.torbelio.poussi.AudioCache.action." + name);
    }

    @Test
    public void savedCacheLoadsIntoNewServiceMergedWithItemsSetMeanwhile() throws Exception {
        AudioCacheService first = bindCacheService();
        first.setPinned(A, true);
        first.setStatus(B, CacheItem.Status.QUEUED);
        command(first, cacheAction("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
        startNext(AudioCacheSaver.class);
        await(() -> relayed.count("SAVED") == 1);

        Intent onlyIfChanged = cacheAction("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // Nothing changed since the save, so ONLY_IF_CHANGED must start no saver.
        command(first, onlyIfChanged);
        assertTrue(noneStarted(AudioCacheSaver.class));
        // Sleeps so that the change falls in a later millisecond than the save.
        Thread.sleep(5);
        first.setStatus(B, CacheItem.Status.READY);
        command(first, onlyIfChanged);
        startNext(AudioCacheSaver.class);
        await(() -> relayed.count("SAVED") == 2);

        AudioCacheService.registerCacheMap("saved.cache", null);  // as in a new process
        AudioCacheService second = bindCacheService();
        // Setting the current file queues a loader for it. C is set before that load completes,
        // and the asserts show the loaded items merged in while C keeps QUEUED.
        second.setCurrentFile("saved.cache", false);
        second.setStatus(C, CacheItem.Status.QUEUED);
        startNext(AudioCacheLoader.class);
        await(() -> relayed.count("LOADED") == 1);
        assertEquals("saved.cache", relayed.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(second.isCached(A));
        assertFalse(second.isCached(B));
        assertTrue(second.isDownloaded(B));
        assertEquals(CacheItem.Status.QUEUED, second.getCacheItem(C).status);

        // LOAD_CACHE without a FILENAME extra loads again, and A must still be cached afterwards.
        command(second, cacheAction("LOAD_CACHE"));
        startNext(AudioCacheLoader.class);
        await(() -> relayed.count("LOADED") == 2);
        assertTrue(second.isCached(A));
    }

    @Test
    public void loaderWithMergeAndDeleteFoldsAnotherFileIntoTheCurrentOne() {
        AudioCacheService service = bindCacheService();
        service.setPinned(A, true);
        command(service, cacheAction("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "other.cache"));
        startNext(AudioCacheSaver.class);
        await(() -> relayed.count("SAVED") == 1);

        // Switching to merged.cache leaves A behind, as the assert below shows, so A can only
        // return through the merge.
        service.setCurrentFile("merged.cache", false);
        service.setStatus(B, CacheItem.Status.QUEUED);
        assertFalse(service.isCached(A));

        // The loader is started directly. The merge into merged.cache and the deletion of
        // other.cache, which the awaits and asserts check, happen on the service's side.
        Robolectric.buildService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true)).create().startCommand(0, 1);
        await(() -> relayed.count("LOADED") == 1 && !app.getFileStreamPath("other.cache").exists());
        assertTrue(service.isCached(A));
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(B).status);
        assertTrue(AudioCacheService.getCacheMap("merged.cache").isCached(A));
        assertEquals(null, AudioCacheService.getCacheMap("other.cache"));
    }

    /**
     * Writes a three-byte file in the service's cache folder, creating the folder first, so that
     * deletion is checked on a real file.
     */
    static File audioFile(AudioCacheService service, String name) throws IOException {
        File file = new File(service.getCacheFolder(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    @Test
    public void deleteRemovesTheFileOfflineAndTheEldestItemGoesPastTheSize() throws Exception {
        AudioCacheService service = bindCacheService();
        File a = audioFile(service, "a.mp3");
        service.cacheMap.setFilePath(A, a.getPath());
        service.setPinned(A, true);
        // With no active network NetworkHelper reports offline; the delete must still remove the
        // file and broadcast DELETED.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        command(service, cacheAction("DELETE").putExtra(EXTRA + "FROM_URI", A));
        await(() -> relayed.count("DELETED") == 1);
        assertFalse(a.exists());
        assertFalse(service.isCached(A));
        Intent status = relayed.last("STATUS_CHANGE");
        assertEquals(A, status.getStringExtra(EXTRA + "FILE"));
        assertEquals("READY", status.getStringExtra(EXTRA + "STATUS"));

        File eldest = audioFile(service, "b.mp3");
        service.cacheMap.setFilePath(B, eldest.getPath());
        // Default-size many new keys each insert an item through setProgress. That pushes the map
        // past its size, so the least recently used item, B, is evicted and its file deleted
        // through FileDeleteTask.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) service.setProgress("http://host/" + i, 0);
        await(() -> !eldest.exists());
        // The eviction's delete result is relayed as DELETED carrying B's uri.
        await(() -> B.equals(relayed.last("DELETED").getStringExtra(EXTRA + "FROM_URI")));
        assertFalse(service.isDownloaded(B));
    }

    @Test
    public void loadingAMissingFileRelaysErrorAndTheServiceGoesOn() {
        AudioCacheService service = bindCacheService();
        // missing.cache does not exist, so the loader answers FILE_NOT_FOUND, and the relayed
        // event awaited is ERROR.
        command(service, cacheAction("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
        startNext(AudioCacheLoader.class);
        await(() -> relayed.count("ERROR") == 1);

        // The service still takes commands afterwards: a save under the same name succeeds.
        service.setPinned(A, true);
        command(service, cacheAction("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
        startNext(AudioCacheSaver.class);
        await(() -> relayed.count("SAVED") == 1);
    }
}
