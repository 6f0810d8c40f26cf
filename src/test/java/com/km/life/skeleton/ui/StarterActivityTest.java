/*
 * Drives StarterActivity against Robolectric's package manager and the stubbed ad clients,
 * checking the cross-promo strip, which share icons appear, the buttons that choose a skin, the
 * share intents with their store link, and back while an ad is waiting. install() must run before
 * start(), because the activity is built with the packages installed at that moment. Each click
 * returns the next intent the activity started.
 */
package com.km.life.skeleton.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dexati.adclient.AdManager;
import com.km.life.skeleton.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class StarterActivityTest {

    /**
     * Each share target's name is appended to this prefix, giving for example LINK + "twitter";
     * the referrer is URL-encoded.
     */
    private static final String LINK = "https://play.google.com/store/apps/details?id=com.km.life.skeleton"
            + "&referrer=utm_source%3Dsocialsharehome%26utm_medium%3D";
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        // The stub keeps ad availability in a static field, so each test starts with no ad.
        AdManager.setAdAvailable(false);
        packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** Installs a package; with a share activity when shares is true. */
    private void install(String packageName, boolean shares) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages.installPackage(info);
        if (shares) {
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = new ActivityInfo();
            resolve.activityInfo.packageName = packageName;
            resolve.activityInfo.name = packageName + ".Share";
            // Every handler is registered under the same SEND text/plain intent, so several
            // packages installed with shares set all resolve for it.
            packages.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), resolve);
        }
    }

    private StarterActivity start() {
        return Robolectric.buildActivity(StarterActivity.class).setup().get();
    }

    private Intent click(StarterActivity activity, View view) {
        // performClick returns true only when a click listener is set, so this also fails if a
        // button is not wired; getNextStartedActivity removes the intent it returns.
        assertTrue(view.performClick());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensWithCrossPromoAndOnlyInstalledShareApps() {
        // The package is installed without a share activity, yet its icon is expected to be
        // visible, so the icon depends only on the package being installed.
        install("com.whatsapp", false);
        StarterActivity activity = start();

        LinearLayout strip = activity.findViewById(R.id.adViewBottom);
        assertEquals(6, strip.getChildCount());
        assertEquals("Skeleton in Phone", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgView_share).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgView_whatsapp).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imgView_facebook).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imgView_twitter).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imgView_snapchat).getVisibility());
    }

    @Test
    public void skinButtonsStartPlayerWithTheirSkin() {
        StarterActivity activity = start();
        // Takes the root of the activity's own layout; its first two children are the buttons that
        // choose a skin.
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        Intent first = click(activity, content.getChildAt(0));
        assertEquals(Player.class.getName(), first.getComponent().getClassName());
        // Player.skin is static, so a click sets it before Player ever starts.
        assertEquals(1, Player.skin);
        click(activity, content.getChildAt(1));
        assertEquals(2, Player.skin);
    }

    @Test
    public void shareOpensChooserWithStoreLink() {
        StarterActivity activity = start();

        Intent chooser = click(activity, activity.findViewById(R.id.imgView_share));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The generic text is a space, the shared_by_dexati string, another space, then the link
        // ending in "genericshare".
        assertEquals(" " + activity.getString(R.string.shared_by_dexati) + " " + LINK + "genericshare",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareToAppTargetsItsPackageOnlyWhenItHandlesSend() {
        install("com.whatsapp", true);
        install("com.twitter.android", false);
        // A third package that also handles SEND shows that the share is aimed at the named
        // package, not at whichever handler happens to be the only one.
        install("com.example.mail", true);
        StarterActivity activity = start();

        Intent whatsapp = click(activity, activity.findViewById(R.id.imgView_whatsapp));
        assertEquals(Intent.ACTION_SEND, whatsapp.getAction());
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT).endsWith(LINK + "whatsapp"));

        Intent twitter = click(activity, activity.findViewById(R.id.imgView_twitter));
        // The second package is installed but has no SEND handler, so the intent is not aimed at
        // any package and carries only the bare link.
        assertNull(twitter.getPackage());
        assertEquals(LINK + "twitter", twitter.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backShowsAvailableAdInsteadOfClosing() {
        StarterActivity activity = start();
        AdManager.setAdAvailable(true);

        // The stub's showAd uses up the single available ad, so the first back shows it and keeps
        // the activity open, and the second back finds no ad and finishes.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
