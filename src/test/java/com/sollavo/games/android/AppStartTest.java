/*
 * Robolectric tests of the app start. They run the splash with async tasks executed inline, follow
 * its intent to MainActivity and check the WebView setup and the background banner. The banner
 * comes from a CdnStandIn local server reached through the JVM http proxy properties, so each test
 * chooses its case by serving or withholding the banner path.
 */
package com.sollavo.games.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;

/** The app's start as Android does it: BelloApplication, the splash and its banner task, then MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    static final String BANNER = "/banner/app_bg.jpg";

    @Before
    public void runTasksAtOnce() {
        // AsyncTask work runs at once on the calling thread, so the banner fetch is done within
        // setup instead of on a background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Launches the splash, lets its task finish and starts MainActivity from the splash's own intent. */
    static MainActivity start() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Runs the messages posted to the main thread, so the task result and the splash's finish
        // happen before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        Intent toMain = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // MainActivity is built from the splash's own intent so its extras, such as the "Image"
        // byte array, carry over.
        return Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return (WebView) activity.findViewById(R.id.my_webview);
    }

    @Test
    public void appStartsAndShowsTheFetchedBanner() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 PNG; a background width of 4 later proves the fetched image was used.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        MainActivity main;
        // The server is closed right after start, since the banner is fetched only during the
        // splash.
        try (CdnStandIn cdn = new CdnStandIn().serve(BANNER, png.toByteArray())) {
            main = start();
        }
        assertTrue(AdBlocker.isAd("https://doubleclick.net/ad.js"));
        WebView webView = webView(main);
        // Robolectric loads no real pages, so the page-finished callback is invoked by hand; the
        // banner background is expected to be set by then.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, MainActivity.requrl);
        assertEquals(4, ((BitmapDrawable) webView.getBackground()).getBitmap().getWidth());
        assertEquals(MainActivity.requrl, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(";BelloGameApp"));
        assertTrue(loggedEvent("Action / StartApp"));
    }

    @Test
    public void largeOrMissingBannerLeavesTheDefaultBackground() throws Exception {
        // A 256000-byte body, which the test treats as too large: it expects no Image extra and
        // the default background.
        try (CdnStandIn cdn = new CdnStandIn().serve(BANNER, new byte[256000])) {
            assertDefaultBackground(start());
        }
        // No path is registered, so the banner request is answered with 404.
        try (CdnStandIn unreachable = new CdnStandIn()) {
            assertDefaultBackground(start());
        }
    }

    private static void assertDefaultBackground(MainActivity main) {
        assertNull(main.getIntent().getByteArrayExtra("Image"));
        assertEquals(R.drawable.app_bg, shadowOf(webView(main).getBackground()).getCreatedFromResId());
    }

    static boolean loggedEvent(String categoryAndAction) {
        // Analytics events are read back from the log under the GoogleAnalytics tag, whose
        // messages end in "event: category / action".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            if (item.msg.endsWith("event: " + categoryAndAction)) {
                return true;
            }
        }
        return false;
    }
}
