package com.dradadex.ezphoto.tools;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradadex.ezphoto.R;
import com.dradadex.ezphoto.utility.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the saved photo and where it is. Save and share close it with m_bResult true (result 0
 * for save, 1 for share); cancel closes it with m_bResult false; change folder asks
 * SaveActivity to pick another folder (request 121), which calls changeDirectory.
 */
public class ConfirmSaveAsDlg extends Dialog {
    private SaveActivity m_activity;
    public boolean m_bResult = false;
    public String imgPath;
    public int result = 0;
    private TextView tvPath;

    public ConfirmSaveAsDlg(SaveActivity activity, String path) {
        super(activity);
        m_activity = activity;
        imgPath = path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_confirm_save);

        ((ImageView) findViewById(R.id.ivPhoto)).setImageURI(Uri.fromFile(new File(imgPath)));
        tvPath = (TextView) findViewById(R.id.tvMessage);
        tvPath.setText(imgPath);

        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                m_bResult = true;
                result = 0;
                dismiss();
            }
        });
        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                m_bResult = true;
                result = 1;
                dismiss();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                m_bResult = false;
                dismiss();
            }
        });
        findViewById(R.id.btnChangeFolder).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                m_activity.startActivityForResult(new Intent(m_activity, FolderChooserActivity.class), 121);
            }
        });
    }

    /**
     * Moves the saved file into dir (a copy where a rename can't cross volumes) and shows its new
     * place; the file stays put if it can't move.
     */
    public void changeDirectory(String dir) {
        File src = new File(imgPath);
        File dst = new File(dir, src.getName());
        try {
            if (!src.renameTo(dst)) {
                StreamUtils.copy(new FileInputStream(src), new FileOutputStream(dst));
                src.delete();
            }
            imgPath = dst.getAbsolutePath();
            tvPath.setText(imgPath);
        } catch (IOException e) {
        }
    }
}
