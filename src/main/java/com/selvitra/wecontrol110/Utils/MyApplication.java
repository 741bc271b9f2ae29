/*
 * Tracks in one static flag whether an activity is on screen: activityResumed sets it,
 * activityPaused clears it, and it reads false until the first resume.
 */
package com.selvitra.wecontrol110.Utils;

import android.util.Log;

public class MyApplication {
    private static boolean activityVisible;
    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        Log.d("com.selvitra.WEcontrol110.MyApplication", "Visible");
        activityVisible = true;
    }

    public static void activityPaused() {
        Log.d("com.selvitra.WEcontrol110.MyApplication", "Not visible");

        activityVisible = false;
    }
}
