/*
 * Shows a full-screen dialog that asks for a width and a height and lets the user switch the unit
 * with a spinner. Position 0 counts as dots, 1 as millimetres and 2 as inches. Whenever the unit
 * changes, the typed values are converted through dots at 300 dpi. The OK button turns the entry
 * into dots, stores it in the public width and height fields, sets m_bResult and dismisses.
 * Callers read those fields once the dialog is gone.
 */
package com.dradadex.ezphoto.tools;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.dradadex.ezphoto.R;

import java.util.Locale;

public class CustomRatioDlg extends Dialog {
    private Context m_context = null;
    /**
     * Output in dots, valid only when m_bResult is true; whole numbers when the entry was in mm or
     * inches, but kept as typed for dots.
     */
    public float m_fNewWidth, m_fNewHeight;
    public boolean m_bResult = false;
    private Spinner m_spinner;

    private EditText m_editWidth, m_editHeight;
    /**
     * Spinner position whose unit the edit boxes currently hold; it starts at 0, so the old size
     * passed in is treated as dots.
     */
    private int currentMeasure = 0;

    float m_fOldWidth, m_fOldHeight;

    public CustomRatioDlg(Context context, float fOldWidth, float fOldHeight) {
        super(context, R.style.SampleTheme);
        m_context = context;
        m_fOldWidth = fOldWidth;
        m_fOldHeight = fOldHeight;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, and InitView needs the inflated
        // layout for findViewById, so these steps keep this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dlg_custom_dimension_input);

        InitView();
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    m_fNewWidth = Float.valueOf(m_editWidth.getText().toString());
                    m_fNewHeight = Float.valueOf(m_editHeight.getText().toString());
                    // Zero and negative sizes are rejected here, but the dialog stays open so the
                    // user can correct them.
                    if (m_fNewWidth <= 0 || m_fNewHeight <= 0) {
                        Toast.makeText(m_context, R.string.invalid_value, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Convert to dots at 300 dpi
                    if (m_spinner.getSelectedItemPosition() == 1) {
                        // The cast truncates, so 25.4 mm gives 300.0 dots, and 10 mm gives 118.11
                        // before truncation and 118 after.
                        m_fNewWidth = (int)(m_fNewWidth * 300 / 25.4);
                        m_fNewHeight = (int)(m_fNewHeight * 300 / 25.4);
                    } else if (m_spinner.getSelectedItemPosition() == 2){
                        m_fNewWidth = (int) (m_fNewWidth * 300);
                        m_fNewHeight = (int) (m_fNewHeight * 300);
                    }
                    m_bResult = true;
                    dismiss();
                } catch (Exception e) {
                    Toast.makeText(m_context, R.string.invalid_value, Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                m_bResult = false;
                dismiss();
            }
        });
    }

    private void InitView() {
        m_editWidth = (EditText) findViewById(R.id.editWidth);
        m_editHeight = (EditText) findViewById(R.id.editHeight);

        // Values are shown with one decimal using the US locale, so the decimal separator is
        // always a dot and Float.valueOf can parse it back.
        m_editWidth.setText(String.format(Locale.US, "%.1f", m_fOldWidth));
        m_editWidth.setSelectAllOnFocus(true);
        m_editHeight.setText(String.format(Locale.US, "%.1f", m_fOldHeight));

        m_spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(m_context,
                R.array.measure_array, R.layout.spinner_layout);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_layout);
        m_spinner.setAdapter(adapter);
        m_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    float oldW = Float.valueOf(m_editWidth.getText().toString());
                    float oldH = Float.valueOf(m_editHeight.getText().toString());

                    // Goes from the old unit to dots, then from dots to the new unit; for example,
                    // 254 mm becomes 3000 dots and then 10.0 inches.
                    float fWidth = 0, fHeight = 0;

                    // Convert the current values to dots at 300 dpi
                    if (currentMeasure == 1) {//mm
                        fWidth = (float)(oldW * 300.0 / 25.4);
                        fHeight = (float)(oldH * 300.0 / 25.4);
                    } else if (currentMeasure == 2) { //inches
                        fWidth = (float)(oldW * 300.0);
                        fHeight = (float)(oldH * 300.0);
                    } else {
                        fWidth = oldW;
                        fHeight = oldH;
                    }

                    // Each switch rounds the shown values to one decimal, so switching units back
                    // and forth can drift slightly from the original numbers.
                    if (position == 0) {//dots
                        m_editWidth.setText(String.format(Locale.US, "%.1f", fWidth));
                        m_editHeight.setText(String.format(Locale.US, "%.1f", fHeight));
                    } else if (position == 1) {
                        m_editWidth.setText(String.format(Locale.US, "%.1f", fWidth * 25.4 / 300.0));
                        m_editHeight.setText(String.format(Locale.US, "%.1f", fHeight * 25.4 / 300.0));
                    } else if (position == 2) {
                        m_editWidth.setText(String.format(Locale.US, "%.1f", fWidth / 300.0));
                        m_editHeight.setText(String.format(Locale.US, "%.1f", fHeight / 300.0));
                    }

                    // Only reached when both boxes parse, so currentMeasure stays on the last unit
                    // converted successfully, and the spinner goes back to it otherwise.
                    currentMeasure = position;
                } catch (Exception e) {
                    // setSelection fires this listener again with currentMeasure, and the position
                    // check stops that call from looping back here.
                    if (position != currentMeasure) m_spinner.setSelection(currentMeasure);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
