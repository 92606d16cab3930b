/*
 * Stand-in for com.itemdecoration.recyclerview.spacing.linear.SpaceItemDecoration, a small
 * item-decoration class published in no registry: spaces the items of a vertical RecyclerView
 * list by a fixed gap, between items and along the edges.
 */
package com.itemdecoration.recyclerview.spacing.linear;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    /**
     * @param space the gap in pixels
     */
    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.left = space;
        outRect.right = space;
        // The first item also gets the gap above it, so the list starts and ends with one.
        outRect.top = position == 0 ? space : 0;
        outRect.bottom = space;
    }
}
