/*
 * Checks what MainActivity shows at launch on a tall and a short screen: the menu buttons and
 * their labels, the sign-in state, the volume icon and the promotion icons.
 */
package com.valdelia.bubblepoppuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void startShowsTheMenuWithThePromotionOnATallScreen() throws Exception {
		MainActivity activity = Screen.start();

		assertEquals(View.VISIBLE, activity.menuScreen.getVisibility());
		assertEquals(View.GONE, activity.gameScreen.getVisibility());
		assertEquals("Classic", ((Button) activity.findViewById(3)).getText().toString());
		assertEquals("Tap count", ((Button) activity.findViewById(4)).getText().toString());
		assertEquals("Top scores", ((Button) activity.findViewById(5)).getText().toString());
		// At launch nobody is signed in, so sign-in shows and sign-out stays invisible, and no ad
		// banner is on the menu.
		assertEquals(View.VISIBLE, activity.findViewById(6).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(7).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.volume_image).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

		// The promotions load in the background, so the first icon's bitmap is checked only after
		// waitFor sees appsRelative set.
		Screen.waitFor(() -> activity.appsRelative != null);
		assertEquals(View.VISIBLE, activity.appsRelative.getVisibility());
		assertNotNull(((BitmapDrawable) ((ImageView) activity.appsRelative.getChildAt(0)).getDrawable()).getBitmap());
	}

	@Test
	public void aShortScreenHasNoPromotionAndNoVolumeIcon() throws Exception {
		MainActivity activity = Screen.start();

		assertEquals(View.VISIBLE, activity.menuScreen.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.volume_image).getVisibility());
		// The pause and the idle give any background load time to finish, so a null appsRelative
		// shows that the short default screen got no promotion.
		Thread.sleep(500);
		Screen.idle(0);
		assertNull(activity.appsRelative);
	}
}
