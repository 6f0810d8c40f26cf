// Stand-in for the maker's ad client, which is not served: it serves no real ads. No ad is
// available until a test's own call to setAdAvailable makes one; showAd shows it once, as a toast.
package com.dexati.adclient;

import android.app.Activity;
import android.app.Application;
import android.widget.Toast;

public class AdManager {

    private static boolean adAvailable = false;

    public static void init(Application application) {
    }

    public static boolean isAdAvailable(Application application) {
        return adAvailable;
    }

    public static void showAd(Activity activity) {
        if (adAvailable) {
            adAvailable = false;
            Toast.makeText(activity, "Ad", Toast.LENGTH_SHORT).show();
        }
    }

    /** For tests only. */
    public static void setAdAvailable(boolean available) {
        adAvailable = available;
    }
}
