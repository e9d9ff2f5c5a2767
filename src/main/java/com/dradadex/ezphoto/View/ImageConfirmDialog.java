/*
 * Previews a photo that was just taken. On OK it starts ToolsActivity with the photo URI as the
 * intent data, and either button dismisses the dialog.
 */
package com.dradadex.ezphoto.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradadex.ezphoto.R;
import com.dradadex.ezphoto.tools.ToolsActivity;

/**
 * Shows the photo just taken; OK opens it in ToolsActivity, cancel drops it.
 */
public class ImageConfirmDialog extends Dialog {
	private Activity m_activity;
	/**
	 * The caller must set this before show(). onCreate reads it to fill the preview, and the OK
	 * handler reads it again when clicked.
	 */
	public Uri uriSelectedPhoto;

	public ImageConfirmDialog(Activity activity) {
		super(activity);
		m_activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, because once content is set the
		// window features can no longer be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_confirm);

		ImageView ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
		ivPhoto.setImageURI(uriSelectedPhoto);
		ivPhoto.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.tvMessage)).setText(R.string.photo_confirm);

		findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(m_activity, ToolsActivity.class);
				intent.setData(uriSelectedPhoto);
				m_activity.startActivity(intent);
				// The dialog is dismissed after startActivity, so it is gone when the user comes
				// back to the calling activity.
				dismiss();
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
