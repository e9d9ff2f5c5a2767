/*
 * Builds and prints a sheet that repeats one photo. onCreate reads the paper and photo sizes from
 * the launching intent and decodes the photo from the intent's data URI. It then calls
 * layoutSheet, which draws a white bitmap of the paper size with the photo in a grid and shows it.
 * The settings button reopens PrintActivity with the current values, and a RESULT_OK reply goes
 * through the same readSettings and layoutSheet steps. Print sends the last laid-out sheet to
 * PrintHelper, fitted to the page.
 */
package com.dradadex.ezphoto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.print.PrintHelper;

import java.io.InputStream;

/**
 * The print sheet: the picked photo laid out on the paper as many times as PrintActivity counts,
 * with a settings round trip and printing through PrintHelper.
 */
public class PrintResultActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request code that ties the PrintActivity reply in onActivityResult to the settings button.
	 */
	private static final int CHANGE_SETTINGS = 1;

	ImageView ivSheet;
	Bitmap mPhoto;
	Bitmap mSheet;

	String paper;
	int paperWidth;
	int paperHeight;
	int photoWidth;
	int photoHeight;
	int optionIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print_result);
		initView();
		// Settings must be read before layoutSheet, which sizes the sheet and its grid from them.
		readSettings(getIntent());

		try {
			InputStream is = getContentResolver().openInputStream(getIntent().getData());
			mPhoto = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
		}
		// A photo that can't be opened or decoded, or any exception while reading it, closes the
		// screen before any layout is drawn.
		if (mPhoto == null) {
			finish();
			return;
		}
		layoutSheet();
	}

	@Override
	public void initView() {
		super.initView();
		ivSheet = (ImageView) findViewById(R.id.ivSheet);
		findViewById(R.id.btnSettings).setOnClickListener(this);
		findViewById(R.id.btnPrint).setOnClickListener(this);
	}

	private void readSettings(Intent data) {
		paper = data.getStringExtra("Paper");
		paperWidth = data.getIntExtra("PaperWidth", 0);
		paperHeight = data.getIntExtra("PaperHeight", 0);
		photoWidth = data.getIntExtra("PhotoSizeWidth", 0);
		photoHeight = data.getIntExtra("PhotoSizeHeight", 0);
		optionIndex = data.getIntExtra("OptionIndex", 0);
	}

	/**
	 * Same grid as PrintActivity.calculateCount: each cell is the photo plus a 60 px border, and
	 * the photo sits in the middle of its cell.
	 */
	void layoutSheet() {
		int burderline = 60;
		// Example: paper 1200 px wide and a photo 300 px wide give 1200 / 360 = 3 columns; integer
		// division drops the leftover 120 px.
		int countx = paperWidth / (photoWidth + burderline);
		int county = paperHeight / (photoHeight + burderline);

		mSheet = Bitmap.createBitmap(paperWidth, paperHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mSheet);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		for (int y = 0; y < county; y++) {
			for (int x = 0; x < countx; x++) {
				// In that example column 1 starts at 360 + 30 = 390, so each photo has 30 px of
				// white on either side within its cell.
				int left = x * (photoWidth + burderline) + burderline / 2;
				int top = y * (photoHeight + burderline) + burderline / 2;
				// A null source rect stretches the whole photo into the cell, whatever its own
				// proportions.
				canvas.drawBitmap(mPhoto, null, new Rect(left, top, left + photoWidth, top + photoHeight), paint);
			}
		}
		ivSheet.setImageBitmap(mSheet);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSettings:
			Intent intent = new Intent(this, PrintActivity.class);
			intent.putExtra("title", getIntent().getStringExtra("title"));
			// The outgoing keys PhotoWidth and PhotoHeight differ from the PhotoSizeWidth and
			// PhotoSizeHeight keys that readSettings reads from the reply.
			intent.putExtra("IsNew", false);
			intent.putExtra("Paper", paper);
			intent.putExtra("OptionIndex", optionIndex);
			intent.putExtra("PhotoWidth", photoWidth);
			intent.putExtra("PhotoHeight", photoHeight);
			startActivityForResult(intent, CHANGE_SETTINGS);
			break;
		case R.id.btnPrint:
			PrintHelper printHelper = new PrintHelper(this);
			printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
			printHelper.printBitmap(getTitle().toString(), mSheet);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled reply, or one without data, keeps the current sheet and settings.
		if (requestCode == CHANGE_SETTINGS && resultCode == RESULT_OK && data != null) {
			readSettings(data);
			layoutSheet();
		}
	}
}
