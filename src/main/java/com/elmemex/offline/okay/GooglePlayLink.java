package com.elmemex.offline.okay;

import android.content.Context;
import android.widget.Toast;

public class GooglePlayLink {
    public void runIntent(Context context) {
        
        String target = context.getApplicationContext().getResources().getString(R.string.Googleplay_1595246310_081a6a7d04_sublink);

        if (MarketLauncher.isAmazon()) {
            String id = MarketLauncher.extractId(target);
            // An empty ID means none could be taken from the target, so a toast is shown instead
            // of a link.
            if (id.length() > 0) {
                MarketLauncher.openLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLauncher.isKindleDevice()) {
            String link = MarketLauncher.resolveRedirect(context, target);
            // Nothing opens when the redirect gives null or an empty link.
            if (link != null && !link.equals("")) {
                MarketLauncher.openLink(context, link, link);
            }
        } else {
            String webTarget = "http://play.google.com/store/";
            if (target.startsWith("details?") || target.startsWith("developer?")) {
                webTarget = "http://play.google.com/store/apps/";
            } else if (target.startsWith("dev?")) {
                webTarget = "https://play.google.com/store/apps/";
            }
            MarketLauncher.openLink(context, "market://" + target, webTarget + target);
        }
    }
}
