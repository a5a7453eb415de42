/*
 * Robolectric tests of the WebView that MainActivity sets up. They call the installed clients and
 * key listener directly instead of loading real pages. Each test builds a fresh activity after
 * resetting the static belloAdvsFree flag, because a static flag outlives the activity once an
 * ad-free link has been followed. They cover routing links to other apps, ad blocking, pop-up
 * windows shown in a dialog, back key navigation and the keyboard height workaround.
 */
package com.sollavo.games.android;

import static com.sollavo.games.android.AppStartTest.loggedEvent;
import static com.sollavo.games.android.AppStartTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity's WebView as the app sets it up: its own clients, key listener and keyboard workaround. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String AD = "https://doubleclick.net/ad.js";
    /**
     * Its belloAdvsFree=1 parameter turns on ad-free mode when the link passes through
     * shouldOverrideUrlLoading.
     */
    private static final String AD_FREE_LINK = "https://m.gamesite.example/appstore/game?belloAdvsFree=1";

    private MainActivity main;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void startMainActivity() {
        // Reset by reflection so that no earlier test leaves ad-free mode on.
        ReflectionHelpers.setStaticField(MainActivity.class, "belloAdvsFree", false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = webView(main);
        client = shadowOf(webView).getWebViewClient();
        // Drops intents started during setup, so getNextStartedActivity returns only what the test
        // causes.
        shadowOf(main).clearNextStartedActivities();
    }

    @Test
    public void linksAreRoutedByKind() {
        // False means the WebView loads the page itself: site pages and the login page stay inside
        // the app.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://m.gamesite.example/appstore/applist"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://m.facebook.com/login"));
        assertNull(shadowOf(main).getNextStartedActivity());
        // A URL with "openbrowser" in it is handed to another app as the intent's data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://news.example.com/?openbrowser"));
        assertEquals("https://news.example.com/?openbrowser", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://cdn.example.com/trailer.mp4"));
        assertEquals("video/*", shadowOf(main).getNextStartedActivity().getType());
        // Each phone and messaging scheme is handed off with the URL unchanged.
        for (String url : new String[]{"tel:123", "sms:123", "smsto:123", "mms:123", "mmsto:123"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            assertEquals(url, shadowOf(main).getNextStartedActivity().getDataString());
        }
        // The handed-off link is logged with category URL and the link as its action.
        assertTrue(loggedEvent("URL / tel:123"));
    }

    @Test
    public void linksWithNoAppToOpenThemLeaveTheAppRunning() {
        // With checkActivities on, startActivity throws when no app can take the intent; a true
        // result shows the WebView client still returns normally.
        shadowOf(main.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://cdn.example.com/trailer.mp4"));
    }

    @Test
    public void adFreeModeBlocksAdHostsAndTheirSubdomains() throws Exception {
        // Null lets the request through: until an ad-free link has been followed, ads are not
        // blocked.
        assertNull(client.shouldInterceptRequest(webView, AD));
        client.shouldOverrideUrlLoading(webView, AD_FREE_LINK);
        // A read of -1 at once means the empty body from createEmptyResource.
        assertEquals(-1, client.shouldInterceptRequest(webView, AD).getData().read());
        // This subdomain is caught because isAd walks up to its listed parent domain.
        assertNotNull(client.shouldInterceptRequest(webView, "https://stats.g.doubleclick.net/collect"));
        // The site's own host is not listed, so its script loads.
        assertNull(client.shouldInterceptRequest(webView, "https://m.gamesite.example/game.js"));
    }

    @Test
    public void popUpWindowShowsInADialogUntilItIsClosed() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        WebView popUp = openPopUp(chrome);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sign in...", shadowOf(dialog).getTitle());
        // Ad-free mode is turned on while the pop-up is open; after the pop-up closes, the ad
        // request below is no longer intercepted.
        client.shouldOverrideUrlLoading(webView, AD_FREE_LINK);
        chrome.onCloseWindow(popUp);
        assertFalse(dialog.isShowing());
        assertNull(client.shouldInterceptRequest(webView, AD));

        openPopUp(chrome);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's positive button also closes the pop-up; idle runs the dismissal.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        popUp = openPopUp(chrome);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Navigating the pop-up to the site's appstore path closes the dialog, and the pop-up's
        // client returns false for it.
        assertFalse(shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, "https://m.gamesite.example/appstore/"));
        assertFalse(dialog.isShowing());
    }

    private WebView openPopUp(WebChromeClient chrome) {
        // The message targets a main-looper handler and carries a WebViewTransport, into which the
        // chrome client puts the pop-up WebView it creates.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = webView.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(webView, false, true, message));
        return ((WebView.WebViewTransport) message.obj).getWebView();
    }

    @Test
    public void backKeyWalksFromPaymentToMemberPageToHome() {
        // Marks history as present, so reaching the goBack call is possible.
        shadowOf(webView).setCanGoBack(true);
        webView.loadUrl("https://m.gamesite.example/appstore/webpayment");
        pressBack();
        // From the payment page, back loads the member page and then the appstore home. Only the
        // third press falls through to goBack, so the count is 1.
        assertEquals("https://m.gamesite.example//appstore/memberPage", webView.getUrl());
        pressBack();
        assertEquals("https://m.gamesite.example//appstore/", webView.getUrl());
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(loggedEvent("Action / WebPaymentBackKeyDown"));
        assertTrue(loggedEvent("Action / HomeBackKeyDown"));

        // The activity's own onKeyDown goes back too, raising the count to 2.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void backKeyWithoutHistoryFinishesAskingOffTheSite() {
        // With no history on the start page, back finishes the activity without asking.
        pressBack();
        assertTrue(main.isFinishing());

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = webView(main);
        // Off the site, back asks "Quit Game?" and finishes only after the positive button.
        webView.loadUrl("https://news.example.com/");
        pressBack();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit Game?", shadowOf(quit).getMessage());
        assertFalse(main.isFinishing());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    // The key listener that MainActivity set on its WebView, as View.dispatchKeyEvent calls it
    private void pressBack() {
        // A View keeps its OnKeyListener inside ListenerInfo with no public getter, so reflection
        // fetches it; a true return from onKey means the key was consumed.
        Object listenerInfo = ReflectionHelpers.callInstanceMethod(webView, "getListenerInfo");
        View.OnKeyListener listener = ReflectionHelpers.getField(listenerInfo, "mOnKeyListener");
        assertTrue(listener.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void contentTakesTheVisibleHeightWhileTheKeyboardShows() {
        // Halving the display makes the visible frame half the root height: the difference
        // fullHeight/2 exceeds fullHeight/4, so the height becomes the visible part. Restoring it
        // gives a difference of 0, and the height returns to the root height.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int fullHeight = webView.getRootView().getHeight();
        display.setHeight(fullHeight / 2);
        webView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(fullHeight / 2, webView.getLayoutParams().height);
        display.setHeight(fullHeight);
        webView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(fullHeight, webView.getLayoutParams().height);
    }
}
