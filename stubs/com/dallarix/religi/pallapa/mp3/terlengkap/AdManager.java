/*
 * STAND-IN: this is not the ad network's code. It is a plain stand-in for the ad service the app was built
 * with; it loads and shows no ads and makes no network calls. The screens call it where the real service
 * would put an ad into their ad container.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager {

    private AdManager() {
    }

    /**
     * Would load a content ad into the container. Shows no ad: the empty container is hidden.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Would drop the loaded ads so they are fetched again. Nothing to do here.
     */
    public static void reset() {
    }
}
