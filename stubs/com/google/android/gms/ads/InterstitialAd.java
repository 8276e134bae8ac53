// Stand-in for Mobile Ads' interstitial, with no ad server: it loads at once, and showing it writes
// a line to the log under tag "Ads" instead of covering the screen.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private final Context context;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * No ad unit id is needed here; the library's loadAd throws IllegalStateException without one.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    public void show() {
        if (loaded) Log.i("Ads", "interstitial shown over " + context.getClass().getSimpleName());
    }
}
