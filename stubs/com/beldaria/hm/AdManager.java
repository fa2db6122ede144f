/*
 * Stand-in: the ad service (content ads), which is not rebuilt here. It shows no ad and leaves
 * the ad's place empty, so that the screen runs without it.
 */
package com.beldaria.hm;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into {@code adLayout}; shows nothing. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would drop the loaded ads so that the next load fetches new ones; nothing to drop. */
    public static void reset() {
    }
}
