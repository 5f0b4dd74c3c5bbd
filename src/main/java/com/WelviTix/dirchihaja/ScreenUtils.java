package com.WelviTix.dirchihaja;

import android.content.Context;

/**
 * Screen facts for ColumnGridLayoutManager.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * A tablet is a screen whose smallest width is at least 600 dp.
     */
    static boolean isTablet(Context context) {
        // smallestScreenWidthDp doesn't change with rotation, so neither does this answer.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen width in dp.
     */
    static int getScreenWidth(Context context) {
        // The width in the current orientation, so it changes on rotation.
        return context.getResources().getConfiguration().screenWidthDp;
    }
}
