// Stand-in for the maker's interstitial ad client, which is not served: no interstitial is ready
// until a test's own call to setReady makes one; a() shows it once and counts it.
package com.dexati.adclient;

import android.app.Application;

public class a_2 {

    private static boolean ready = false;
    private static int shown = 0;

    public static boolean b(Application application) {
        return ready;
    }

    public static void a() {
        if (ready) {
            ready = false;
            shown++;
        }
    }

    /** For tests only. */
    public static void setReady(boolean isReady) {
        ready = isReady;
    }

    /** For tests only: how many interstitials a() has shown. */
    public static int shownCount() {
        return shown;
    }
}
