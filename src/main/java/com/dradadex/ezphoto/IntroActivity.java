package com.dradadex.ezphoto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher entry (also opened by a notification tap): hands over to the home screen and closes.
 */
public class IntroActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
