/*
 * Answers two screen-size questions from an Android Context. The first is whether the
 * configuration's smallest width reaches the 600 dp threshold; the second is that same 600 dp in
 * physical pixels at the display's density, rounded to the nearest pixel.
 */
package com.telnevio.suarakacer;

import android.content.Context;

public final class ScreenUtils {
    /**
     * Smallest width, in dp, from which a screen counts as wide; also the reference width.
     */
    private static final int WIDE_SCREEN_DP = 600;

    private ScreenUtils() {
    }

    public static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= WIDE_SCREEN_DP;
    }

    /**
     * The reference width in pixels: the width that the default columns share on a wide screen.
     */
    public static int getReferenceWidth(Context context) {
        return Math.round(WIDE_SCREEN_DP * context.getResources().getDisplayMetrics().density);
    }
}
