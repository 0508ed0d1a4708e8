package com.elmemex.offline.okay;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens store links: tells which store the device has and falls back to the web.
 */
public final class MarketLauncher {
    private MarketLauncher() {
    }

    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isKindleDevice() {
        return Build.MODEL != null && (Build.MODEL.startsWith("Kindle") || Build.MODEL.startsWith("KF"));
    }

    /**
     * Returns the id= value of a sublink such as "details?id=com.example", or "" where it has none.
     */
    public static String extractId(String sublink) {
        int query = sublink.indexOf('?');
        for (String parameter : sublink.substring(query + 1).split("&")) {
            if (parameter.startsWith("id=")) {
                return parameter.substring(3);
            }
        }
        return "";
    }

    /**
     * Opens link, or webLink when no app takes link; a toast tells when neither opens.
     */
    public static void openLink(Context context, String link, String webLink) {
        try {
            context.startActivity(view(link));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(view(webLink));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The store opens in a task of its own, so any Context may open it.
     */
    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Returns the first store link for sublink that an installed app can open, or null.
     */
    public static String resolveRedirect(Context context, String sublink) {
        String[] links = {"amzn://apps/" + extractId(sublink), "market://" + sublink};
        for (String link : links) {
            if (context.getPackageManager().resolveActivity(view(link), 0) != null) {
                return link;
            }
        }
        return null;
    }
}
