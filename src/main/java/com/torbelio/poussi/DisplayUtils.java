/*
 * Supplies ColumnGridLayoutManager with the adaptive-columns preference from the default
 * SharedPreferences and with a reference width. That width is the smaller of the display's two
 * pixel sizes, so it is the same in either orientation.
 */
package com.torbelio.poussi;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * What ColumnGridLayoutManager asks of the display and of the user's settings.
 */
public final class DisplayUtils {

    /** The user's setting, a CustomCheckboxPreference on a settings screen; on by default. */
    public static final String KEY_ADAPTIVE_COLUMNS = "adaptive_columns";

    private DisplayUtils() {}

    public static boolean isAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ADAPTIVE_COLUMNS, true);
    }

    /**
     * The width in pixels that a grid's given span count is meant for: the screen's width in
     * portrait, the shorter side of the display.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 by 1920 display gives 1080 in portrait and landscape alike.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
