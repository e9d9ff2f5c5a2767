/*
 * Reuses the confirm layout to explain printing before it begins. The OK button, relabelled print,
 * opens PrintActivity titled with the print_household string, and either button dismisses the
 * dialog.
 */
package com.dradadex.ezphoto.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dradadex.ezphoto.PrintActivity;
import com.dradadex.ezphoto.R;

/**
 * Explains the print flow before it starts; its print button opens PrintActivity.
 */
public class ReadyToPrintDialog extends Dialog {
	private Activity m_activity;

	public ReadyToPrintDialog(Activity activity) {
		super(activity);
		m_activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_confirm);

		((TextView) findViewById(R.id.tvMessage)).setText(R.string.ready_to_print_message);
		Button btnPrint = (Button) findViewById(R.id.btnOk);
		btnPrint.setText(R.string.print);
		btnPrint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(m_activity, PrintActivity.class);
				// No IsNew extra is sent here, unlike the settings round trip from
				// PrintResultActivity, which sends IsNew false along with the current values.
				intent.putExtra("title", m_activity.getResources().getString(R.string.print_household));
				m_activity.startActivity(intent);
				// The dialog is dismissed after the launch, so it no longer covers the calling
				// activity when the user returns.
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
