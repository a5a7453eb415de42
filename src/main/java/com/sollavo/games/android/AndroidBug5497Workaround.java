package com.sollavo.games.android;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Android issue 5497: a full screen activity does not resize its content when the soft keyboard shows.
 * This sets the content's height to the visible part of the window while the keyboard is up.
 */
public class AndroidBug5497Workaround {

    public static void assistActivity(Activity activity) {
        // The listener registered in the constructor holds this object, so dropping the reference
        // here keeps it working.
        new AndroidBug5497Workaround(activity);
    }

    private final View mChildOfContent;
    private final ViewGroup.LayoutParams mLayoutParams;
    private int usableHeightPrevious;

    private AndroidBug5497Workaround(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Needs setContentView to have run first, or there is no child to take.
        mChildOfContent = content.getChildAt(0);
        mLayoutParams = mChildOfContent.getLayoutParams();
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect visible = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(visible);
        int usableHeightNow = visible.bottom - visible.top;
        // usableHeightPrevious starts at 0, so the first layout always sets the height.
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // Root 1920 and visible 1000 differ by 920, more than 480, so the keyboard counts as
            // showing; a gap of a quarter or less gives the full height.
            if (heightDifference > usableHeightSansKeyboard / 4) {
                // the keyboard is showing
                mLayoutParams.height = usableHeightNow;
            } else {
                mLayoutParams.height = usableHeightSansKeyboard;
            }
            // The relayout fires onGlobalLayout again, but the unchanged visible height stops it
            // there.
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
