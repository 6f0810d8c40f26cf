// Stand-in for the maker's cross-promotion strip, which is not served: it puts up to count of the
// given apps into the layout, each as its icon above its title, and fetches nothing.
package com.dexati.adclient;

import android.app.Application;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CrossPromo {

    public static void show(Application application, LinearLayout layout, int count, String[] ids,
            String[] titles, String[] packages, Integer[] icons) {
        int shown = Math.min(count, ids.length);
        for (int i = 0; i < shown; i++) {
            TextView app = new TextView(application);
            app.setText(titles[i]);
            app.setGravity(Gravity.CENTER_HORIZONTAL);
            app.setCompoundDrawablesWithIntrinsicBounds(0, icons[i], 0, 0);
            layout.addView(app, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
