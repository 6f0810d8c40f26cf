/*
 * The starter screen of the app. On creation it loads the starter layout, starts the ad manager
 * and fills the bottom container with a cross-promotion of related prank apps. It then hides each
 * social share icon whose app is not installed. Its buttons open Player with a chosen skin value
 * or send a text link through an ACTION_SEND intent. The share link is the app's own package name
 * plus a referrer query whose last value names the channel. Back presses show an ad when one is
 * available.
 */
package com.km.life.skeleton.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import com.dexati.adclient.AdManager;
import com.dexati.adclient.CrossPromo;
import com.km.life.skeleton.R;

public class StarterActivity extends Activity {

    /**
     * The query is URL-encoded, so it decodes to utm_source=socialsharehome&utm_medium=, and each
     * share method appends its channel name to complete utm_medium.
     */
    final String referrerQuery = "&referrer=utm_source%3Dsocialsharehome%26utm_medium%3D";
    private ImageView facebookImage;
    private ImageView twitterImage;
    private ImageView whatsappImage;
    private ImageView snapchatImage;
    /**
     * This array and the title and package arrays each hold 11 entries and line up by index: entry
     * 0 pairs "skeletoninphone" with "Skeleton in Phone" and "com.prankdesk.skeletoninphone".
     * Adding or removing an app means changing all three arrays and the icon array together.
     */
    private static String[] prankIds = {"skeletoninphone", "callerlocation",
	        "lickiceream", "catinphone","treadmill","zombiecall", "magiccoin", "ghostprank", "lionprank","lizardprank","ghostcaller"};
	
	 private static String[] prankTitles = {"Skeleton in Phone", "Caller Location",
	        "Lick Icream Prank", "Cat in Phone","Treadmill Simulator","Zombie Phone Call", "Magic Coin Prank", "Ghost In Phone", "Lion In Phone","Lizard in Phone","Ghost Caller Prank"};
	
	 
	 private static String[] prankPackages = {"com.prankdesk.skeletoninphone", "com.mah.calldetailscreen",
	        "com.prankdesk.lickicecreamprank","com.prankdesk.catinphone", "com.prankdesk.treadmill", "com.prankdesk.zombiephonecall", "com.prankdesk.magiccoin", 
	        "com.prankdesk.ghostprank", "com.prankdesk.lionInPhonePrank", "com.prankdesk.lizardprank", "com.prankdesk.ghostphonecall"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.starter);
	// Init runs before CrossPromo.show and before the ad checks in onBackPressed.
	AdManager.init(getApplication());
	LinearLayout adViewBottom = findViewById(R.id.adViewBottom);
	
	// Icons follow the same index order as the static arrays, so entry 2 (icecream) goes with
	// "lickiceream".
	Integer[] prankIcons = {
	        R.drawable.skeletoninphone,
	        R.drawable.callerlocation,
	        R.drawable.icecream,
	        R.drawable.catinphone,
	        R.drawable.treadmill,
	        R.drawable.zombiecall,
	        R.drawable.magiccoin,
	        R.drawable.ghostprank,
	        R.drawable.lionprank,
	        R.drawable.lizardprank,
	        R.drawable.ghostcaller
	    };
	// adViewBottom is looked up after setContentView; before it, findViewById would find nothing.
	CrossPromo.show(getApplication(), adViewBottom, 6, prankIds, prankTitles, prankPackages, prankIcons);
	// Runs after setContentView, because it looks up the share icons in the loaded layout.
	updateShareButtons();
    }

    /**
     * The static skin value is set before startActivity, so it already holds 1 when Player is
     * launched. setType2 does the same with 2.
     */
    public void setType1(View view) {
	Player.skin = 1;
	startActivity(new Intent(this, Player.class));

    }

    public void setType2(View view) {
	Player.skin = 2;
	startActivity(new Intent(this, Player.class));
    }

    @Override
    public void onBackPressed() {

	// When an ad is available, the back press shows the ad instead, and super.onBackPressed is not
	// called, so this press does not close the activity.
	if (AdManager.isAdAvailable(getApplication())) {
	    AdManager.showAd(this);
	} else {
	    super.onBackPressed();
	}
    }

    public void onShareClick(View v) {
	int id = v.getId();
	// Dispatches on the clicked view's id. Any id not listed falls to default and does nothing.
	switch (id) {
	    // shareToAnyApp
	    case R.id.imgView_share:
		shareToAnyApp();
		break;
	    // share to Facebook
	    case R.id.imgView_facebook:
		shareToFacebook();
		break;
	    // share to Twitter
	    case R.id.imgView_twitter:
		shareToTwitter();
		break;
        // share to Snapchat
        case R.id.imgView_snapchat:
            shareToSnapchat();
            break;
	    // share to Whatsapp
	    case R.id.imgView_whatsapp:
		shareToWhatsapp();
		break;

	    default:
		break;
	}
    }

    public void updateShareButtons() {
	facebookImage = findViewById(R.id.imgView_facebook);
	twitterImage = findViewById(R.id.imgView_twitter);
	whatsappImage = findViewById(R.id.imgView_whatsapp);
	snapchatImage = findViewById(R.id.imgView_snapchat);

	// GONE, unlike INVISIBLE, also removes the icon's space from the layout. Each icon's
	// visibility is set once per call from the matching install check.
	if (isFacebookInstalled()) {
	    facebookImage.setVisibility(View.VISIBLE);
	} else {
	    facebookImage.setVisibility(View.GONE);
	}

	if (isTwitterInstalled()) {
	    twitterImage.setVisibility(View.VISIBLE);
	} else {
	    twitterImage.setVisibility(View.GONE);
	}

	if (isWhatsappInstalled()) {
	    whatsappImage.setVisibility(View.VISIBLE);
	} else {
	    whatsappImage.setVisibility(View.GONE);
	}

    if (isSnapchatInstalled()) {
        snapchatImage.setVisibility(View.VISIBLE);
    } else {
        snapchatImage.setVisibility(View.GONE);
    }
    }

    // share to app
    private void shareToAnyApp() {
	final Intent intent = new Intent(Intent.ACTION_SEND);
	String appPackageName = getPackageName();
	intent.setType("text/plain");
	// The text is the shared-by string, a space, the share link, then the package name and
	// referrer. With package p, it reads "<shared_by>
	// <share_link>p&referrer=...utm_medium%3Dgenericshare".
	String shareBody = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + appPackageName
		+ referrerQuery + "genericshare";
	intent.putExtra(Intent.EXTRA_TEXT, " " + shareBody);
	// The chooser lets the user pick any app that accepts text/plain, unlike the other share
	// methods, which aim at one package.
	startActivity(Intent.createChooser(intent, getString(R.string.lbl_share_img)));

    }

    // facebook
    public Boolean isFacebookInstalled() {
	// Fetching the app package manager
	PackageManager pm = getPackageManager();
	boolean isFacebookInstalled;
	// getPackageInfo throws NameNotFoundException when the package is absent, so reaching the next
	// line means it is installed.
	try {
	    // Getting informatino about the Facebook App
	    pm.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
	    isFacebookInstalled = true;
	    Log.v("KM", "Facebook app installed");
	} catch (PackageManager.NameNotFoundException e) {
	    isFacebookInstalled = false;
	}
	return isFacebookInstalled;
    }

    public void shareToFacebook() {

	Intent intent = new Intent(Intent.ACTION_SEND);
	String appPackageName = getPackageName();
	intent.setType("text/plain");
	// This body has no shared-by prefix. Only the link and referrer, ending in "facebook", are
	// sent.
	String shareBody = getString(R.string.share_link) + appPackageName + referrerQuery + "facebook";
	intent.putExtra(Intent.EXTRA_TEXT, " " + shareBody);

	// Lists the activities that can take this text/plain send. The loop pins the intent to the
	// first one whose package name starts with the target.
	List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
	for (ResolveInfo info : matches) {
	    // A prefix match on the lowercased name, so any package beginning with
	    // "com.facebook.katana" also qualifies.
	    if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
		intent.setPackage(info.activityInfo.packageName);
		break;
	    }
	}
	// If no match was found, setPackage was never called, and the intent stays implicit for the
	// system to resolve.
	startActivity(intent);

    }

    
    public Boolean isTwitterInstalled() {
	// Fetching the app package manager
	PackageManager pm = getPackageManager();
	boolean isTwitterInstalled;
	try {
	    // Getting informatino about the twitter App
	    pm.getPackageInfo("com.twitter.android", PackageManager.GET_ACTIVITIES);
	    isTwitterInstalled = true;
	} catch (PackageManager.NameNotFoundException e) {
	    isTwitterInstalled = false;
	}
	return isTwitterInstalled;
    }

    public void shareToTwitter() {
	Intent intent = new Intent(Intent.ACTION_SEND);
	String appPackageName = getPackageName();
	intent.setType("text/plain");
	String shareBody = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + appPackageName;
	// The extra is built directly, with no leading space and no shared-by text, and it ends in
	// "twitter". The shareBody computed above is not the text that gets sent.
	intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_link) + appPackageName + referrerQuery + "twitter");

	List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
	for (ResolveInfo info : matches) {
	    if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
		intent.setPackage(info.activityInfo.packageName);
		break;
	    }
	}
	startActivity(intent);
    }

    public Boolean isWhatsappInstalled() {
	// Fetching the app package manager
	PackageManager pm = getPackageManager();
	boolean isWhatsappInstalled;
	try {
	    // Getting informatino about the Whatsapp App
	    pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
	    isWhatsappInstalled = true;
	} catch (PackageManager.NameNotFoundException e) {
	    isWhatsappInstalled = false;
	}
	return isWhatsappInstalled;
    }

    public void shareToWhatsapp() {


	Intent intent = new Intent(Intent.ACTION_SEND);
	String appPackageName = getPackageName();
	intent.setType("text/plain");
	String shareBody = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + appPackageName
		+ referrerQuery + "whatsapp";
	intent.putExtra(Intent.EXTRA_TEXT, " " + shareBody);

	List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
	for (ResolveInfo info : matches) {
	    // The prefix test also accepts any package whose name extends "com.whatsapp", such as
	    // "com.whatsapp.w4b", when it is listed first among the matches.
	    if (info.activityInfo.packageName.toLowerCase().startsWith("com.whatsapp")) {
		intent.setPackage(info.activityInfo.packageName);
		break;
	    }
	}
	startActivity(intent);

    }

    /**
     * Same check as the others, against "com.snapchat.android". updateShareButtons uses the result
     * to show or hide the Snapchat icon.
     */
    public Boolean isSnapchatInstalled() {
        // Fetching the app package manager
        PackageManager pm = getPackageManager();
        boolean isSnapchatInstalled;
        try {
            // Getting informatino about the snapchat App
            pm.getPackageInfo("com.snapchat.android", PackageManager.GET_ACTIVITIES);
            isSnapchatInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isSnapchatInstalled = false;
        }
        return isSnapchatInstalled;
    }

    public void shareToSnapchat() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String appPackageName = getPackageName();
        intent.setType("text/plain");
        String shareBody = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + appPackageName
                + referrerQuery + "snapchat";
        // Like the WhatsApp text, this has the shared-by prefix and a leading space, with
        // utm_medium set to "snapchat".
        intent.putExtra(Intent.EXTRA_TEXT, " " + shareBody);

        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.snapchat.android")) {
                intent.setPackage(info.activityInfo.packageName);
                break;
            }
        }
        startActivity(intent);
    }
}
