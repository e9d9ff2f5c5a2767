// Stand-in for the HListView library (not served by the registries here): a horizontal,
// scrolling list that shows every row of its ListAdapter and rebuilds them when the adapter's
// data set changes.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends HorizontalScrollView {
    private final LinearLayout rows;
    private ListAdapter adapter;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            layoutRows();
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.HORIZONTAL);
        addView(rows);
    }

    public void setAdapter(ListAdapter listAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = listAdapter;
        adapter.registerDataSetObserver(observer);
        layoutRows();
    }

    // Each row is bound again, its old view handed back to the adapter for reuse.
    private void layoutRows() {
        for (int i = 0; i < adapter.getCount(); i++) {
            View old = rows.getChildAt(i);
            View row = adapter.getView(i, old, rows);
            if (row != old) {
                if (old != null) {
                    rows.removeViewAt(i);
                }
                rows.addView(row, i);
            }
        }
        while (rows.getChildCount() > adapter.getCount()) {
            rows.removeViewAt(rows.getChildCount() - 1);
        }
    }
}
