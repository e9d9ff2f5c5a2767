/*
 * Application subclass that starts ACRA crash reporting when the process starts and keeps a static
 * reference to itself, so code can reach the instance and its shared bitmap field.
 */
package com.dradadex.ezphoto.tools;

import android.app.Application;
import android.graphics.Bitmap;

import com.dradadex.ezphoto.R;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
		formKey = "",
		resToastText = R.string.app_name,
		mode = ReportingInteractionMode.DIALOG,
		resDialogText = R.string.error_text,
		resDialogIcon = android.R.drawable.ic_dialog_info,
		resDialogTitle = R.string.crash,
		mailTo = "crash-reports@mail.example")
public class PLsApplication extends Application {
	private static PLsApplication mInstance;
	public Bitmap paramBitmap;

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
		mInstance = this;
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static PLsApplication getInstance() {
		return mInstance;
	}

}
