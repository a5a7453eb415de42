/*
 * Loads a set of ad host names from the ad_hosts.txt asset and answers whether a URL's host, or
 * any parent domain of it, is in that set. It also builds an empty response to return in place of
 * a blocked request. The set is static and shared, so init must run before isAd; until then isAd
 * finds nothing and returns false. If the read fails partway, the lines read so far stay in the
 * set.
 */
package com.sollavo.games.android;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells ad requests apart by their host, from the list of ad hosts in assets/ad_hosts.txt
 */
public class AdBlocker {

    private static final String AD_HOSTS_FILE = "ad_hosts.txt";
    private static final Set<String> AD_HOSTS = new HashSet<String>();

    public static void init(Context context) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(AD_HOSTS_FILE), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank or whitespace-only lines are skipped, and entries are trimmed so stray
                // spaces around a host can't stop it from matching.
                if (!line.trim().isEmpty()) {
                    AD_HOSTS.add(line.trim());
                }
            }
            Log.i("AdBlocker", AD_HOSTS.size() + " ad hosts loaded");
        } catch (IOException e) {
            Log.e("AdBlocker", "ad host list not loaded", e);
        }
    }

    // True when the URL's host, or a domain it sits under, is an ad host
    public static boolean isAd(String url) {
        // A URL without a host, such as "tel:123", gives null here, so the loop never runs and the
        // result is false.
        String host = Uri.parse(url).getHost();
        while (host != null) {
            if (AD_HOSTS.contains(host)) {
                return true;
            }
            // Strips the leftmost label on each pass: "a.b.example.com" is checked as itself, then
            // "b.example.com", then "example.com", then "com". After that no dot is left, host
            // becomes null and the loop ends.
            int dot = host.indexOf('.');
            host = dot < 0 ? null : host.substring(dot + 1);
        }
        return false;
    }

    public static WebResourceResponse createEmptyResource() {
        // A zero-length body, so the WebView gets an empty stream instead of the requested
        // content.
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
    }
}
