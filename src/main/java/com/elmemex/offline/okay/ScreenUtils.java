package com.elmemex.offline.okay;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The screen's orientation and width, from the Context's configuration and display metrics.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
