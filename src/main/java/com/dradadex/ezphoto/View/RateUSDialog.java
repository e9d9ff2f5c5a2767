package com.dradadex.ezphoto.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dradadex.ezphoto.R;

/**
 * Asks for a rating: the rate button opens this app's store page, later just closes.
 */
public class RateUSDialog extends Dialog {
	private Activity m_activity;

	public RateUSDialog(Activity activity) {
		super(activity);
		m_activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This is the same layout the other confirm dialogs use; only the message, the button
		// texts and the handlers differ.
		setContentView(R.layout.dlg_confirm);

		((TextView) findViewById(R.id.tvMessage)).setText(R.string.rate_message);
		Button btnRate = (Button) findViewById(R.id.btnOk);
		btnRate.setText(R.string.rate_now);
		btnRate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + m_activity.getPackageName()));
				m_activity.startActivity(intent);
				dismiss();
			}
		});
		Button btnLater = (Button) findViewById(R.id.btnCancel);
		btnLater.setText(R.string.later);
		btnLater.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
