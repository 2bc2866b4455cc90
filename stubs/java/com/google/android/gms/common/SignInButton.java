// Stand-in for the sign-in SDK's button (not served by any registry here): a plain button.
package com.google.android.gms.common;

import android.content.Context;
import android.widget.Button;

public class SignInButton extends Button {

	public SignInButton(Context context) {
		super(context);
		setText("Sign in");
	}
}
