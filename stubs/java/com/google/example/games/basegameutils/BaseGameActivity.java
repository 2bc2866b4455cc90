// Stand-in for the games sample's BaseGameActivity (not served by any registry here): sign-in
// succeeds at once with no server, and sign-out clears it.
package com.google.example.games.basegameutils;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends Activity {
	private final GoogleApiClient apiClient = new GoogleApiClient();
	private boolean signedIn = false;

	public abstract void onSignInFailed();

	public void onSignInSucceeded() {
	}

	protected GoogleApiClient getApiClient() {
		return apiClient;
	}

	protected boolean isSignedIn() {
		return signedIn;
	}

	protected void beginUserInitiatedSignIn() {
		signedIn = true;
		onSignInSucceeded();
	}

	protected void signOut() {
		signedIn = false;
	}
}
