/*
 * Static helpers that map a planet id to a drawable, format the time left until a moment as a
 * countdown, and load an interstitial ad that shows itself when it arrives.
 */
package com.allafen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;
import java.util.Locale;

public class Utils {

    //Картинка планеты по её имени (idplanet)
    public static int IdAvatar(Context context, String idplanet) {
        // getIdentifier returns 0 when no drawable has that name, for example for the text "null".
        return context.getResources().getIdentifier(idplanet, "drawable", context.getPackageName());
    }

    //Сколько осталось до time (мс): часы:минуты:секунды, или "end"
    public static String decodeHours(long time) {
        // Example: 3725 s left gives 3725/3600 = 1, 3725/60 % 60 = 2 and 3725 % 60 = 5, so the
        // result is "01:02:05". Division truncates, so less than one second left already gives
        // "end". Hours are not capped at 24.
        long left = (time - Calendar.getInstance().getTimeInMillis()) / 1000;
        if (left <= 0) return "end";
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60);
    }

    public static void ShowInterstetitialAd(Activity activity) {
        final InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Showing waits for the loaded callback. The listener reaches the ad through the
                // final local.
                interstitialAd.show();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
