/*
 * Applies one fixed inset to every side of each item; FlowLayoutManager adds these insets to the
 * item's measured size.
 */
package com.fendario.hawk.sortRecyclerView;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 给每个子项四周留出相同的间距。
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Neighbours each add their own inset, so with space 8 the items sit 16 apart but 8 from
        // the edges.
        outRect.set(space, space, space, space);
    }
}
