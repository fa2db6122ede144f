package com.beldaria.hm;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, found by their index in R.array.activity_000_classes.
 */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the activity at the given index, or the application's label when the index is
     * -1, out of range, or names no activity of this package.
     */
    public static String get(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            ComponentName component = new ComponentName(context.getPackageName(),
                    context.getPackageName() + "." + classes[index]);
            try {
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Fall back to the application's label
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
