/*
 * Home screen of the app: it shows a banner ad and routes six buttons to camera capture, image
 * picking, printing, rating, help and sharing. Actions that need runtime permissions either run
 * directly or request them with codes 3 (camera), 4 (pick), 5 (print) or 6, and
 * onRequestPermissionsResult resumes the matching action. Activity results use a separate code
 * space: 1 is the camera capture, 2 is the picker that opens ToolsActivity and 3 is a second
 * picker. Before either picker opens, an AsyncTask checks free storage behind a progress dialog. A
 * back press at the task root needs a second press within two seconds to exit.
 */
package com.dradadex.ezphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.dradadex.ezphoto.View.ImageConfirmDialog;
import com.dradadex.ezphoto.View.RateUSDialog;
import com.dradadex.ezphoto.View.ReadyToPrintDialog;
import com.dradadex.ezphoto.tools.CropActivity;
import com.dradadex.ezphoto.tools.CustomProgressDlg;
import com.dradadex.ezphoto.tools.ManagerFile;
import com.dradadex.ezphoto.tools.ToolsActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * Activity result code for the camera capture, kept apart from the permission request codes.
	 */
	private static final int TAKE_PICTURE = 1;
	
	/**
	 * File URI of the photo being captured; it is set just before the camera launches and read in
	 * onActivityResult to show and scan the saved image.
	 */
	private Uri imageUri;
	private AdView mAdView;

	// 종료 처리를 위한 Back 키 입력
	private boolean mIsBackKeyPressed = false;
	/**
	 * Time of the first back press, used to check that the second press comes within
	 * BACKEY_TIMEOUT milliseconds.
	 */
	private long mCurrentTimeInMillis = 0;
	private static final int MSG_TIMER_EXPIRED = 1;
	private static final int BACKEY_TIMEOUT = 2000;// back 키 더블 클릭 대기시간
	
	/**
	 * Clears the back-press flag when the delayed MSG_TIMER_EXPIRED arrives, so a later press
	 * starts the exit sequence again; the handler runs on the thread that created the activity.
	 */
	private Handler mExitTimerHander = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TIMER_EXPIRED:
				mIsBackKeyPressed = false;
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initView();
	}
	
	private void initView() {
		setAdmobAds();
		setViewEvents();
	}
	
	private void setAdmobAds() {
		MobileAds.initialize(this);

		mAdView = (AdView)findViewById(R.id.ad_view);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		AdListener adListener = new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				// The banner becomes visible only once an ad has loaded; a failed load leaves its
				// layout visibility unchanged.
				mAdView.setVisibility(View.VISIBLE);
			}
		};		
		mAdView.setAdListener(adListener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, 
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// An empty result (cancelled request) counts as not granted.
		boolean granted = grantResults.length > 0;
		// Any single denied permission makes the whole request count as refused.
		for(int i = 0; i < grantResults.length; i++) {
			if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				granted = false;
				break;
			}
		}
		// These request codes match the ones passed to requestPermissions in onClick and are
		// unrelated to activity result codes of the same value.
		if(requestCode == 3) {		
			if(granted) {
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				
				// Same capture path as the camera button: the photo goes to a subfolder of the
				// public Pictures directory named by R.string.save_directory, which is created if
				// absent.
				String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
				String directory = path + "/" + getResources().getText(R.string.save_directory);
				File createDir = new File(directory);
				createDir.mkdirs();
				
				// Names the file after the current epoch milliseconds, so a value of 1234 gives
				// "1234.jpg"; a leftover file with that name is deleted first.
				String filename = String.format("%d.jpg", System.currentTimeMillis());
				
				File createFile = new File(createDir, filename);
				if(createFile.exists()) {
					createFile.delete();
				}
				
				// The FileProvider content URI (authority is the package name plus ".provider")
				// goes to the camera on Lollipop and later, and the plain file URI before that;
				// imageUri always keeps the file form for the confirm dialog and the media scan.
				Uri mContentUri = FileProvider.getUriForFile(MainActivity.this, 
						getApplicationContext().getPackageName() + ".provider", createFile);
				imageUri = Uri.fromFile(createFile);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mContentUri);
				} else {
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				}
				startActivityForResult(takePictureIntent, TAKE_PICTURE);
			}
		} else if(requestCode == 4) {
			if(granted) {
				// Picking goes through the storage check first, and that check then opens the
				// chooser with result code 2.
				new ImageSelectTask(this).execute();
			}
		} else if(requestCode == 6) {
			if(granted) {
				// Same storage check, but here the chooser returns with result code 3.
				new TaskShowImageBeautify(this).execute();
			}
		} else if(requestCode == 5) {
			// Printing follows the same locale split as the print button.
			Locale systemLocale = getResources().getConfiguration().locale;
			String strLanguage = systemLocale.getLanguage();
			
			if (strLanguage.equals("ko")) {
				ReadyToPrintDialog readyToPrintDialog = new ReadyToPrintDialog(this);
				readyToPrintDialog.show();
			} else {
				Intent intent = new Intent(this, PrintActivity.class);
				intent.putExtra("title", getResources().getString(R.string.print_household));
				startActivity(intent);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
			case TAKE_PICTURE: 
				if(resultCode == RESULT_OK) {
					ImageConfirmDialog imageConfirmDlg = new ImageConfirmDialog(this);
					// The confirm dialog works on the file URI saved before the camera launched,
					// and the gallery is asked to index that file before the dialog shows.
					imageConfirmDlg.uriSelectedPhoto = imageUri;
					refreshGallery(imageUri);
					imageConfirmDlg.show();
				}
				break;
			case 2:
				if(resultCode == RESULT_OK) {
					// A picker result without a URI is ignored; otherwise ToolsActivity receives
					// the image as intent data.
					Uri selectedImage = data.getData();
					if(selectedImage != null) {
						Intent intent = new Intent(this, ToolsActivity.class);
						intent.setData(selectedImage);
						startActivity(intent);
					}
				} break;
			case 3:
				if(resultCode == RESULT_OK) {
					data.getData();
				} break;
			default:
				break;
		}
	}
	
	private void refreshGallery(Uri imgUri) {
	    for(int i = 0 ; i < 10 ; i++) {
	        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imgUri));
	    }
	}

	private void setViewEvents() {
		ImageView btnCamera = (ImageView) findViewById(R.id.btn_Camera);
		btnCamera.setOnClickListener(this);
		
		ImageView btnTools = (ImageView) findViewById(R.id.btn_tools);
		btnTools.setOnClickListener(this);
		
		View btnPrint = findViewById(R.id.btn_print);
		btnPrint.setOnClickListener(this);
		
		View btnRate = findViewById(R.id.btn_rate);
		btnRate.setOnClickListener(this);
		
		ImageView btnTutorial = (ImageView) findViewById(R.id.btn_Help);
		btnTutorial.setOnClickListener(this);

		ImageView btnShare = (ImageView) findViewById(R.id.btn_Share);
		btnShare.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		// Only the last activity of the task needs the double press; anywhere else, back simply
		// finishes this activity.
		if(isTaskRoot()) {
			procFinalFinish();
		} else {
			finish();
		}
	}

	private void procFinalFinish() {
		// The first press arms the flag, notes the time, shows a hint and starts the two-second
		// timer that disarms the flag. A second press exits only if it comes within the timeout:
		// presses at 0 and 1500 ms finish the activity (1500 <= 2000), while a later press finds
		// the flag already cleared and starts over.
		if(mIsBackKeyPressed == false) {
			mIsBackKeyPressed = true;
			mCurrentTimeInMillis = Calendar.getInstance().getTimeInMillis();
			Toast.makeText(this, getResources().getString(R.string.pressed_back_key_more), Toast.LENGTH_SHORT).show();
			startTimer();
		} else {
			mIsBackKeyPressed = false;
			if(Calendar.getInstance().getTimeInMillis() <= (mCurrentTimeInMillis + BACKEY_TIMEOUT)) {
				finish();
			}
		}
	}

	private void startTimer() {
		mExitTimerHander.sendEmptyMessageDelayed(MSG_TIMER_EXPIRED, BACKEY_TIMEOUT);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_Camera: // 1. 카메라 버튼
			// Camera and storage access must both be granted; if either is missing, both are
			// requested with code 3 and the capture resumes in onRequestPermissionsResult.
			if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.CAMERA, 
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
						3);
			} else {
				// Mirrors the capture path in onRequestPermissionsResult, so any change has to be
				// made in both places.
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				
				String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
				String directory = path + "/" + getResources().getText(R.string.save_directory);
				File createDir = new File(directory);
				createDir.mkdirs();
				
				String filename = String.format("%d.jpg", System.currentTimeMillis());
				
				File createFile = new File(createDir, filename);
				if(createFile.exists()) {
					createFile.delete();
				}
				
				Uri mContentUri = FileProvider.getUriForFile(MainActivity.this, 
						getApplicationContext().getPackageName() + ".provider", createFile);
				imageUri = Uri.fromFile(createFile);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mContentUri);
				} else {
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				}
				startActivityForResult(takePictureIntent, TAKE_PICTURE);
			}
			break;
		case R.id.btn_tools: // 2. 이미지 선택
			// Storage permission gates the picker, and request code 4 resumes it after a grant.
			if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, 
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
						4);
			} else {
				new ImageSelectTask(this).execute();
			}
			break;
		case R.id.btn_Share:
			// Shares the text from R.string.share_text through a system chooser.
			Intent share = new Intent();
			share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        share.setAction(Intent.ACTION_SEND);
	        share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text));
	        share.setType("text/plain");
	        startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
			break;
		case R.id.btn_print: // 3. 인화 하기
			// Request code 5 resumes printing after the permission prompt.
			if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, 
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
						5);
			} else {
				Locale systemLocale = getResources().getConfiguration().locale;
				String strLanguage = systemLocale.getLanguage();
				
				// The device language decides the print path: "ko" shows ReadyToPrintDialog, and
				// any other language opens PrintActivity titled with R.string.print_household.
				if (strLanguage.equals("ko")) {
					ReadyToPrintDialog readyToPrintDialog = new ReadyToPrintDialog(this);
					readyToPrintDialog.show();
				} else {
					Intent intent = new Intent(this, PrintActivity.class);
					intent.putExtra("title", getResources().getString(R.string.print_household));
					startActivity(intent);
				}
			}
			break;
		case R.id.btn_rate: // 4. Rate Us 
			RateUSDialog rateUSDlg = new RateUSDialog(MainActivity.this);
			rateUSDlg.show();
			break;
		case R.id.btn_Help:
			// Opens the help address from R.string.help_url in whichever app handles ACTION_VIEW
			// for it.
			String url = getResources().getString(R.string.help_url);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
			break;
		}
	}

	/**
	 * Shown by either storage task when free space is below its threshold; the OK button opens the
	 * internal storage settings.
	 */
	static void showLowStorageDialog(final MainActivity mainActivity) {
		Resources resource = mainActivity.getResources();
		// The figure in the message is getMaxPixels times 4 bytes times 16, in whole megabytes:
		// 1,000,000 pixels gives 64,000,000 bytes, which is shown as 61.
		new AlertDialog.Builder(new ContextThemeWrapper(mainActivity, R.style.AppAlertDialog))
			.setTitle(resource.getText(R.string.internal_storage_is_low_title))
			.setMessage(resource.getText(R.string.internal_storage_is_low_message_1) 
					+ " " + (CropActivity.getMaxPixels(mainActivity) * 4 * 16L / 1024L / 1024L)
					+ " " + resource.getText(R.string.internal_storage_is_low_message_2))
			.setPositiveButton(resource.getText(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Any exception while starting the settings screen is swallowed, and the
					// dialog then stays open.
					try {
						Intent intent = new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
		                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        mainActivity.startActivity(intent);
				        dialog.dismiss();
					} catch(Exception e) { }
				}
			})
			.show();
	}

	/**
	 * Checks free space off the UI thread while a progress dialog shows, then either opens an
	 * image chooser for result code 2 or shows the low storage dialog.
	 */
	final class ImageSelectTask extends AsyncTask {

		// UI context.
		final MainActivity activity;

		// Dialog shown when loading.
		CustomProgressDlg progressDialog;

		// ===========================================================
		// Constructors
		// ===========================================================

		ImageSelectTask(final MainActivity activity) {
			this.activity = activity;
		}

		// ===========================================================
		// Methods for/from SuperClass/Interfaces
		// ===========================================================

		@Override
		protected final Object doInBackground(final Object... params) {
			return this.checkStorage();
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// checkStorage never returns null, so the unboxing here cannot fail.
			final Boolean storageEnough = (Boolean)result;

			// Hide progress dialog.
			if (this.progressDialog != null && this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}

			if(storageEnough) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				this.activity.startActivityForResult(Intent.createChooser(intent, null), 2);
			} else {
				MainActivity.showLowStorageDialog(this.activity);
			}

			super.onPostExecute(storageEnough);
		}

		@Override
		protected final void onPreExecute() {
			// Shows a progress dialog.
			this.progressDialog = new CustomProgressDlg(this.activity);
			this.progressDialog.show();

			super.onPreExecute();
		}

		// ===========================================================
		// Methods
		// ===========================================================
		
		private Boolean checkStorage() {
			try {
				// The threshold in kilobytes is 4 bytes per pixel times 16. For 1,000,000 pixels,
				// 4,000,000 / 1024 = 3906 and times 16 = 62,496 KB; the division truncates before
				// the multiply.
				long availableSize = ManagerFile.getAvailableKiloBytesInAppDir(this.activity);
				// check the available storage
				if (availableSize < (4L * ToolsActivity.getMaxImagePixels(this.activity)) / 1024 * 16) { // 간단하게 계산
					return false;
				} else {
					return true;
				}
			} catch (Exception e) {}
			// in case of the exception, regard the storage as enough.
			return true;
		}
	}
	
	/**
	 * Same storage check and dialogs as ImageSelectTask; the only difference is that its chooser
	 * returns with result code 3 instead of 2.
	 */
	final class TaskShowImageBeautify extends AsyncTask {

		// UI context.
		final MainActivity activity;

		// Dialog shown when loading.
		CustomProgressDlg progressDialog;

		// ===========================================================
		// Constructors
		// ===========================================================

		TaskShowImageBeautify(final MainActivity activity) {
			this.activity = activity;
		}

		// ===========================================================
		// Methods for/from SuperClass/Interfaces
		// ===========================================================

		@Override
		protected final Object doInBackground(final Object... params) {
			return this.checkStorage();
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean storageEnough = (Boolean)result;

			// Hide progress dialog.
			if (this.progressDialog != null && this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}

			if(storageEnough) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				this.activity.startActivityForResult(Intent.createChooser(intent, null), 3);
			} else {
				MainActivity.showLowStorageDialog(this.activity);
			}

			super.onPostExecute(storageEnough);
		}

		@Override
		protected final void onPreExecute() {
			// Shows a progress dialog.
			this.progressDialog = new CustomProgressDlg(this.activity);
			this.progressDialog.show();

			super.onPreExecute();
		}

		// ===========================================================
		// Methods
		// ===========================================================
		
		private Boolean checkStorage() {
			try {
				// Same kilobyte threshold as ImageSelectTask.checkStorage, so both must change
				// together to keep the two pickers consistent.
				long availableSize = ManagerFile.getAvailableKiloBytesInAppDir(this.activity);
				// check the available storage
				if (availableSize < (4L * ToolsActivity.getMaxImagePixels(this.activity)) / 1024 * 16) { // 간단하게 계산
					return false;
				} else {
					return true;
				}
			} catch (Exception e) {}
			// in case of the exception, regard the storage as enough.
			return true;
		}
	}
}
