package com.fendario.hawk.sortRecyclerView;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 流式布局：子项从左到右排列，一行放不下就换行。自己测量所有行的总高度，
 * 嵌套在列表中时能完整显示全部子项，不支持滚动。
 */
public class FlowLayoutManager extends RecyclerView.LayoutManager {
    private final Rect insets = new Rect();
    private int maxRight;

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return false;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int height = flow(recycler, state.getItemCount(), widthSpec, false);
        int width = View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.UNSPECIFIED
                ? maxRight + getPaddingRight() : View.MeasureSpec.getSize(widthSpec);
        setMeasuredDimension(chooseSize(widthSpec, width, getMinimumWidth()),
                chooseSize(heightSpec, height, getMinimumHeight()));
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        flow(recycler, state.getItemCount(), View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY), true);
    }

    /**
     * 按给定宽度逐个测量子项并排成行；place 为 true 时加入并摆放，否则测量后回收。
     * 返回所有行的高度加上下内边距。
     */
    private int flow(RecyclerView.Recycler recycler, int count, int widthSpec, boolean place) {
        int mode = View.MeasureSpec.getMode(widthSpec);
        int width = View.MeasureSpec.getSize(widthSpec);
        int left = getPaddingLeft();
        int right = mode == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : width - getPaddingRight();
        int x = left, y = getPaddingTop(), rowHeight = 0;
        maxRight = left;
        for (int i = 0; i < count; i++) {
            View child = recycler.getViewForPosition(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (place) {
                addView(child);
                measureChildWithMargins(child, 0, 0);
            } else {
                // onMeasure 时 getWidth() 还是旧宽度，按传入的宽度测量
                calculateItemDecorationsForChild(child, insets);
                child.measure(getChildMeasureSpec(width, mode, left + getPaddingRight() + lp.leftMargin
                                + lp.rightMargin + insets.left + insets.right, lp.width, false),
                        getChildMeasureSpec(0, View.MeasureSpec.UNSPECIFIED, getPaddingTop() + getPaddingBottom()
                                + lp.topMargin + lp.bottomMargin + insets.top + insets.bottom, lp.height, false));
            }
            int w = getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
            int h = getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
            if (x > left && x + w > right) {
                x = left;
                y += rowHeight;
                rowHeight = 0;
            }
            if (place) {
                layoutDecoratedWithMargins(child, x, y, x + w, y + h);
            } else {
                recycler.recycleView(child);
            }
            x += w;
            rowHeight = Math.max(rowHeight, h);
            maxRight = Math.max(maxRight, x);
        }
        return y + rowHeight + getPaddingBottom();
    }
}
