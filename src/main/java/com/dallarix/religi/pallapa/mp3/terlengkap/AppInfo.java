package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Names of the app and its screens, as the share text uses them when nothing is playing.
 */
public class AppInfo {

    private AppInfo() {
    }

    /**
     * Index of the calling screen in the app's screen list (R.array.activity_000_classes); -1 if it is not listed.
     */
    public static int getActivityId(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        String name = context.getClass().getName();
        for (int i = 0; i < classes.length; i++) {
            if (name.equals(classes[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The label of the screen with that index, or the app's label if the index names no screen.
     */
    public static String getName(Context context, int activityId) {
        PackageManager packageManager = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityId >= 0 && activityId < classes.length) {
            try {
                ActivityInfo info = packageManager.getActivityInfo(new ComponentName(context, classes[activityId]), 0);
                return info.loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not a declared screen: use the app's name
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
