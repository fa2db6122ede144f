/*
 * Stand-in: the support library's MenuItemCompat under the shrunk name the app was built against
 * (android.support.v4.view.g), as the app uses it for the refresh item. It hands on to the real
 * android.support.v4.view.MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** Starts the item's progress: its action view becomes a spinning ProgressBar. */
    @SuppressWarnings("deprecation")
    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, com.beldaria.hm.R.layout.refresh_progress);
    }

    /** Stops the item's progress: the item shows as itself again. */
    @SuppressWarnings("deprecation")
    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, null);
    }
}
