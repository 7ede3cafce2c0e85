// Stand-in for SafeDK's touch detection: each reported touch is logged.
package com.safedk.android.analytics.brandsafety;

import android.util.Log;
import android.view.MotionEvent;

public class DetectTouchUtils {
    public static void activityOnTouch(String sdkPackage, MotionEvent event) {
        Log.d("DetectTouchUtils", sdkPackage + " " + MotionEvent.actionToString(event.getAction()));
    }
}
