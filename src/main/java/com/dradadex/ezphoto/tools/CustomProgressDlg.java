package com.dradadex.ezphoto.tools;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress spinner shown while a task runs; the user can't cancel it.
 */
public class CustomProgressDlg extends ProgressDialog {
    public CustomProgressDlg(Context context) {
        super(context);
        setCancelable(false);
    }
}
