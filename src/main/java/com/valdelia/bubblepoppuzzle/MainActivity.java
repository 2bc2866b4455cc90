/*
 * Runs the game's only screen. onCreate measures the display and builds a menu screen and a game
 * screen in code inside the layout's main RelativeLayout. From then on openMenuView and
 * openGameView only switch which screen is visible, and modeID records which one is showing. Menu
 * and game buttons all go through one onTouch handler keyed on view ids; starting a game sets
 * gameMode, increments a stored play counter and resets the GameView. Play Games sign-in and
 * leaderboards, a banner, an interstitial, a volume seek bar and several dialogs hang off this
 * flow. Small choices such as play count and rating answers are kept in two SharedPreferences
 * files, SCORE and CHOICE.
 */
package com.valdelia.bubblepoppuzzle;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

/**
 * Serves as the touch listener for its own menu and game buttons, so onTouch has to know every id
 * this class assigns.
 */
public class MainActivity extends BaseGameActivity implements View.OnTouchListener {

	/**
	 * Bottom banner; it is visible only during play on tall screens (see openGameView).
	 */
	AdView adView;
	
	RelativeLayout mainLayout;
	/**
	 * Both screens are added to mainLayout once; after that they are only switched between VISIBLE
	 * and GONE.
	 */
	ViewGroup gameScreen;
	ViewGroup menuScreen;
	
	GameView gameView;
	
	RelativeLayout appsRelative;
	
	Dialog endGameDialog;
	Dialog endPromoDialog;
	
	SharedPreferences sharedPref;
	
	/**
	 * 0 selects the classic mode and its leaderboard; any other value selects the tap-count one.
	 */
	public int gameMode;
	public int heightInPixels;
	public int widthInPixels;
	/**
	 * Height divided by width. It is compared with ratio2 to choose between the tall and short
	 * layouts.
	 */
	public double screenRatio;
	
	private SeekBar volumeSeekbar = null;
	private AudioManager audioManager = null;
	private ImageView volumeImage = null;
	/**
	 * Milliseconds the volume bar stays up after the last touch.
	 */
	int volumeDelay = 2000;
	
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * run on the UI thread.
	 */
	Handler handler = new Handler();
	
	/**
	 * Records whether the muted icon is showing, so the icon is swapped only when the volume
	 * crosses zero.
	 */
	boolean mute = false;
	
	/**
	 * 0 while the menu is shown and 1 while the game screen is; onBackPressed branches on it.
	 */
	int modeID = 0;

	/**
	 * Whether the sign-in button, rather than sign-out, should be visible; updateUi applies it.
	 */
	boolean mShowSignIn = true;
	final int RC_RESOLVE = 5000;
	final int RC_UNUSED = 5001;

	private InterstitialAd interstitial;
	final String adUnitID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	
	/**
	 * The close listener requests a new ad, so the next one starts loading as soon as each ad is
	 * dismissed. The first load is requested here.
	 */
	public void createInterstitial() {
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(adUnitID);

		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				loadInterstitial();
			}
		});
		loadInterstitial();
	}
	
	public void loadInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
	}

	/**
	 * Does nothing when no ad has finished loading, so callers can call it at any point without
	 * checking first.
	 */
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	/**
	 * Aspect ratios written as height over width for portrait screens; ratio2 (1.5) is the one
	 * this class compares screenRatio against.
	 */
	public double ratio1 = 4.0/3.0;
	public double ratio2 = 3.0/2.0;
	public double ratio3 = 16.0/10.0;
	public double ratio4 = 5.0/3.0;
	public double ratio5 = 16.0/9.0;
	

	/**
	 * gameMode is set before startGame, so submitScore and anything else reading the field later
	 * see the chosen mode.
	 */
	public void onClassicGameRequested() {
		gameMode = 0;
		startGame();
	}

	public void onTapCountGameRequested() {
		gameMode = 1;
		startGame();
	}

	/**
	 * Set when leaderboards are requested while signed out, so a successful sign-in opens them.
	 */
	boolean leaderBoardSignIn = false;
	
	/**
	 * Chooses the leaderboard by gameMode: 0 goes to the classic board and any other value to tap
	 * count. When signed out nothing is sent, and a long toast asks the player to sign in.
	 */
	void submitScore(final int score) {
		if (isSignedIn()) {
			
			if (gameMode == 0) {
				Games.Leaderboards.submitScore(getApiClient(),	getString(R.string.leaderboard_classic), score);
			}
			else {
				Games.Leaderboards.submitScore(getApiClient(),	getString(R.string.leaderboard_tap_count), score);
			}
			
		}
		
		else {
			
			Toast toast = Toast.makeText(this, getResources().getString(R.string.sign_in_why), Toast.LENGTH_LONG);
			toast.show();
		
		}
	}
	
	/**
	 * Returns false both when there is no active network (null) and when the network is neither
	 * connected nor connecting.
	 */
	public boolean checkInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null	&& activeNetwork.isConnectedOrConnecting();
		
		return isConnected;
	}
	
	/**
	 * When offline, no sign-in is attempted and only a short toast is shown.
	 */
	public void onSignInButtonClicked() {
		
		if (!checkInternetConnection()) {
	    	
			Toast toast = Toast.makeText(this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT);
	        toast.show();   
		}
		
		else {
			beginUserInitiatedSignIn();
		}

	}

	/**
	 * Shows the sign-in button again straight after signing out.
	 */
	public void onSignOutButtonClicked() {
		signOut();

		setShowSignInButton(true);
	}

	@Override
	public void onSignInFailed() {
		// Drops any pending leaderboard request, so a later, unrelated sign-in does not open the
		// leaderboards.
		if (leaderBoardSignIn) {
			leaderBoardSignIn = false;
		}
		
		setShowSignInButton(true);
	}
	
	@Override
	public void onSignInSucceeded() {
		super.onSignInSucceeded();
		
		// Opens the leaderboard list only when the sign-in came from onShowLeaderboardsRequested.
		// The flag is then cleared so this happens once.
		if (leaderBoardSignIn) {
			
			startActivityForResult(
					Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()),
					RC_UNUSED);
			
			leaderBoardSignIn = false;
		}
		
		// Swaps the sign-in button for the sign-out button.
		setShowSignInButton(false);
	}

	public void onUndoClicked() {
		gameView.undo();	
	}
	
	/**
	 * When signed in, the full leaderboard list opens at once. Otherwise sign-in starts and the
	 * opening is left to onSignInSucceeded.
	 */
	public void onShowLeaderboardsRequested() {
		if (isSignedIn()) {

			startActivityForResult(
					Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()),
					RC_UNUSED);
			
		}

		else {
			
			// The flag is set before the sign-in attempt, so onSignInSucceeded knows to open the
			// leaderboards. Offline no attempt follows, so it stays clear.
			leaderBoardSignIn = checkInternetConnection();
			
			onSignInButtonClicked();
		
		}
	}
    
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// mainLayout must be found before createMenuView and createGameView, because both add
		// their screens to it.
		mainLayout = findViewById(R.id.main);
		
		// The screen size is read before any view is built, because every size below is a fraction
		// of it. For example, 1080 by 1920 gives screenRatio 1.78, which selects the tall layout.
		Display display = getWindowManager().getDefaultDisplay();
		heightInPixels = display.getHeight();
		widthInPixels = display.getWidth();
		
		screenRatio = ((double)heightInPixels)/((double)widthInPixels);
		
		// The menu is added first and the game screen after it; only one of them is visible at a
		// time.
		createMenuView();
		createGameView();
		
		adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		// These must be assigned before openMenuView runs, because it changes their visibility.
		volumeImage = findViewById(R.id.volume_image);
		volumeSeekbar = findViewById(R.id.seekBar);
		initSoundControls();
		
		createInterstitial();
		
		// The AdManager is created and started only on screens with a ratio of 1.5 or more.
		if (screenRatio >= ratio2) {
			AdManager adManager = new AdManager(this);
			adManager.start();
		}
		
		openMenuView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the game view's sound pool once the activity is torn down.
		gameView.soundPool.release();
	}

	/**
	 * Builds the menu as a RelativeLayout arranged around a zero-width spacer centred on the
	 * screen. The logo sits above the spacer and, on tall screens, the mode buttons stack below
	 * it. The view ids 1 to 7 set here are the keys that onTouch and updateUi use.
	 */
	public void createMenuView() {
		
		int relativeMargin = 0; 
		int relativeTopMargin = 0; 
		int relativeBottomMargin = 0;
		
		int buttonTypeTextSize = 0; 
		int signInButtonPadding = 0;
		
		int buttonWidth = 0;
		int buttonId = 0;
		int buttonMargin = 0;
		
		int spacerRelativeWidth = 0; 
		int spacerTopMargin = 0;
		int spacerBottomMargin = 0;
		int buttonHeight = 0;
		
		int logoWidth = 0;
		int logoHeigth = 0;
		int logoTopMargin = 0;
		int logoBottomMargin = 0;
		
		int h = heightInPixels;
		int w = widthInPixels;

		logoWidth = w/2;
		logoHeigth = w/2;
		logoTopMargin = 0;
		logoBottomMargin = 0;
		
		relativeMargin = 0;
		relativeTopMargin = 0;
		relativeBottomMargin = 0;
		
		// All sizes are fractions of the screen. For 1080 by 1920: buttons are 540 by 120, text is
		// 45 px, gaps are 30 px, the spacer's top margin is 106 and the logo is 540 square.
		buttonHeight = h/16;
		buttonTypeTextSize = buttonHeight*3/8;
		signInButtonPadding = 0;
		
		buttonId = 2;
		buttonWidth = w/2;
		buttonMargin = buttonHeight/4;
		
		spacerRelativeWidth = 0; 
		spacerTopMargin = h/18;
		spacerBottomMargin = 0;
		
		
		// Short screens get taller buttons: 800 by 1200 (ratio exactly 1.5) gives 100 px buttons
		// with 37 px text. A ratio of exactly 1.5 takes this branch and also the >= ratio2
		// branches in onCreate and createGameView.
		if (screenRatio <= ratio2) {
			buttonHeight = h/12;
			buttonTypeTextSize = buttonHeight*3/8;
		}
		
		menuScreen = new RelativeLayout(this);

		ImageView logoView = new ImageView(this);
		logoView.setId(1);
		logoView.setImageResource(R.drawable.logo);
		
		// Zero-width button in the center that anchors the logo and the menu buttons
		Button spacerButton = new Button(this);
		spacerButton.setId(buttonId);
		spacerButton.setMinHeight(0);
		spacerButton.setMinWidth(0);
		spacerButton.setText(R.string.classic);

		Button classicGameButton = new Button(this);
		classicGameButton.setId(3);
		classicGameButton.setText(R.string.classic);
		classicGameButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTypeTextSize);
		classicGameButton.setTypeface(Typeface.DEFAULT_BOLD);
		classicGameButton.setTextColor(getResources().getColor(R.color.grey1));
		classicGameButton.setPadding(0, 0, 0, 0);
		classicGameButton.setMinHeight(0);
		classicGameButton.setMinWidth(0);
		classicGameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_button_selector));
		// These buttons use touch listeners rather than click listeners; all of them are handled
		// in onTouch on ACTION_UP.
		classicGameButton.setOnTouchListener(this);
		
		Button tapCountGameButton = new Button(this);
		tapCountGameButton.setId(4);
		tapCountGameButton.setText(R.string.tap_count);
		tapCountGameButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTypeTextSize);
		tapCountGameButton.setTypeface(Typeface.DEFAULT_BOLD);
		tapCountGameButton.setTextColor(getResources().getColor(R.color.grey1));
		tapCountGameButton.setPadding(0, 0, 0, 0);
		tapCountGameButton.setMinHeight(0);
		tapCountGameButton.setMinWidth(0);
		tapCountGameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button_selector));
		tapCountGameButton.setOnTouchListener(this);
		
		Button highScoresButton = new Button(this);
		highScoresButton.setId(5);
		highScoresButton.setText(R.string.top_scores);
		highScoresButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTypeTextSize);
		highScoresButton.setTypeface(Typeface.DEFAULT_BOLD);
		highScoresButton.setTextColor(getResources().getColor(R.color.grey1));
		highScoresButton.setPadding(0, 0, 0, 0);
		highScoresButton.setMinHeight(0);
		highScoresButton.setMinWidth(0);
		highScoresButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_button_selector));
		highScoresButton.setOnTouchListener(this);
		
		SignInButton signInButton = new SignInButton(this);
		signInButton.setId(6);
		// The sign-in button uses a click listener instead and has no case in onTouch.
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {	        			
				onSignInButtonClicked();
			}
		});
		
		Button signOutButton = new Button(this);
		signOutButton.setId(7);
		signOutButton.setText(R.string.sign_out);
		signOutButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTypeTextSize);
		signOutButton.setTypeface(Typeface.DEFAULT_BOLD);
		signOutButton.setTextColor(getResources().getColor(R.color.grey1));
		signOutButton.setPadding(0, 0, 0, 0);
		signOutButton.setMinHeight(0);
		signOutButton.setMinWidth(0);
		signOutButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_button_selector));
		// Starts hidden; updateUi makes it visible once the player is signed in.
		signOutButton.setVisibility(View.INVISIBLE);
		signOutButton.setOnTouchListener(this);
		
		RelativeLayout.LayoutParams menuViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams logoViewParams = new RelativeLayout.LayoutParams(logoWidth, logoHeigth);
		RelativeLayout.LayoutParams spacerButtonParams = new RelativeLayout.LayoutParams(spacerRelativeWidth, buttonHeight);
		RelativeLayout.LayoutParams classicGameButtonParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight); 
		RelativeLayout.LayoutParams tapCountGameButtonParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight); 
		RelativeLayout.LayoutParams highScoresButtonParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight); 
		RelativeLayout.LayoutParams signInButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		RelativeLayout.LayoutParams signOutButtonParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
		
		logoViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		logoViewParams.addRule(RelativeLayout.ABOVE, spacerButton.getId());
		logoViewParams.setMargins(0, logoTopMargin, 0, logoBottomMargin);

		spacerButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		spacerButtonParams.setMargins(relativeMargin, spacerTopMargin, relativeMargin, spacerBottomMargin);
		
		classicGameButtonParams.setMargins(relativeMargin, relativeTopMargin, relativeMargin, buttonMargin);
		
		// On short screens the classic button is itself centred and the spacer only positions the
		// logo. On tall screens the button column starts below the spacer.
		if (screenRatio <= ratio2) {
			classicGameButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		
		else {
			classicGameButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			classicGameButtonParams.addRule(RelativeLayout.BELOW, spacerButton.getId());
		}
		
		tapCountGameButtonParams.setMargins(relativeMargin, relativeTopMargin, relativeBottomMargin, buttonMargin);
		tapCountGameButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		tapCountGameButtonParams.addRule(RelativeLayout.BELOW, classicGameButton.getId());
		
		highScoresButtonParams.setMargins(relativeMargin, relativeTopMargin, relativeBottomMargin, buttonMargin);
		highScoresButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		highScoresButtonParams.addRule(RelativeLayout.BELOW, tapCountGameButton.getId());
		
		signInButtonParams.setMargins(signInButtonPadding, relativeTopMargin, signInButtonPadding, buttonMargin);
		signInButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		signInButtonParams.addRule(RelativeLayout.BELOW, highScoresButton.getId());
		
		signOutButtonParams.setMargins(relativeMargin, relativeTopMargin, relativeMargin, buttonMargin);
		signOutButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Sign-in and sign-out share the slot below the high-scores button, and updateUi keeps
		// only one of them shown.
		signOutButtonParams.addRule(RelativeLayout.BELOW, highScoresButton.getId());
		
		
		menuScreen.setLayoutParams(menuViewParams);
		logoView.setLayoutParams(logoViewParams);
		spacerButton.setLayoutParams(spacerButtonParams);
		classicGameButton.setLayoutParams(classicGameButtonParams);
		tapCountGameButton.setLayoutParams(tapCountGameButtonParams);
		highScoresButton.setLayoutParams(highScoresButtonParams);
		signInButton.setLayoutParams(signInButtonParams);		
		signOutButton.setLayoutParams(signOutButtonParams);

		menuScreen.addView(logoView);
		menuScreen.addView(spacerButton);
        menuScreen.addView(classicGameButton);
        menuScreen.addView(tapCountGameButton);
        menuScreen.addView(highScoresButton);
        menuScreen.addView(signOutButton);
        menuScreen.addView(signInButton);
        
        mainLayout.addView(menuScreen);
	}
	
	/**
	 * Builds the game screen as three stacked parts: a top bar with score, best-score and mode
	 * labels, the GameView, and a bottom bar with new-game and undo buttons. The GameView receives
	 * the three labels by field assignment. Ids 107 and 108 route the bottom buttons through
	 * onTouch.
	 */
	public void createGameView() {

		int viewHeightMargin = 0;
		
		int adMobHeight = 0;
		
		int upperHeight = 0;
		int upperTextSize = 0;
		int upperTextPadding = 0;
		
		int bottomHeight = 0; 
		int bottomWidth = 0; 
		int bottomTextSize = 0;
		
		int viewHeight = 0;
		int viewWidth = 0;
		
		int h = heightInPixels;
		int w = widthInPixels;

		gameScreen = new RelativeLayout(this);

		// For a width of 1080: margin 21, ad space 216, top and bottom bars 108 high with 43 px
		// text, bottom buttons 360 wide.
		viewHeightMargin = w/50;
		
		adMobHeight = w/5;
		
		upperHeight = w/10;
		upperTextSize = upperHeight*2/5;
		upperTextPadding = w/50;
		
		bottomHeight = w/10; 
		bottomWidth = w/3; 
		bottomTextSize = bottomHeight*2/5;
		
		viewHeight = w;
		viewWidth = w;

		// On tall screens the board takes all remaining height: 1920 - (108 + 108 + 216 + 2*21) =
		// 1446 px, by 1080 wide. Short screens get a 1080 px square.
		if (screenRatio >= ratio2) {
			viewHeight = h - (upperHeight + bottomHeight + adMobHeight + viewHeightMargin*2);
		}
		else {
			viewHeight = w;
		}
		
		
		RelativeLayout upperRelative = new RelativeLayout(this);
		upperRelative.setId(101);
		
		// onCreate calls this while gameMode still holds its default 0, so the blue colours are
		// the ones chosen there.
		if (gameMode == 0) {
			upperRelative.setBackgroundColor(getResources().getColor(R.color.blue1));
		}
		
		else {
			upperRelative.setBackgroundColor(getResources().getColor(R.color.green1));
		}

		TextView scoreText = new TextView(this);
		scoreText.setId(102);
		scoreText.setText(R.string.score);
		scoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, upperTextSize);
		scoreText.setTextColor(getResources().getColor(R.color.grey1));
		scoreText.setTypeface(Typeface.DEFAULT_BOLD);
		scoreText.setGravity(Gravity.CENTER);
		scoreText.setPadding(upperTextPadding, 0, 0, 0);
		
		TextView highestScoreText = new TextView(this);
		highestScoreText.setId(103);
		highestScoreText.setText(R.string.highest);
		highestScoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, upperTextSize);
		highestScoreText.setTextColor(getResources().getColor(R.color.grey1));
		highestScoreText.setTypeface(Typeface.DEFAULT_BOLD);
		highestScoreText.setGravity(Gravity.CENTER);
		highestScoreText.setPadding(0, 0, 0, 0);
		
		TextView gameModeText = new TextView(this);
		gameModeText.setId(104);
		gameModeText.setText(R.string.classic);
		gameModeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, upperTextSize);
	    gameModeText.setTextColor(getResources().getColor(R.color.grey1));
	    gameModeText.setTypeface(Typeface.DEFAULT_BOLD);
	    gameModeText.setGravity(Gravity.CENTER);
	    gameModeText.setPadding(0, 0, upperTextPadding, 0);
	    
		gameView = new GameView(this, this, viewWidth, viewHeight);
		gameView.scoreText = scoreText;
		gameView.highestScoreText = highestScoreText;
		gameView.gameModeText = gameModeText;
		gameView.setId(105);

		RelativeLayout bottomRelative = new RelativeLayout(this);
		bottomRelative.setId(106);

		Button newGameButton = new Button(this);
		newGameButton.setId(107);
		newGameButton.setText(R.string.new_game);
		newGameButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomTextSize);
		newGameButton.setTypeface(Typeface.DEFAULT_BOLD);
		newGameButton.setTextColor(getResources().getColor(R.color.grey1));
		newGameButton.setPadding(0, 0, 0, 0);
		newGameButton.setMinHeight(0);
		newGameButton.setMinWidth(0);
		newGameButton.setOnTouchListener(this);

		if (gameMode == 0) {
			newGameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_button_selector));
		}
		else {
			newGameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button_selector));
		}
		
		Button undoButton = new Button(this);
		undoButton.setId(108);
		undoButton.setText(R.string.undo);
		undoButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomTextSize);
		undoButton.setTypeface(Typeface.DEFAULT_BOLD);
		undoButton.setTextColor(getResources().getColor(R.color.grey1));
		undoButton.setPadding(0, 0, 0, 0);
		undoButton.setMinHeight(0);
		undoButton.setMinWidth(0);
		undoButton.setOnTouchListener(this);

		if (gameMode == 0) {
			undoButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_button_selector));
		}
		else {
			undoButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button_selector));
		}
		
        RelativeLayout.LayoutParams gameScreenParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT); 
        RelativeLayout.LayoutParams upperRelativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, upperHeight); 
		RelativeLayout.LayoutParams scoreTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams highestScoreTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams gameModeTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams gameViewParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight); 
        RelativeLayout.LayoutParams bottomRelativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bottomHeight); 
        RelativeLayout.LayoutParams newGameButtonParams = new RelativeLayout.LayoutParams(bottomWidth, bottomHeight); 
        RelativeLayout.LayoutParams undoButtonParams = new RelativeLayout.LayoutParams(bottomWidth, bottomHeight); 
        
		scoreTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		scoreTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
		highestScoreTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		gameModeTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		gameModeTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
		// These top and bottom margins are the two viewHeightMargin terms subtracted in the
		// tall-screen height.
		gameViewParams.setMargins(0, viewHeightMargin, 0, viewHeightMargin);		
		gameViewParams.addRule(RelativeLayout.BELOW, upperRelative.getId());
		
		// The bottom bar is positioned below the board's id, so its place follows the board's
		// height.
		bottomRelativeParams.addRule(RelativeLayout.BELOW, gameView.getId());
		
		newGameButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		undoButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		
        gameScreen.setLayoutParams(gameScreenParams); 
        upperRelative.setLayoutParams(upperRelativeParams); 
        scoreText.setLayoutParams(scoreTextParams); 
        highestScoreText.setLayoutParams(highestScoreTextParams); 
        gameModeText.setLayoutParams(gameModeTextParams); 
        gameView.setLayoutParams(gameViewParams); 
        bottomRelative.setLayoutParams(bottomRelativeParams); 
        newGameButton.setLayoutParams(newGameButtonParams); 
        undoButton.setLayoutParams(undoButtonParams);
      		
        upperRelative.addView(scoreText);
        upperRelative.addView(highestScoreText);
        upperRelative.addView(gameModeText);
        bottomRelative.addView(newGameButton);
        bottomRelative.addView(undoButton);
        gameScreen.addView(upperRelative);
        gameScreen.addView(gameView);
        gameScreen.addView(bottomRelative);

        mainLayout.addView(gameScreen);
	}
	
	/**
	 * Besides swapping screens, this hides the volume bar and the banner; the volume icon appears
	 * only on tall screens.
	 */
	public void openMenuView() {
		
		modeID = 0;
		
		menuScreen.setVisibility(View.VISIBLE);
		gameScreen.setVisibility(View.GONE);
		
		if (appsRelative != null) {
			appsRelative.setVisibility(View.VISIBLE);
		}
		
		if (screenRatio >= ratio2) {
			volumeImage.setVisibility(View.VISIBLE);
		}
		
		volumeSeekbar.setVisibility(View.GONE);
		adView.setVisibility(View.GONE);
	}
	
	/**
	 * The game screen hides every volume control and shows the banner only on tall screens.
	 */
	public void openGameView() {
		
		modeID = 1;
		
		menuScreen.setVisibility(View.GONE);
		gameScreen.setVisibility(View.VISIBLE);
		
		if (appsRelative != null) {
			appsRelative.setVisibility(View.GONE);
		}
		
		volumeImage.setVisibility(View.GONE);
		volumeSeekbar.setVisibility(View.GONE);
		
		if (screenRatio >= ratio2) {
			adView.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * Acts only on ACTION_UP and dispatches on the view ids set in createMenuView and
	 * createGameView. It returns true for every event, so the touch is consumed here and no click
	 * listener on these views would run.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			
			switch (v.getId()) {
			case 3:
				onClassicGameRequested();
				break;
				
			case 4:
				onTapCountGameRequested();
				break;
			
			case 5:
				onShowLeaderboardsRequested();
				break;
				
			case 7:
				onSignOutButtonClicked();
				break;

			// With any points on the board the player must confirm a new game first; at zero the
			// board is reset at once.
			case 107:
				if (gameView.totalScore > 0) {
					createNewGameSureDialog();
				}
				else {
					clearGameView();
					createNewGame();
				}
				break;
				
			case 108:
				onUndoClicked();
				break;

			default:
				break;
			}
			break;
	
		}
		
		return true;
	}
	
	/**
	 * Unlike clearGameView, this does not remove the game view's callbacks before resetting.
	 */
	public void openNewGame() {
		gameView.clearValues();
		gameView.createNewGame();
	}
	
	/**
	 * Removes callbacks first, then clears values. The new-game paths in this class call it before
	 * createNewGame.
	 */
	public void clearGameView() {
		gameView.removeAllCallbacks();
		gameView.clearValues();
	}
	
	public void createNewGame() {
		gameView.createNewGame();
	}
	
	/**
	 * Counts the play first, so PLAY_COUNT for the rating prompt includes this game. It then
	 * resets the board and shows the game screen.
	 */
	public void startGame(){
		setPlayCount();
		clearGameView();
		createNewGame();
		openGameView();
	}

	public void setShowSignInButton(boolean show) {
		mShowSignIn = show;
		updateUi();
	}

	/**
	 * Looks the two buttons up by ids 6 and 7 from createMenuView; exactly one of them is visible
	 * after each call.
	 */
	void updateUi() {
		findViewById(6).setVisibility(mShowSignIn ? View.VISIBLE : View.GONE);
		findViewById(7).setVisibility(!mShowSignIn ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Uses INVISIBLE, which the volume icon's toggle still treats as hidden because it tests for
	 * anything other than VISIBLE.
	 */
	Runnable hideVolumeRunnable = new Runnable() {
		 
		  @Override
		  public void run() {
			  volumeSeekbar.setVisibility(View.INVISIBLE);
		  }
		 };
	
	/**
	 * RATE_TYPE defaults to 0 when nothing is stored. createAppExitDialog writes 0 for later, 1
	 * for no and 2 for yes.
	 */
	public int getRateChoise () {
		sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
		return sharedPref.getInt("RATE_TYPE", 0);
	}
	
	public void setRateChoise (int id) {
		sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putInt("RATE_TYPE", id);
		edit.commit();
	}

	/**
	 * The rating prompt needs PLAY_COUNT above this value; with 2, it first appears after the
	 * third game.
	 */
	int playRateLimit = 2;
	
	/**
	 * On the menu, an existing promo dialog is toggled. Without one, the rating prompt appears
	 * while no answer is stored and the play count is high enough; otherwise the default back
	 * action runs. During play, the player is asked before leaving.
	 */
	@Override
	public void onBackPressed() {
		
		if (modeID == 0){
			
			if (endPromoDialog != null) {
				
				if (endPromoDialog.isShowing()) {
					endPromoDialog.dismiss();
				}
				else {
					endPromoDialog.show();
				}
			}
		
			else {
				
				if (getRateChoise() == 0 && getPlayCount() > playRateLimit) {
					createAppExitDialog();
				}
				else {
					super.onBackPressed();
				}
			}
		
		}
		else if (modeID == 1) {
			createGameExitDialog();
		}
	}

	public int getPlayCount () {
		sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
		return sharedPref.getInt("PLAY_COUNT", 0);
	}
	
	/**
	 * A read-modify-write saved with commit, which writes synchronously; starting from nothing,
	 * the first call stores 1.
	 */
	public void setPlayCount() {
		sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putInt("PLAY_COUNT", getPlayCount() + 1);
		edit.commit();

	}
	
	/**
	 * Builds, but does not show, a dialog without a title that holds a promo image and no/yes
	 * images taken from AdManager's static bitmaps. onBackPressed shows it once it exists.
	 */
	@SuppressLint("InflateParams")
	public void createEndPromoDialog() {
		
		int w = widthInPixels;

		int buttonWidth = 0;
		int buttonHeight = 0;
		int adWidth = 0;
		int adHeight = 0;
		
		// For a width of 1080: buttons are 150 high, the image is 900 by 750 and each button is
		// 450 wide, so the two buttons side by side match the image's width.
		buttonHeight = w*5/36; 
		adWidth = 6*buttonHeight;
		adHeight = 5*buttonHeight;
		buttonWidth = adWidth/2;

		
		endPromoDialog = new Dialog(this);
		endPromoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = getLayoutInflater();
		
		// The cast needs the layout's root to be a ViewGroup. The RelativeLayout rules set below
		// take effect only if that root is a RelativeLayout.
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.endpromo_dialog, null);	
		ImageView noView = new ImageView(this);
		// Ids 100 to 102 only need to be unique among this dialog's children, where the BELOW and
		// RIGHT_OF rules look them up.
		noView.setId(100);
		noView.setPadding(0, 0, 0, 0);
		noView.setImageBitmap(AdManager.promoteNo);
		noView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Counts the refusal in the CHOICE file and closes the activity.
				setNoCount();
				finish();
			}
		});
		
		ImageView yesView = new ImageView(this);
		yesView.setId(101);
		yesView.setPadding(0, 0, 0, 0);
		yesView.setImageBitmap(AdManager.promoteYes);
		yesView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the yes choice before leaving. finish only schedules the close, so the
				// store intent still starts.
				setAdChoice(1);
				finish();
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse(AdManager.appStoreURI + AdManager.promoteAppName));
				startActivity(intent);	
			}
		});
		
		ImageView mainView = new ImageView(this);
		mainView.setId(102);
		mainView.setImageBitmap(AdManager.promoteMain);
		mainView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setAdChoice(1);
				finish();
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse(AdManager.appStoreURI + AdManager.promoteAppName));
				startActivity(intent);
			}
		});
		
		RelativeLayout.LayoutParams mainViewParams = new RelativeLayout.LayoutParams(adWidth, adHeight);
        RelativeLayout.LayoutParams noViewParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight); 
		RelativeLayout.LayoutParams yesViewParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight); 
		
		mainViewParams.setMargins(0, 0, 0, 0);
		mainViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mainViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		noViewParams.setMargins(0, 0, 0, 0);
		noViewParams.addRule(RelativeLayout.BELOW, mainView.getId());
		noViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		yesViewParams.setMargins(0, 0, 0, 0);
		yesViewParams.addRule(RelativeLayout.BELOW, mainView.getId());
		yesViewParams.addRule(RelativeLayout.RIGHT_OF, noView.getId());
		
		mainView.setLayoutParams(mainViewParams);
		noView.setLayoutParams(noViewParams);
		yesView.setLayoutParams(yesViewParams);
		
		viewGroup.addView(mainView);
		viewGroup.addView(noView);
		viewGroup.addView(yesView);

		endPromoDialog.setContentView(viewGroup);
		// A transparent window background lets only the images show.
		endPromoDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
	}
	
	/**
	 * CHOICE_TYPE is 1 after a yes or image tap, and 0 by default or after resetDialogChoices.
	 */
	public int getAdChoice () {
		sharedPref = getSharedPreferences("CHOICE", Context.MODE_PRIVATE);
		return sharedPref.getInt("CHOICE_TYPE", 0);
	}
	
	public void setAdChoice (int type) {
		sharedPref = getSharedPreferences("CHOICE", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putInt("CHOICE_TYPE", type);
		edit.commit();
	}
	
	public int getNoCount () {
		sharedPref = getSharedPreferences("CHOICE", Context.MODE_PRIVATE);
		return sharedPref.getInt("NO_COUNT", 0);
	}
	
	public void setNoCount () {
		sharedPref = getSharedPreferences("CHOICE", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putInt("NO_COUNT", getNoCount() + 1);
		edit.commit();
		
	}
	
	/**
	 * Clears both promo keys in a single commit.
	 */
	public void resetDialogChoices () {
		sharedPref = getSharedPreferences("CHOICE", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putInt("CHOICE_TYPE",0);
		edit.putInt("NO_COUNT",0);
		edit.commit();

	}

	/**
	 * Kept in the SCORE file next to the play count and rating answer, and defaults to 0.
	 */
	public int getPromoteCode () {
		sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
		return sharedPref.getInt("CODE", 0);
	}
	
	public void setPromoteCode (int code) {
		sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putInt("CODE", code);
		edit.commit();
	}
	
	/**
	 * Only No and Later close the app; Yes stores 2 and opens the store page while the activity
	 * stays. Later stores 0, so the prompt returns on the next back press from the menu. A stored
	 * 1 or 2 stops the prompt for good, because onBackPressed requires 0.
	 */
	public void createAppExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_quit_title)
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						setRateChoise(1);
						finish();
					}
				})
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						setRateChoise(2);
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse(AdManager.appStoreURI + AdManager.appName));
						startActivity(intent);	
					}
				})
				.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						setRateChoise(0);
						finish();	
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * No has a null listener, so it only dismisses the dialog and the current game continues.
	 */
	public void createNewGameSureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.new_game_sure_title)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						clearGameView();
						createNewGame();
					}
				})
				.setNegativeButton(R.string.no, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Yes resets the board, returns to the menu and then shows an interstitial if one is ready.
	 */
	public void createGameExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.game_quit_title)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						clearGameView();
						openMenuView();
						displayInterstitial();
					}
				})
				.setNegativeButton(R.string.no, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Submits the score first (a toast if signed out), then shows a result dialog whose buttons
	 * reset the board and either start again or return to the menu. The congratulation line
	 * appears only when score beats highest strictly, so 120 against 120 hides it.
	 */
	@SuppressLint("InflateParams")
	public void createEndGameDialog(int score, int highest) {
		
		submitScore(score);
		endGameDialog = new Dialog(this);
		endGameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = getLayoutInflater();
		
		View viewGroup = inflater.inflate(R.layout.endgame_dialog, null);	
		endGameDialog.setContentView(viewGroup);
		
		TextView scoreView = viewGroup.findViewById(R.id.score_dialog_text);
		scoreView.setText(getResources().getString(R.string.score) + ": " + score);
		
		TextView congratView = viewGroup.findViewById(R.id.congrat_dialog_text);
		
		if (score > highest) {
			congratView.setVisibility(View.VISIBLE);
		}
		else {
			congratView.setVisibility(View.GONE);
		}
		
		Button newGameButton = viewGroup.findViewById(R.id.new_game_dialog_button);
		Button mainMenuButton = viewGroup.findViewById(R.id.main_menu_dialog_button);
		
		newGameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearGameView();
				createNewGame();
				endGameDialog.dismiss();
			}
		});
		mainMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearGameView();
				openMenuView();
				endGameDialog.dismiss();	
			}
		});

		// Back cannot dismiss the dialog, so one of its two buttons must be used, and both reset
		// the board.
		endGameDialog.setCancelable(false);
		endGameDialog.show();
		
		displayInterstitial();

	}
	
	/**
	 * Binds the seek bar to the music stream: its range and start position come from AudioManager,
	 * and moving it sets the stream volume. Any exception is printed and the rest of the setup is
	 * skipped.
	 */
	private void initSoundControls() {

		try {

			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

			volumeSeekbar.setMax(audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			// Set before the listener is attached, so this first position is not written back to
			// the stream.
			volumeSeekbar.setProgress(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC));

			if (volumeSeekbar.getProgress() == 0) {
				volumeImage.setImageResource(R.drawable.ic_action_volume_muted);
				mute = true;
			}
			
			volumeSeekbar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						
						public void onStopTrackingTouch(SeekBar seekBar) {
							
							// Starts the 2000 ms hide countdown when the finger lifts off the bar.
							handler.postDelayed(hideVolumeRunnable, volumeDelay);
						}

						public void onStartTrackingTouch(SeekBar seekBar) {

							// Cancels a pending hide so the bar stays up while it is being
							// dragged.
							handler.removeCallbacks(hideVolumeRunnable);
							
						}

						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {

							// Flag 0 means no system volume panel or sound on change. This runs
							// for user drags and for progress set in code alike.
							audioManager.setStreamVolume(
									AudioManager.STREAM_MUSIC, progress, 0);
							
							// The icon changes only when the volume crosses zero: it switches to
							// muted at 0 and back to on at the first non-zero value after muting.
							if (progress == 0) {
								volumeImage.setImageResource(R.drawable.ic_action_volume_muted);
								mute = true;
							}
							else if (mute) {
								volumeImage.setImageResource(R.drawable.ic_action_volume_on);
								mute = false;
							}
						}
					});

			volumeImage.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
						
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
					
						// Any state other than VISIBLE counts as hidden, which covers GONE from
						// openMenuView and INVISIBLE from the hide runnable.
						if (volumeSeekbar.getVisibility() != View.VISIBLE) {
							volumeSeekbar.setVisibility(View.VISIBLE);
							
							// Tapping the icon opens the bar and schedules its hide. Tapping again
							// hides it at once, and the hide already scheduled still runs later.
							handler.postDelayed(hideVolumeRunnable, volumeDelay);
						}
						else {
							volumeSeekbar.setVisibility(View.INVISIBLE);
							
						}
						break;
				
					}
					
					return true;
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
}
