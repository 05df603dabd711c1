/*
 * Layout helpers: the display's shorter side in pixels and the adaptive-columns preference.
 */
package com.dalredor.Lestibismillahcinta;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

final class ScreenUtils {

    private ScreenUtils() {
    }

    // The display's width in portrait, whichever way it is held.
    static int getDisplayWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080x1920 and 1920x1080 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    static boolean useAdaptiveColumns(Context context) {
        // An unset preference counts as true.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_adaptive_columns), true);
    }
}
