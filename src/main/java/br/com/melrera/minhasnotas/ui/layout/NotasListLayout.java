package br.com.melrera.minhasnotas.ui.layout;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Vertical list of an adapter's rows for use inside a scrolling page, where a ListView would
 * scroll on its own. Every row is added as a child, and the rows are built again whenever the
 * adapter reports a change.
 */
public class NotasListLayout extends LinearLayout {
    private ListAdapter adapter;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            addRows();
        }

        @Override
        public void onInvalidated() {
            addRows();
        }
    };

    public NotasListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Replaces the rows with the new adapter's. A null adapter leaves the list empty.
     */
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        addRows();
    }

    private void addRows() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        // Rows are never passed back as convertView: each row is inflated afresh.
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(i, null, this));
        }
    }
}
