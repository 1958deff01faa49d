/*
 * Gives two static screen measures read from a context's resources: whether the current
 * configuration is at least 600 dp wide, and the display's narrower side in pixels.
 */
package com.evrodex.moreandmore.vgz;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures that ColumnGridLayoutManager bases its column count on.
 */
public final class ScreenUtils {
    /**
     * Tablets and other screens at least this many dp wide count as wide.
     */
    private static final int WIDE_SCREEN_DP = 600;

    private ScreenUtils() {
    }

    /**
     * Reads the current configuration's width, so the answer can change on rotation; for example,
     * 480 dp is narrow and 720 dp is wide.
     */
    public static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= WIDE_SCREEN_DP;
    }

    /**
     * The width in pixels that a starting column count was chosen for: the display's narrower
     * side, so that columns in landscape stay about as wide as in portrait.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
