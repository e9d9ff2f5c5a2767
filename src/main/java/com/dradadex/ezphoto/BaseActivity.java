package com.dradadex.ezphoto;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Screens with a title bar: the intent's "title" extra is the title, and the bar's back button
 * closes the screen.
 */
public class BaseActivity extends Activity {
	public void initView() {
		setTitle(getIntent().getStringExtra("title"));
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
