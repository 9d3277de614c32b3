/*
 * Places every item in rows across the RecyclerView's width. One flow pass computes the height
 * during measuring, and the same pass attaches and positions children during layout.
 */
package com.fendario.hawk.sortRecyclerView;

import android.graphics.Rect;
import android.view.View;
import android.view.View.MeasureSpec;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.LayoutParams;

/** 流式布局：从左到右排列，满行换行；高度为各行之和，嵌套在列表中也能全部显示。 */
public class FlowLayoutManager extends RecyclerView.LayoutManager {
    private final Rect insets = new Rect();

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // For EXACTLY, chooseSize returns the spec size. For UNSPECIFIED it returns the larger of
        // the flowed and minimum heights. For AT_MOST it returns that same larger value, capped by
        // the spec.
        setMeasuredDimension(width, chooseSize(heightSpec, flow(recycler, state, width, false), getMinimumHeight()));
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Scraps every attached child first, so each layout re-adds the children from scratch
        // instead of adding duplicates.
        detachAndScrapAttachedViews(recycler);
        flow(recycler, state, getWidth(), true);
    }

    // 返回总高度。onMeasure 时 getWidth() 还是旧值，故传入 width
    private int flow(RecyclerView.Recycler recycler, RecyclerView.State state, int width, boolean place) {
        int left = getPaddingLeft();
        int x = left, y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < state.getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            calculateItemDecorationsForChild(child, insets);
            int w = insets.left + insets.right;
            int h = insets.top + insets.bottom;
            // The available width is the parent minus padding and decoration insets, so a
            // WRAP_CONTENT child wider than a row is capped at that width. Height is left
            // unbounded.
            child.measure(getChildMeasureSpec(width, MeasureSpec.EXACTLY, left + getPaddingRight() + w, lp.width, false),
                    getChildMeasureSpec(0, MeasureSpec.UNSPECIFIED, h, lp.height, false));
            w += child.getMeasuredWidth();
            h += child.getMeasuredHeight();
            // With width 1000 and no padding, items 400, 400 and 300 wide sit at x 0 and 400. Then
            // 800 + 300 exceeds 1000, so the third item starts a new row. The x > left test keeps
            // an oversize item from leaving an empty row.
            if (x > left && x + w > width - getPaddingRight()) {
                x = left;
                y += rowHeight;
                rowHeight = 0;
            }
            if (place) {
                addView(child);
                layoutDecorated(child, x, y, x + w, y + h);
            } else {
                // In the measuring pass views are never added, so each one goes straight back to
                // the recycler.
                recycler.recycleView(child);
            }
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
        return y + rowHeight + getPaddingBottom();
    }
}
