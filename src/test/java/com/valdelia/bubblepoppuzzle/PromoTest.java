/*
 * Checks the promotions that MainActivity loads in the background: the banner icons on the menu,
 * their rotation and store links, and the end-of-app dialog offered on Back. startAndLoad waits
 * until appsRelative is set, the sign that loading ended, and app and image read one child icon
 * and its bitmap. The locale qualifiers pick which list is shown. The CHOICE preferences hold the
 * player's answers to the dialog, and SCORE holds the stored CODE that decides when the dialog is
 * offered again.
 */
package com.valdelia.bubblepoppuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The promotion read from the promo-server stand-in (stubs/promo-server), on a tall screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PromoTest {

	static MainActivity startAndLoad() throws Exception {
		MainActivity activity = Screen.start();
		// Loading runs on another thread, so waitFor keeps running the main looper until the field
		// is set.
		Screen.waitFor(() -> activity.appsRelative != null);
		return activity;
	}

	static ImageView app(MainActivity activity, int index) {
		return (ImageView) activity.appsRelative.getChildAt(index);
	}

	static Bitmap image(MainActivity activity, int index) {
		return ((BitmapDrawable) app(activity, index).getDrawable()).getBitmap();
	}

	@Test
	@Config(qualifiers = "it-w360dp-h640dp")
	public void withNoListForTheLanguageTheEnglishThreeIconsShowOnTheMenu() throws Exception {
		MainActivity activity = startAndLoad();

		assertEquals(3, activity.appsRelative.getChildCount());
		for (int i = 0; i < 3; i++) {
			assertNotNull(image(activity, i));
		}
		Screen.tap(activity.findViewById(3));
		// In a game the icons give way to the ad banner, and they come back with the menu.
		assertEquals(View.GONE, activity.appsRelative.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
		activity.openMenuView();
		assertEquals(View.VISIBLE, activity.appsRelative.getVisibility());

		app(activity, 1).performClick();
		// With no store app installed, the link opens as a web address.
		assertEquals("http://play.google.com/store/apps/details?id=com.example.racing", Screen.storePageOpened(activity));
	}

	@Test
	@Config(qualifiers = "de-w360dp-h640dp")
	public void oneIconOpensTheStoreAppWhenItIsInstalled() throws Exception {
		// Installing the store package switches links to the market scheme.
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
		MainActivity activity = startAndLoad();

		assertEquals(1, activity.appsRelative.getChildCount());
		app(activity, 0).performClick();
		assertEquals("market://details?id=com.example.racing", Screen.storePageOpened(activity));
	}

	@Test
	@Config(qualifiers = "fr-w360dp-h640dp")
	public void bannersRotate() throws Exception {
		MainActivity activity = startAndLoad();
		// Two banners share one place, one visible at a time, swapping every second.
		assertEquals(2, activity.appsRelative.getChildCount());
		assertEquals(View.VISIBLE, app(activity, 0).getVisibility());
		assertEquals(View.GONE, app(activity, 1).getVisibility());

		Screen.idle(1000);
		assertEquals(View.GONE, app(activity, 0).getVisibility());
		assertEquals(View.VISIBLE, app(activity, 1).getVisibility());
		app(activity, 1).performClick();
		// A click opens the store page of whichever banner is on show.
		assertEquals("http://play.google.com/store/apps/details?id=com.example.racing", Screen.storePageOpened(activity));

		Screen.idle(1000);
		assertEquals(View.VISIBLE, app(activity, 0).getVisibility());
		assertEquals(View.GONE, app(activity, 1).getVisibility());
	}

	@Test
	public void backTogglesTheEndPromoDialogAndYesOpensThePromotedApp() throws Exception {
		MainActivity activity = startAndLoad();

		activity.onBackPressed();
		// Back shows the dialog, and a second Back hides it without closing the app.
		assertTrue(activity.endPromoDialog.isShowing());
		activity.onBackPressed();
		assertFalse(activity.endPromoDialog.isShowing());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		// Yes (id 101) records CHOICE_TYPE 1, closes the app and opens the promoted app's page.
		activity.endPromoDialog.findViewById(101).performClick();
		assertEquals(1, Screen.prefs("CHOICE").getInt("CHOICE_TYPE", 0));
		assertTrue(activity.isFinishing());
		assertEquals("http://play.google.com/store/apps/details?id=com.example.words", Screen.storePageOpened(activity));
	}

	@Test
	public void noIsCountedAndTheDialogIsOfferedWhileUnanswered() throws Exception {
		MainActivity activity = startAndLoad();
		activity.onBackPressed();
		// No (id 100) counts one refusal, closes the app and stores CODE 7, the code saved once
		// the lists are loaded.
		activity.endPromoDialog.findViewById(100).performClick();
		assertEquals(1, Screen.prefs("CHOICE").getInt("NO_COUNT", 0));
		assertTrue(activity.isFinishing());
		assertEquals(7, Screen.prefs("SCORE").getInt("CODE", 0));

		assertNotNull(startAndLoad().endPromoDialog);
		// Two refusals, or a Yes, keep the dialog from being built.
		Screen.prefs("CHOICE").edit().putInt("NO_COUNT", 2).commit();
		assertNull(startAndLoad().endPromoDialog);
		Screen.prefs("CHOICE").edit().putInt("NO_COUNT", 0).putInt("CHOICE_TYPE", 1).commit();
		assertNull(startAndLoad().endPromoDialog);

		// A stored CODE other than 7 makes loading reset both the answer and the refusal count and
		// then store 7, so the dialog is offered again.
		Screen.prefs("SCORE").edit().putInt("CODE", 3).commit();
		Screen.prefs("CHOICE").edit().putInt("NO_COUNT", 2).commit();
		assertNotNull(startAndLoad().endPromoDialog);
		assertEquals(0, Screen.prefs("CHOICE").getInt("CHOICE_TYPE", -1));
		assertEquals(0, Screen.prefs("CHOICE").getInt("NO_COUNT", -1));
		assertEquals(7, Screen.prefs("SCORE").getInt("CODE", 0));
	}

	@Test
	public void withoutTheListsNothingIsShown() throws Exception {
		// The static lists are emptied so nothing loaded earlier can be shown, and every
		// connection goes through a local proxy at port 9, so the download is expected to fail.
		AdManager.promoteMain = null;
		AdManager.promoteYes = null;
		AdManager.promoteNo = null;
		AdManager.promoteCode = 0;
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			MainActivity activity = startAndLoad();
			for (int i = 0; i < activity.appsRelative.getChildCount(); i++) {
				// With no lists, no icon has a bitmap, no end dialog is built and Back closes the
				// app.
				assertNull(image(activity, i));
			}
			assertNull(activity.endPromoDialog);
			activity.onBackPressed();
			assertTrue(activity.isFinishing());
		} finally {
			// The default selector is put back even when an assertion fails, so later tests in the
			// same JVM reach the network again.
			ProxySelector.setDefault(direct);
		}
	}
}
