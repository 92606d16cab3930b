/*
 * Stand-in for com.itemdecoration.recyclerview.spacing.grid.GridSpacingDecoration, a small
 * item-decoration class published in no registry: spaces the cells of a RecyclerView laid out in a
 * grid of a given number of columns, with the same gap between columns, between rows and along the
 * edges.
 */
package com.itemdecoration.recyclerview.spacing.grid;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final int columns;

    /**
     * @param spacing the gap in pixels
     * @param columns the number of columns of the grid
     */
    public GridSpacingDecoration(int spacing, int columns) {
        this.spacing = spacing;
        this.columns = Math.max(1, columns);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        int column = position % columns;

        // Each column gives up the same total width, so all cells stay equally wide while the
        // gaps between columns and at both edges are all "spacing".
        outRect.left = spacing - column * spacing / columns;
        outRect.right = (column + 1) * spacing / columns;
        // Only the first row gets a top gap; every row gets one below it.
        outRect.top = position < columns ? spacing : 0;
        outRect.bottom = spacing;
    }
}
