/*
 * Video player that chooses a landscape or normal layout from the fullscreen flag, clears position
 * changing after the base move logic runs, and ignores double taps.
 */
package com.fendario.hawk.live;

import android.content.Context;
import android.util.AttributeSet;

import com.fendario.hawk.R;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class SimpleLayoutVideo extends StandardGSYVideoPlayer {

    private boolean isLinkScroll = false;

    public SimpleLayoutVideo(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public SimpleLayoutVideo(Context context) {
        super(context);
    }

    public SimpleLayoutVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        if (mIfCurrentIsFullscreen) {
            return R.layout.sample_video_land;
        }
        return R.layout.sample_video_normal;
    }

    @Override
    protected void touchSurfaceMoveFullLogic(float absDeltaX, float absDeltaY) {
        super.touchSurfaceMoveFullLogic(absDeltaX, absDeltaY);
        // Runs the base move logic first, then clears mChangePosition so a drag does not change
        // the playback position.
        mChangePosition = false;
    }

    @Override
    protected void touchDoubleUp() {

    }
}
