/*
 * Infers keyboard show and hide from changes in the window's visible height, checked on every
 * global layout pass of the decor view.
 */
package com.fendario.hawk.live;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * 通过窗口可见高度的变化判断软键盘的弹出和收起：减少超过 200px 视为弹出，增加超过 200px 视为收起。
 */
public class SoftKeyBoardListener {
    /** 记录的可见高度，0 表示还没有记录 */
    private int rootViewVisibleHeight;

    private SoftKeyBoardListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
        View rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int visibleHeight = r.height();
            int diff = rootViewVisibleHeight - visibleHeight;
            if (rootViewVisibleHeight == 0) {
                rootViewVisibleHeight = visibleHeight;
            } else if (diff > 200) {
                listener.keyBoardShow(diff);
                rootViewVisibleHeight = visibleHeight;
            } else if (diff < -200) {
                listener.keyBoardHide(-diff);
                rootViewVisibleHeight = visibleHeight;
            }
        });
    }

    /**
     * Each call adds another layout listener that is never removed, so calling it twice for one
     * activity doubles every callback.
     */
    public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
        new SoftKeyBoardListener(activity, listener);
    }

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }
}
