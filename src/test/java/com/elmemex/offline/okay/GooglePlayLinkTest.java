/*
 * Checks which store link GooglePlayLink opens, by reading the intents Robolectric records as
 * started activities. The tests vary the manufacturer and model that ShadowBuild reports, whether
 * any app resolves a link, and the sublink string resource. They expect a market link, a fallback
 * to the web store page, an amzn link, or a toast when nothing can be opened. The last test reads
 * Glide's private decodeFormat by reflection to show its configuration replaced the default.
 */
package com.elmemex.offline.okay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayLinkTest {
    /**
     * Tail shared by the market link and the web store link; the id after id= is what the amzn
     * link reuses.
     */
    static final String SUBLINK = "details?id=com.elmemex.offline.okay";

    private final Application app = RuntimeEnvironment.getApplication();

    Uri opened() {
        // getNextStartedActivity removes the intent it returns. Each call therefore sees the next
        // launch, and when none is left it returns null, which makes this method throw.
        return shadowOf(app).getNextStartedActivity().getData();
    }

    /**
     * Registers a fake viewer for exactly this ACTION_VIEW intent, so the package manager resolves
     * this one link and no other.
     */
    void installAppFor(Uri link) {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, link), viewer);
    }

    @Test
    public void theScreensMenuOpensTheStorePageOrFallsBackToTheWeb() {
        Host host = new Host();
        Audioplayer screen = host.show(Audioplayer.class);
        shadowOf(screen).clickMenuItem(Audioplayer.MENU_RATE_APP);
        assertEquals(Uri.parse("market://" + SUBLINK), opened());

        // From here on, starting an intent that nothing resolves throws. The market link fails,
        // and GooglePlayLink must fall back to the web link, which installAppFor makes resolvable.
        shadowOf(app).checkActivities(true);
        Uri web = Uri.parse("http://play.google.com/store/apps/" + SUBLINK);
        installAppFor(web);
        new GooglePlayLink().runIntent(screen);
        assertEquals(web, opened());
        host.close();
    }

    @Test
    public void anAmazonDeviceOpensTheAmazonStoreWhenTheSublinkHasAnId() {
        ShadowBuild.setManufacturer("Amazon");
        new GooglePlayLink().runIntent(app);
        assertEquals(Uri.parse("amzn://apps/com.elmemex.offline.okay"), opened());

        // Supplies a sublink with no id= part, so no amzn link can be built. getApplicationContext
        // returns the wrapper itself, so its overridden resources are used even when the
        // application context is asked for.
        Context noId = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                Resources resources = super.getResources();
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.Googleplay_1595246310_081a6a7d04_sublink ? "developer?name=Someone" : super.getString(id);
                    }
                };
            }
        };
        new GooglePlayLink().runIntent(noId);
        // Nothing is started; the unable_to_open_market_link toast is shown instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aKindleOpensOnlyAStoreLinkThatAnInstalledAppCanOpen() {
        // With this model, the market link is opened only once some installed app resolves it;
        // before that, nothing is started.
        ShadowBuild.setModel("Kindle Fire");
        new GooglePlayLink().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());

        installAppFor(Uri.parse("market://" + SUBLINK));
        new GooglePlayLink().runIntent(app);
        assertEquals(Uri.parse("market://" + SUBLINK), opened());
    }

    @Test
    public void glideReadsItsModuleFromTheManifest() throws Exception {
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        // decodeFormat is private, so it is read by reflection from the Glide instance for this
        // app.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(app)));
        // Without this check, the previous assertion would also pass if the default were already
        // ARGB_8888 and no configuration had been applied.
        assertTrue(DecodeFormat.DEFAULT != DecodeFormat.PREFER_ARGB_8888);
    }
}
