/*
 * Checks the menu's Back handling, the rating prompt, sign-in and sign-out, the Top scores button
 * and the volume bar, each on a fresh MainActivity. Preferences written through Screen.prefs
 * persist into later activities started in the same test, which the rating tests rely on to count
 * plays and remember the answer. Dialog buttons are pressed through Screen.answer, and opened
 * pages are read from the next started Intent.
 */
package com.valdelia.bubblepoppuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void backInAGameAsksToQuitAndYesGoesToTheMenu() {
		MainActivity activity = Screen.start();
		Screen.tap(activity.findViewById(3));

		// In a game, Back asks before leaving; No keeps the game screen shown.
		activity.onBackPressed();
		Screen.answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(View.VISIBLE, activity.gameScreen.getVisibility());

		activity.onBackPressed();
		Screen.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, activity.menuScreen.getVisibility());
		assertEquals(View.GONE, activity.gameScreen.getVisibility());
		// Yes leaves the game for the menu without closing the activity.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backOnTheMenuClosesUntilMoreThanTwoGames() {
		MainActivity activity = Screen.start();
		// Two plays are not enough for the rating prompt, so Back on the menu closes the app at
		// once.
		Screen.prefs("SCORE").edit().putInt("PLAY_COUNT", 2).commit();

		activity.onBackPressed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theRatingPromptsYesOpensTheStorePage() {
		MainActivity activity = Screen.start();
		Screen.prefs("SCORE").edit().putInt("PLAY_COUNT", 3).commit();

		activity.onBackPressed();
		Screen.answer(DialogInterface.BUTTON_POSITIVE);
		// Yes stores RATE_TYPE 2, opens the app's store page by either the market scheme or the
		// web address, and keeps the activity open.
		assertEquals(2, Screen.prefs("SCORE").getInt("RATE_TYPE", 0));
		assertTrue(Screen.storePageOpened(activity).matches("(market://|http://play.google.com/store/apps/)details\\?id=com.valdelia.bubblepoppuzzle"));
		assertFalse(activity.isFinishing());

		// Once rated, Back closes without asking again.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void laterAsksAgainAndNoNeverAgain() {
		MainActivity activity = Screen.start();
		Screen.prefs("SCORE").edit().putInt("PLAY_COUNT", 3).commit();
		activity.onBackPressed();
		// Later leaves RATE_TYPE at 0, so the next activity asks again; No then stores 1 and the
		// one after that closes without asking.
		Screen.answer(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(0, Screen.prefs("SCORE").getInt("RATE_TYPE", 0));
		assertTrue(activity.isFinishing());

		MainActivity next = Screen.start();
		next.onBackPressed();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again.isShowing());
		Screen.answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, Screen.prefs("SCORE").getInt("RATE_TYPE", 0));
		assertTrue(next.isFinishing());

		// Clearing the shadow's record lets the null check below prove that no new prompt was
		// built.
		ShadowAlertDialog.reset();
		MainActivity last = Screen.start();
		last.onBackPressed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(last.isFinishing());
	}

	@Test
	public void signInNeedsANetworkAndSwapsInSignOut() {
		MainActivity activity = Screen.start();
		ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// With no active network, sign-in refuses with a toast and keeps the sign-in button.
		shadowOf(network).setActiveNetworkInfo(null);

		activity.findViewById(6).performClick();
		assertEquals(activity.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(6).getVisibility());

		shadowOf(network).setActiveNetworkInfo(online);
		activity.findViewById(6).performClick();
		// Sign-in succeeds at once here, swapping button 6 for the sign-out button 7.
		assertEquals(View.GONE, activity.findViewById(6).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(7).getVisibility());

		Screen.tap(activity.findViewById(7));
		assertEquals(View.VISIBLE, activity.findViewById(6).getVisibility());
		assertEquals(View.GONE, activity.findViewById(7).getVisibility());
	}

	@Test
	public void topScoresSignsInFirstAndOpensTheLeaderboardsOnce() {
		MainActivity activity = Screen.start();
		// Not yet signed in, Top scores signs in first and then starts the leaderboards Intent.
		Screen.tap(activity.findViewById(5));
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(View.VISIBLE, activity.findViewById(7).getVisibility());

		Screen.tap(activity.findViewById(7));
		// Signing in again from the menu button must not open the leaderboards; only Top scores
		// does.
		activity.findViewById(6).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());

		Screen.tap(activity.findViewById(5));
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void theVolumeBarShowsHidesAndSetsTheMusicVolume() {
		MainActivity activity = Screen.start();
		ImageView icon = activity.findViewById(R.id.volume_image);
		SeekBar bar = activity.findViewById(R.id.seekBar);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

		Screen.tap(icon);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Left alone, the bar hides again after two seconds.
		Screen.idle(2000);
		assertEquals(View.INVISIBLE, bar.getVisibility());

		Screen.tap(icon);
		// A second tap while the bar is shown hides it at once.
		Screen.tap(icon);
		assertEquals(View.INVISIBLE, bar.getVisibility());

		Screen.tap(icon);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// While the bar is dragged it stays visible past the hide delay.
		drag.onStartTrackingTouch(bar);
		Screen.idle(3000);
		assertEquals(View.VISIBLE, bar.getVisibility());
		bar.setProgress(0);
		// Progress maps straight onto the music stream volume, and 0 switches the icon to the
		// muted image.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.ic_action_volume_muted, shadowOf(icon.getDrawable()).getCreatedFromResId());
		bar.setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.ic_action_volume_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
		drag.onStopTrackingTouch(bar);
		// Releasing the bar starts the two-second hide again.
		Screen.idle(2000);
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}
}
