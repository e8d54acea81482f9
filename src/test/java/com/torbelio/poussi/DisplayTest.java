/*
 * Checks two display behaviours under Robolectric. The first is that ColumnGridLayoutManager gives
 * a three-column grid more spans in a landscape window, unless the adaptive-columns preference is
 * off. The second is that CustomCheckboxPreference lets a long title wrap while the stock
 * CheckBoxPreference keeps it on one line. Each test builds its views by hand, idles the main
 * looper so layout and binding happen, then reads back the span count or the bound title's max
 * lines.
 */
package com.torbelio.poussi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {

    /** The span count that a grid of 3 gets, laid out twice in an activity's window on this display. */
    static int spanCountOn(String qualifiers) {
        // Setting the qualifiers before building the activity makes its configuration follow them.
        // For example, w1440dp-h1080dp-mdpi gives a window 1440 dp wide at one pixel per dp.
        RuntimeEnvironment.setQualifiers(qualifiers);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        activity.setContentView(grid);
        // Idling the main looper runs the pending layout pass, so the grid is measured and laid
        // out before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        activity.setContentView(new View(activity));  // detached, then attached and laid out again
        activity.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        // A zero width would mean no layout had happened, so the span count returned would not
        // reflect the display.
        assertTrue(grid.getWidth() > 0);
        return ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void gridAddsColumnsWhereTheWindowIsWiderThanTheReference() {
        // The landscape window, 1440 dp wide, expects one column more than the 3 the manager was
        // built with, while the portrait one, 1080 dp wide, keeps 3.
        assertEquals(4, spanCountOn("w1440dp-h1080dp-mdpi"));
        assertEquals(3, spanCountOn("w1080dp-h1440dp-mdpi"));

        // commit() writes synchronously, so the activity built in the next call already sees
        // adaptive columns switched off, and the same landscape window then stays at 3.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(DisplayUtils.KEY_ADAPTIVE_COLUMNS, false).commit();
        assertEquals(3, spanCountOn("w1440dp-h1080dp-mdpi"));
    }

    /**
     * Creates a holder for the view type at that position and binds it as a RecyclerView would, so
     * the title view carries whatever max-lines the preference set while binding.
     */
    static TextView boundTitle(PreferenceGroupAdapter adapter, int position, RecyclerView list) {
        PreferenceViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return (TextView) holder.findViewById(android.R.id.title);
    }

    @Test
    public void customCheckboxTitleMayWrapWhereTheStockOneStaysOnOneLine() {
        // The support preference library inflates its item layouts from the theme's
        // preferenceTheme, which the overlay applied on top of AppCompat supplies.
        Context settings = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat);
        settings.getTheme().applyStyle(R.style.PreferenceThemeOverlay, true);
        PreferenceScreen screen = new PreferenceManager(settings).createPreferenceScreen(settings);
        String longTitle = "Choose the number of columns from the width of the screen, whichever way it is held";
        // The custom preference is added first and the stock one second, so adapter positions 0
        // and 1 below refer to them in that order.
        for (Preference preference : new Preference[] {new CustomCheckboxPreference(settings), new CheckBoxPreference(settings)}) {
            preference.setTitle(longTitle);
            screen.addPreference(preference);
        }
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        RecyclerView list = new RecyclerView(settings);
        list.setLayoutManager(new LinearLayoutManager(settings));

        assertTrue(boundTitle(adapter, 0, list).getMaxLines() > 1);
        assertEquals(1, boundTitle(adapter, 1, list).getMaxLines());
    }
}
