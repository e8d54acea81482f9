/*
 * Gives the service tests one way to drive asynchronous code. newProcess resets static state,
 * command and startNext deliver intents with a rising start id, and await keeps idling the main
 * looper while worker threads finish, until a condition such as a Recorder count holds. A Recorder
 * must be created after newProcess, because newProcess drops the LocalBroadcastManager instance
 * the Recorder registers with.
 */
package com.torbelio.poussi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part in the tests: runs the main looper, starts the services that the code asked
 * for, and records local broadcasts.
 */
final class Host {

    /**
     * Start ids shared by command and startNext. They are pre-incremented, so the first one handed
     * out is 1 and none repeats within a run.
     */
    private static int startId;

    private Host() {}

    /**
     * Android gives each run of the app a process of its own; the tests share one, so what the app
     * keeps in static fields starts anew before each test.
     */
    static void newProcess() {
        // Nulling the singleton field makes the next getInstance build a fresh manager with no
        // receivers left over from an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Each round idles the main looper before checking, so results posted from background
            // threads are delivered first. The 5 ms sleep gives those threads time to run between
            // rounds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition that becomes true at the
            // last round still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Waits for the code to ask for a service of this class, then starts it as Android would. */
    static <T extends Service> ServiceController<T> startNext(Class<T> type) {
        // A one-element array is used because the lambda can only capture effectively final locals
        // yet must keep the intent it finds.
        Intent[] found = new Intent[1];
        await(() -> {
            // Drains started-service intents until one for the wanted class appears. Intents for
            // other classes taken along the way are consumed and gone, and the loop stops as soon
            // as a match is stored.
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
                if (type.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        });
        // create() followed by startCommand with flags 0 and a fresh start id runs the lifecycle a
        // started service goes through.
        return Robolectric.buildService(type, found[0]).create().startCommand(0, ++startId);
    }

    /** True when the code asked for no service of this class since the last look. */
    static boolean noneStarted(Class<? extends Service> type) {
        // Consumes every pending start request, including those for other classes, so a later
        // startNext will not see them.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (type.getName().equals(i.getComponent().getClassName())) return false;
        return true;
    }

    static void command(Service service, Intent intent) {
        // Calls onStartCommand directly on the instance without creating it, so the service passed
        // in must already be created.
        service.onStartCommand(intent, 0, ++startId);
    }

    /** The local broadcasts of the given actions, in CATEGORY_DEFAULT, in the order received. */
    static class Recorder extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Recorder(String prefix, String... events) {
            IntentFilter filter = new IntentFilter();
            for (String event : events) filter.addAction(prefix + event);
            // Adding CATEGORY_DEFAULT lets broadcasts that carry that category match the filter;
            // intents without any category match as well.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        int count(String suffix) {
            int n = 0;
            // Matches on the last dotted segment, so count("DOWNLOADED") counts
            // ….broadcast.DOWNLOADED but not ….broadcast.DOWNLOADING.
            for (Intent i : received) if (i.getAction().endsWith("." + suffix)) n++;
            return n;
        }

        Intent last(String suffix) {
            // Scans backwards so the most recent match is returned, or null when none was
            // received.
            for (int i = received.size() - 1; i >= 0; i--)
                if (received.get(i).getAction().endsWith("." + suffix)) return received.get(i);
            return null;
        }
    }
}
