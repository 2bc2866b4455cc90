/*
 * Plays the bubble game through MainActivity under Robolectric and checks the board, score, tap
 * count, undo, new-game prompt and end-of-game dialog for both modes. Each test gets a fresh
 * activity from start() and opens a mode with the Classic (id 3) or Tap count (id 4) button. It
 * then lays out a known colour pattern with board() and touches one cell with tapBubble(). Results
 * are read from the view's fields, from the text views with ids 102 to 104 and from the SCORE
 * preferences.
 */
package com.valdelia.bubblepoppuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	MainActivity activity;
	GameView view;
	SharedPreferences scores;

	@Before
	public void start() {
		activity = Screen.start();
		view = activity.gameView;
		// Read through the application context under the same name the activity uses, so values
		// the game writes, such as PLAY_COUNT, show up here.
		scores = Screen.prefs("SCORE");
	}

	/** A checkerboard of colours 0 and 1, so no two touching bubbles match, with the cells given (row * 10 + column) in colour 2. */
	void board(int... cells) {
		// Both the live list and the first saved state are painted, so an undo back to state 0
		// restores this same pattern rather than the random board. Index i is read as row i / 10
		// and column i % 10, so each list must hold 100 bubbles in row order.
		for (List<Bubble> list : List.of(view.bubbles, view.gameStates.get(0))) {
			for (int i = 0; i < list.size(); i++) {
				// Row plus column parity gives the checkerboard: cell 45 is row 4, column 5, so it
				// gets colour (4 + 5) % 2 = 1, while its neighbours 44 and 46 get 0.
				list.get(i).color = (i / 10 + i % 10) % 2;
			}
			for (int cell : cells) {
				// Colour 2 is set after the pattern, so the listed cells form the only matching
				// group.
				list.get(cell).color = 2;
			}
		}
	}

	/** Touches the bubble that stood at this cell on the first board, then lets the slide run. */
	void tapBubble(int cell) {
		float half = view.bubbleDiameter / 2f;
		// Aims at the centre of the cell: for cell 91, column 1 and row 9, the touch lands at x =
		// 1.5 diameters and y = extraSpace + 9.5 diameters.
		float x = (cell % 10) * view.bubbleDiameter + half;
		float y = view.extraSpace + (cell / 10) * view.bubbleDiameter + half;
		// Bubbles react to ACTION_DOWN, unlike buttons, which Screen.tap drives with ACTION_UP.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Three seconds of main-looper time let the fall and slide finish before positions are
		// checked.
		Screen.idle(3000);
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	int liveInColumn(int column) {
		int count = 0;
		for (Bubble bubble : view.bubbles) {
			// The float x is compared exactly, so only bubbles at rest on a column's left edge are
			// counted.
			if (!bubble.deleted && bubble.x == column * view.bubbleDiameter) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Top edge of a row, the y a settled bubble is expected to hold.
	 */
	float rowY(int row) {
		return view.extraSpace + row * view.bubbleDiameter;
	}

	@Test
	public void classicGameStartsAFreshBoard() {
		Screen.tap(activity.findViewById(3));

		assertEquals(1, scores.getInt("PLAY_COUNT", 0));
		assertEquals(View.VISIBLE, activity.gameScreen.getVisibility());
		assertEquals(View.GONE, activity.menuScreen.getVisibility());
		assertEquals(100, view.bubbles.size());
		boolean[] seen = new boolean[5];
		for (Bubble bubble : view.bubbles) {
			assertFalse(bubble.deleted);
			seen[bubble.color] = true;
		}
		assertEquals("[true, true, true, true, true]", Arrays.toString(seen));
		assertEquals("Classic", text(104));
		assertEquals("score: 0", text(102));
	}

	@Test
	public void tapCountGameStartsWithFiftyTaps() {
		Screen.tap(activity.findViewById(4));

		assertEquals(1, scores.getInt("PLAY_COUNT", 0));
		assertEquals(View.VISIBLE, activity.gameScreen.getVisibility());
		assertEquals(100, view.bubbles.size());
		assertEquals("count: 50", text(104));
	}

	@Test
	public void tappingAGroupPopsItScoresAndTheBubblesAboveFall() throws Exception {
		Screen.tap(activity.findViewById(3));
		board(90, 91, 92);
		// Tapping the middle of the bottom-left group of three pops all of it.
		tapBubble(91);

		// The score text counts up off the main thread, so the test polls until it reads 21 rather
		// than checking at once.
		Screen.waitFor(() -> text(102).equals("score: 21"));
		assertEquals(21, view.totalScore);
		SoundPool sounds = ReflectionHelpers.getField(view, "soundPool");
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.bubble3));
		// Index 80 is row 8, column 0, straight above the popped cell 90, so after falling it
		// should sit on row 9.
		Bubble aboveTheGroup = view.bubbles.get(80);
		assertEquals(rowY(9), aboveTheGroup.y, 0);
		for (int column = 0; column < 10; column++) {
			// Columns 0 to 2 each lost one bubble and keep 9; the other columns keep all 10.
			assertEquals(10 - (column < 3 ? 1 : 0), liveInColumn(column));
		}
		// Matches remain on the board, so no end dialog opens and touches stay enabled.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(view.stopTouch);
	}

	@Test
	public void aSingleBubbleDoesNothing() {
		Screen.tap(activity.findViewById(3));
		board();
		// With no colour 2 cells every neighbour differs, so the tap at 45 finds a group of one.
		tapBubble(45);

		assertEquals(0, view.totalScore);
		// Still only the first saved state: a tap that pops nothing adds no undo step.
		assertEquals(1, view.gameStates.size());
		for (Bubble bubble : view.bubbles) {
			assertFalse(bubble.deleted);
		}
		assertFalse(view.stopTouch);
	}

	@Test
	public void classicShiftsTheColumnsLeftOfAnEmptiedOneToTheRight() throws Exception {
		Screen.tap(activity.findViewById(3));
		// Column 5 is filled with colour 2, one match running the full height.
		board(5, 15, 25, 35, 45, 55, 65, 75, 85, 95);
		tapBubble(45);

		Screen.waitFor(() -> text(102).equals("score: 210"));
		// Emptying column 5 moves columns 0 to 4 one place right, leaving column 0 empty. Bubble 4
		// (row 0, column 4) therefore ends at x = 5 diameters.
		assertEquals(0, liveInColumn(0));
		for (int column = 1; column < 10; column++) {
			assertEquals(10, liveInColumn(column));
		}
		assertEquals(5 * view.bubbleDiameter, view.bubbles.get(4).x, 0);
	}

	@Test
	public void tapCountChargesATapAndRefillsFromAbove() {
		Screen.tap(activity.findViewById(4));
		board(90, 91, 92);
		tapBubble(91);

		// In this mode each popping tap costs one from the count of 50, and the columns are
		// refilled instead of left with gaps.
		assertEquals("count: 49", text(104));
		assertEquals(21, view.totalScore);
		for (int column = 0; column < 10; column++) {
			assertEquals(10, liveInColumn(column));
		}
		for (Bubble bubble : view.bubbles) {
			if (!bubble.deleted) {
				// Each live bubble has settled on a row: its offset below extraSpace is a whole
				// number of diameters and none is above row 0.
				assertEquals(0, (bubble.y - view.extraSpace) % view.bubbleDiameter, 0);
				assertTrue(bubble.y >= rowY(0));
			}
		}
	}

	@Test
	public void undoGoesBackOneStepAndNoFurtherThanTheFirstBoard() throws Exception {
		Screen.tap(activity.findViewById(3));
		board(90, 91, 92);
		// Copies are taken because the tap changes the Bubble objects held in view.bubbles.
		List<Bubble> first = new ArrayList<Bubble>();
		for (Bubble bubble : view.bubbles) {
			first.add(new Bubble(bubble));
		}
		tapBubble(91);
		Screen.waitFor(() -> text(102).equals("score: 21"));

		// The second pass shows that a further undo from the first board changes nothing.
		for (int i = 0; i < 2; i++) {
			Screen.tap(activity.findViewById(108));
			assertEquals("score: 0", text(102));
			assertEquals(0, view.totalScore);
			assertEquals(100, view.bubbles.size());
			for (int b = 0; b < 100; b++) {
				assertFalse(view.bubbles.get(b).deleted);
				assertEquals(first.get(b).color, view.bubbles.get(b).color);
				assertEquals(first.get(b).y, view.bubbles.get(b).y, 0);
			}
		}
	}

	@Test
	public void undoGivesBackATapButNeverAboveFifty() {
		Screen.tap(activity.findViewById(4));
		// An undo before any move leaves the count at 50.
		Screen.tap(activity.findViewById(108));
		assertEquals("count: 50", text(104));

		board(90, 91, 92);
		tapBubble(91);
		assertEquals("count: 49", text(104));
		Screen.tap(activity.findViewById(108));
		assertEquals("count: 50", text(104));
		assertEquals(0, view.totalScore);
		// With only the first board left, undo neither steps back nor raises the count past 50.
		Screen.tap(activity.findViewById(108));
		assertEquals("count: 50", text(104));
	}

	@Test
	public void newGameIsAskedForOnlyOnceAScoreIsMade() throws Exception {
		Screen.tap(activity.findViewById(3));
		Bubble before = view.bubbles.get(0);
		// With the score still 0 the new game starts without a dialog, and bubble 0 is a different
		// object afterwards.
		Screen.tap(activity.findViewById(107));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNotSame(before, view.bubbles.get(0));

		board(90, 91, 92);
		tapBubble(91);
		Screen.tap(activity.findViewById(107));
		// Declining keeps the game and its score of 21.
		Screen.answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(21, view.totalScore);

		Screen.tap(activity.findViewById(107));
		Screen.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, view.totalScore);
		assertEquals("score: 0", text(102));
		assertEquals(100, view.bubbles.size());
		assertEquals(1, view.gameStates.size());
		// Starting over from this button counts no extra play, so PLAY_COUNT stays at the 1 from
		// opening Classic.
		assertEquals(1, scores.getInt("PLAY_COUNT", 0));
	}

	@Test
	public void classicEndsWhenNoTwoTouchingBubblesMatch() {
		ShadowLog.clear();
		Screen.tap(activity.findViewById(3));
		// Cells 80 and 90 form the only pair, stacked at the foot of column 0. Popping it drops
		// the eight bubbles above by two rows, which keeps each one's row parity, so the
		// checkerboard stays unbroken and no move is left.
		board(80, 90);
		tapBubble(90);

		Dialog end = ShadowDialog.getLatestDialog();
		assertTrue(end.isShowing());
		// 10 beats the stored best of 0, so the congratulation shows and the record is saved.
		assertEquals("score: 10", ((TextView) end.findViewById(R.id.score_dialog_text)).getText().toString());
		assertEquals(View.VISIBLE, end.findViewById(R.id.congrat_dialog_text).getVisibility());
		assertEquals(10, scores.getInt("HIGHEST_SCORE_CLASSIC", 0));
		// Not signed in, the finished game shows the sign-in reason as a toast; the full-screen ad
		// is seen only through its log tag.
		assertEquals(activity.getString(R.string.sign_in_why), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowLog.getLogsForTag("InterstitialAd").size() > 0);

		end.findViewById(R.id.new_game_dialog_button).performClick();
		assertFalse(end.isShowing());
		assertEquals(0, view.totalScore);
		assertEquals(100, view.bubbles.size());
		// After the new game, the highest text shows the record just saved.
		assertEquals("highest: 10", text(103));
	}

	@Test
	public void anEqualRecordIsNotCongratulated() {
		// An equal score is no new record, so the congratulation stays hidden and the stored 10 is
		// unchanged.
		scores.edit().putInt("HIGHEST_SCORE_CLASSIC", 10).commit();
		Screen.tap(activity.findViewById(3));
		board(80, 90);
		tapBubble(90);

		Dialog end = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, end.findViewById(R.id.congrat_dialog_text).getVisibility());
		assertEquals(10, scores.getInt("HIGHEST_SCORE_CLASSIC", 0));
		end.findViewById(R.id.main_menu_dialog_button).performClick();
		assertEquals(View.VISIBLE, activity.menuScreen.getVisibility());
		assertEquals(View.GONE, activity.gameScreen.getVisibility());
	}

	@Test
	public void tapCountEndsWhenTheTapsRunOutAndPostsToItsBoard() {
		ShadowLog.clear();
		// Signing in first (id 6) makes the end of the game also submit the score, seen here
		// through its log line.
		activity.findViewById(6).performClick();
		Screen.tap(activity.findViewById(4));
		// Set to 1 so the next popping tap uses the last one and ends the game.
		view.tapCount = 1;
		board(90, 91, 92);
		tapBubble(91);

		Dialog end = ShadowDialog.getLatestDialog();
		assertTrue(end.isShowing());
		assertEquals("score: 21", ((TextView) end.findViewById(R.id.score_dialog_text)).getText().toString());
		assertEquals(21, scores.getInt("HIGHEST_SCORE_TAP_COUNT", 0));
		// Records are kept per mode: only the tap-count key gets 21.
		assertEquals(0, scores.getInt("HIGHEST_SCORE_CLASSIC", 0));
		assertEquals("submitScore leaderboard_tap_count 21", ShadowLog.getLogsForTag("Leaderboards").get(0).msg);
	}

	@Test
	public void theHighestScoreIsShownPerMode() {
		scores.edit().putInt("HIGHEST_SCORE_CLASSIC", 30).putInt("HIGHEST_SCORE_TAP_COUNT", 40).commit();
		Screen.tap(activity.findViewById(3));
		assertEquals("highest: 30", text(103));

		// Returns to the menu so the second mode opens in the same activity.
		activity.openMenuView();
		Screen.tap(activity.findViewById(4));
		assertEquals("highest: 40", text(103));
	}
}
