// Stand-in for the analytics service's GoogleAnalytics (play-services-analytics is not served here):
// it makes trackers from the app's tracker settings and sends nowhere.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;
    private final Context mContext;

    private GoogleAnalytics(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context);
        }
        return sInstance;
    }

    /** Reads ga_trackingId from the tracker's settings (an xml resource of string elements). */
    public Tracker newTracker(int configResId) {
        // Only ga_trackingId is read in this stub; the library also applies the other tracker
        // settings.
        String trackingId = null;
        try (XmlResourceParser parser = mContext.getResources().getXml(configResId)) {
            while (parser.next() != XmlResourceParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlResourceParser.START_TAG
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("tracker settings unreadable: " + configResId, e);
        }
        return new Tracker(trackingId);
    }
}
