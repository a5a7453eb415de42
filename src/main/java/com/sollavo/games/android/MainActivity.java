/*
 * Hosts the game site in a full-screen WebView and routes its navigation. onCreate sets the
 * background from an image the splash screen may pass, configures the WebView and cookies, loads
 * the start page, and installs a back-key listener. That listener maps some site pages to parent
 * pages and asks before quitting on others. BelloCustomWebViewClient decides which URLs stay in a
 * WebView and which go to other apps. While the static belloAdvsFree flag is set, it asks
 * AdBlocker about each resource and caches the answers in loadedUrls. BelloCustomChromeClient
 * shows pages opened with window.open in a dialog, which the client closes once the popup
 * navigates back to the game site.
 */
package com.sollavo.games.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends Activity {

    //Set them as a global variable, so we can use them in different place.
    private WebView mainWebView;
    /**
     * Null until onCreateWindow runs, and null again after shouldOverrideUrlLoading closes the
     * popup.
     */
    private WebView mWebviewPop;
    /**
     * Dialog wrapping mWebviewPop; each new popup replaces it.
     */
    private AlertDialog popupDialog;
    /**
     * Application context, assigned near the end of onCreate; popup WebViews are built with it.
     */
    private Context mContext;
    /**
     * Per-URL cache of AdBlocker.isAd answers. It is filled from shouldInterceptRequest, which
     * WebView calls off the main thread, hence the concurrent map.
     */
    private Map<String, Boolean> loadedUrls = new ConcurrentHashMap<String, Boolean>();


    // Start page of the web app
    static final String requrl = "https://m.gamesite.example/";
    /**
     * Static, so every MainActivity instance shares it. It is set when a navigated URL contains
     * "belloAdvsFree" and cleared by the back key or by a popup closing. While it is true,
     * resource requests go through the ad check.
     */
    private static Boolean belloAdvsFree = false;

    // Session and Cookie handler
    public String sessionCookie = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        //This webview is an out-define control, description in ./res/layout/main.xml
        mainWebView = findViewById(R.id.my_webview);
        mainWebView.setBackgroundColor(Color.TRANSPARENT);

        try {
            Log.i("MainActivity", "local versioin" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 检查升级
        new UpdateManager(this).requestPermission();

        // The splash screen passes the downloaded banner under "Image". A missing extra, or one of
        // 256000 bytes or more, falls back to app_bg. With no Intent at all, the transparent
        // background set above stays.
        Intent cintent = getIntent();
        if (cintent != null){
            byte[] byteArray = cintent.getByteArrayExtra("Image");
            if (byteArray != null && byteArray.length < 256000){
                Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), bmp);
                mainWebView.setBackground(bmpDraw);
            }else{
                mainWebView.setBackgroundResource(R.drawable.app_bg);
            }


        }

        // The SDK check below replaces this layer type, choosing hardware on API 19 and up.
        mainWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        //Now we get web setting control
        WebSettings webSettings = mainWebView.getSettings();
        //Enable JavaScript
        webSettings.setJavaScriptEnabled(true);
        //Enable New Window Open
        webSettings.setSupportMultipleWindows(true);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setAppCacheEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Appends a marker to the default user agent so that the site can tell requests come from
        // this app.
        webSettings.setUserAgentString(webSettings.getUserAgentString()+";BelloGameApp");

        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        mainWebView.setScrollbarFadingEnabled(true);

        // If SDK >= 19, hardware render for user experience
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mainWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        } else {
            mainWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSavePassword(true);

        // Reads the cookie stored for the start URL into sessionCookie; this needs mainWebView to
        // be assigned already.
        saveSession();
        mainWebView.setWebViewClient(new BelloCustomWebViewClient());
        mainWebView.setWebChromeClient(new BelloCustomChromeClient());
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mainWebView, true);
        }

        // Writes the captured cookie, if any, back for the start URL before the first load.
        addSession(requrl);
        mainWebView.loadUrl(requrl);

        mContext = getApplicationContext();

        ((BelloApplication) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("StartApp")
                .build());


        // Every back press clears belloAdvsFree. With history, a page under "webpayment" loads the
        // member page, and memberPage or sharingPage loads the appstore home. Any other page goes
        // through confirmBackKeyQuitGame, which steps back in history. Without history,
        // confirmBackKeyFinish closes the activity.
        mainWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only ACTION_DOWN is handled, so each press acts once; the matching ACTION_UP
                // falls through to return false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            //加一个BackEvent
                            Log.i("WebViewClient", "KEYCODE_BACK set belloAdvsFree = false");
                            belloAdvsFree = false;

                            if (mainWebView.canGoBack()) {

                                Log.i("WebView", mainWebView.getUrl());
                                //GA
                                Tracker mTracker = ((BelloApplication) getApplication()).getDefaultTracker();
                                // The checks run in this order, so a URL containing both
                                // "webpayment" and "memberPage" takes the payment branch.
                                if (mainWebView.getUrl().contains("webpayment")){
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("Action")
                                            .setAction("WebPaymentBackKeyDown")
                                            .build());
                                    mainWebView.loadUrl("https://m.gamesite.example//appstore/memberPage");
                                } else if (mainWebView.getUrl().contains("memberPage")){
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("Action")
                                            .setAction("MemberPageBackKeyDown")
                                            .build());
                                    mainWebView.loadUrl("https://m.gamesite.example//appstore/");
                                } else if (mainWebView.getUrl().contains("sharingPage")){
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("Action")
                                            .setAction("SharingPageBackKeyDown")
                                            .build());
                                    mainWebView.loadUrl("https://m.gamesite.example//appstore/");
                                } else if (mainWebView.getUrl().endsWith("/appstore/")|| mainWebView.getUrl().endsWith("/appstore/applist") ){
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("Action")
                                            .setAction("HomeBackKeyDown")
                                            .build());
                                    confirmBackKeyQuitGame();
                                }else{
                                    confirmBackKeyQuitGame();
                                }

                            } else {
                                confirmBackKeyFinish();
                            }
                            // Returning true consumes the press, so the activity's onKeyDown does
                            // not also go back.
                            return true;
                        default:
                            break;

                    }

                }
                return false;
            }
        });
        AndroidBug5497Workaround.assistActivity(this);


    }

    private class BelloCustomChromeClient extends WebChromeClient {


        /**
         * Builds a fresh WebView for a window.open call and shows it in a dialog. It hands the
         * WebView to the caller through the WebViewTransport in resultMsg, and sendToTarget
         * completes that handoff. Returning true tells WebView that a window was created.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            mWebviewPop = new WebView(mContext);
            mWebviewPop.setVerticalScrollBarEnabled(false);
            mWebviewPop.setHorizontalScrollBarEnabled(false);
            // Reuses the app's client so that shouldOverrideUrlLoading can close this popup once
            // it reaches the game host.
            mWebviewPop.setWebViewClient(new BelloCustomWebViewClient());
            mWebviewPop.setWebChromeClient(new WebChromeClient());
            mWebviewPop.getSettings().setJavaScriptEnabled(true);

            mWebviewPop.getSettings().setSavePassword(true);
            mWebviewPop.getSettings().setSaveFormData(true);

            // Show the popup window inside a dialog
            popupDialog = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
            popupDialog.setTitle("Sign in...");
            popupDialog.setView(mWebviewPop);
            // Close destroys the popup WebView before dismissing its dialog.
            popupDialog.setButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mWebviewPop.destroy();
                    dialog.dismiss();
                }
            });
            popupDialog.show();
            // Clearing these flags lets the dialog's WebView take focus and raise the soft
            // keyboard, for example for a sign-in form.
            popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            CookieManager.getInstance().setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(mWebviewPop, true);

            }
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mWebviewPop);
            resultMsg.sendToTarget();
            return true;
        }

        /**
         * Runs when a page calls window.close: it clears belloAdvsFree and tears down the popup.
         * Each step has its own catch, so a null popup or dialog does not throw. That happens, for
         * example, after shouldOverrideUrlLoading has already set mWebviewPop to null.
         */
        @Override
        public void onCloseWindow(WebView window) {
            Log.i("WebViewClient", "onCloseWindow belloAdvsFree is false");
            belloAdvsFree = false;
            try {
                mWebviewPop.destroy();
            } catch (Exception e) {

            }
            try {
                popupDialog.dismiss();
            } catch (Exception e) {
            }

        }

    }

    /**
     * Used by both the main WebView and every popup WebView.
     */
    private class BelloCustomWebViewClient extends WebViewClient {

        /**
         * Returning true keeps WebView from loading the URL itself; returning false lets it load.
         * Every navigation is first checked for the ad-free marker and sent to analytics as a
         * "URL" event.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Tracker mTracker = ((BelloApplication) getApplication()).getDefaultTracker();

            Log.i("UrlLoading", url);

            if (url.contains("belloAdvsFree")) {
                if (!belloAdvsFree) {
                    Log.i("WebViewClient", "set belloAdvsFree is true");
                    belloAdvsFree = true;
                }
            }

            //set GA
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("URL")
                    .setAction(url)
                    .build());
            // Any URL containing "openbrowser", on any host, is handed to another app through
            // ACTION_VIEW.
            if (url.contains("openbrowser")) {  //打开外部链接
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            } else {
                // tel:, sms: and similar URLs have no host
                String host = Uri.parse(url).getHost();
                // Game-site hosts load in place; contains also accepts subdomains such as
                // cdn.gamesite.example. If a popup is open, reaching the game site closes it,
                // ending a sign-in flow that ran in the popup.
                if (host != null && host.contains("gamesite.example")) {
                    if (null != mWebviewPop) {
                        mWebviewPop.setVisibility(View.GONE);
                        popupDialog.dismiss();
                        mWebviewPop.destroy();
                        mWebviewPop = null;
                    }
                    return false;
                }
                // Mobile Facebook pages also load inside the WebView.
                if ("m.facebook.com".equals(host)) {
                    return false;
                }
                else if(url.endsWith(".mp4")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(url), "video/*");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            view.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // no app plays the video; stay on the page
                        }
                }
                else if  ((url.startsWith("tel:")) || (url.startsWith("sms:")) || (url.startsWith("smsto:")) || (url.startsWith("mms:")) || (url.startsWith("mmsto:")))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no app handles the link; stay on the page
                    }
                } else {

                    // The default WebViewClient returns false here, so other URLs load in the
                    // WebView.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
            return true;
        }

        /**
         * When belloAdvsFree is clear, the base call decides and WebView fetches normally. When it
         * is set, a URL that AdBlocker flags gets AdBlocker.createEmptyResource instead. Answers
         * are cached by exact URL string and kept after the flag clears, so a URL is checked only
         * once.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse resourceResponse;
            if (!belloAdvsFree) {
                resourceResponse = super.shouldInterceptRequest(view, url);

            } else {
                boolean ad;
                if (!loadedUrls.containsKey(url)) {
                    ad = AdBlocker.isAd(url);
                    loadedUrls.put(url, ad);
                } else {
                    ad = loadedUrls.get(url);
                }
                resourceResponse= ad ? AdBlocker.createEmptyResource() : super.shouldInterceptRequest(view, url);
            }
            return resourceResponse;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Logs mainWebView's URL even when the page that finished belongs to a popup.
            Log.i("Main", mainWebView.getUrl());
            // Facebook URLs skip the base call.
            if (!url.contains("facebook.com")) {
                super.onPageFinished(view, url);
            }
        }

        @Override

        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            Log.i("Error",rerr.toString());
        }

    }

    /**
     * URLs containing "/m.gamesite.example/", such as the start page, finish at once. Pages on
     * other hosts show a dialog and finish only on Yes.
     */
    private void confirmBackKeyFinish() {
        if (!(mainWebView.getUrl().contains("/m.gamesite.example/")) ) {
            new AlertDialog.Builder(mainWebView.getContext())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("Arcade Hub")
                    .setMessage("Quit Game?")
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                    .setNegativeButton("No", null)
                    .show();
        } else {
            finish();
        }
    }

    /**
     * Uses the same URL test as confirmBackKeyFinish, but Yes steps back in history instead of
     * closing.
     */
    private void confirmBackKeyQuitGame() {
        if (!(mainWebView.getUrl().contains("/m.gamesite.example/")) ) {
            new AlertDialog.Builder(mainWebView.getContext())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("Arcade Hub")
                    .setMessage("Quit Game?")
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mainWebView.goBack();
                                }
                            })
                    .setNegativeButton("No", null)
                    .show();
        } else {
            mainWebView.goBack();
        }

    }


    /**
     * Copies the cookie string stored for the start URL into sessionCookie; it is null when no
     * cookie is stored. createInstance must run before CookieSyncManager.getInstance, which
     * addSession calls.
     */
    public void saveSession() {
        CookieSyncManager.createInstance(mainWebView.getContext());  //Create a singleton CookieSyncManager within a context
        CookieManager cookieManager = CookieManager.getInstance(); // the singleton CookieManager instance
        cookieManager.setAcceptCookie(true);// Configures the host applications ability tp accept or reject cookies

        if (mainWebView != null) {
            sessionCookie = cookieManager.getCookie("https://m.gamesite.example/");


        }
    }

    /**
     * Sets sessionCookie for sessionURL and syncs it to storage; a null sessionCookie leaves
     * cookies untouched.
     */
    private void addSession(String sessionURL) {
        CookieSyncManager.createInstance(mainWebView.getContext()); //Create a singleton CookieSyncManager within a context
        CookieManager cookieManager = CookieManager.getInstance(); // the singleton CookieManager instance
        cookieManager.setAcceptCookie(true);// Configures the host applications ability to accept or reject cookies
        if (sessionCookie != null) {
            cookieManager.setCookie(sessionURL, sessionCookie);  //Sets a cookie for the given URL. Any existing cookie with the same host, path and name will be replaced with the new cookie.
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Activity-level back handling, reached for presses the WebView listener does not consume,
     * such as when the WebView lacks focus. It steps back in history without the page mapping or
     * dialogs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        WebView myWebView = findViewById(R.id.my_webview);
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
            myWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    //对请求权限的情况进行判断
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is only logged, and the first grant result alone decides. An empty array, as
        // from a cancelled request, counts as denied; a grant retries the update through
        // checkUpdate.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("requestCode ", ""+requestCode);

        if (grantResults.length>0
                && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "The app was allowed to upgrade!", Toast.LENGTH_LONG).show();
            //用户权限被允许，再次尝试
            new UpdateManager(this).checkUpdate();
        } else {
            Toast.makeText(this, "The app was not allowed to write to your storage. Hence, it cannot upgrade automatically. Please consider granting it this permission", Toast.LENGTH_LONG).show();
        }
    }

}
