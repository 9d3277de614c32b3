// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer: plays one URL with Android's MediaPlayer (no
// picture); its touch handling calls the gesture hooks (swipe to seek, double tap).
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class StandardGSYVideoPlayer extends FrameLayout {
    public static final int CURRENT_STATE_NORMAL = 0, CURRENT_STATE_PREPARING = 1, CURRENT_STATE_PLAYING = 2,
            CURRENT_STATE_PAUSE = 5, CURRENT_STATE_ERROR = 7;

    protected boolean mIfCurrentIsFullscreen;
    // true when the swipe seeks on ACTION_UP
    protected boolean mChangePosition;

    private GestureDetector mGestureDetector;
    private float mDownX;
    private MediaPlayer mPlayer;
    private String mUrl;
    private int mState = CURRENT_STATE_NORMAL;
    private boolean mPauseWhenPrepared;

    public StandardGSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context);
        mIfCurrentIsFullscreen = fullFlag != null && fullFlag;
        init(context);
    }

    public StandardGSYVideoPlayer(Context context) {
        this(context, (AttributeSet) null);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /** Layout inflated into the player; 0 inflates nothing. */
    public int getLayoutId() {
        // Gives 0 in this stub, so nothing is inflated unless a subclass overrides it; the
        // library's player returns its own standard layout with its controls.
        return 0;
    }

    private void init(Context context) {
        if (getLayoutId() != 0) inflate(context, getLayoutId(), this);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent down, MotionEvent e, float distanceX, float distanceY) {
                if (mChangePosition) return true;
                mDownX = down.getX();
                float absX = Math.abs(e.getX() - mDownX), absY = Math.abs(e.getY() - down.getY());
                if (mIfCurrentIsFullscreen) {
                    touchSurfaceMoveFullLogic(absX, absY);
                } else {
                    mChangePosition = absX > absY;
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                touchDoubleUp();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) mChangePosition = false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mChangePosition && isPlaying()) {
            int by = (int) ((event.getX() - mDownX) / getWidth() * mPlayer.getDuration());
            mPlayer.seekTo(Math.max(0, mPlayer.getCurrentPosition() + by));
        }
        return true;
    }

    // fullscreen swipe hook; here a horizontal swipe seeks
    protected void touchSurfaceMoveFullLogic(float absDeltaX, float absDeltaY) {
        mChangePosition = absDeltaX > absDeltaY;
    }

    // double tap hook
    protected void touchDoubleUp() {
    }

    /**
     * The cache flag and the title are ignored in this stub, whereas the library uses them to
     * cache the video and to show the title.
     */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        mUrl = url;
        return true;
    }

    public void startPlayLogic() {
        release();
        mPlayer = new MediaPlayer();
        mState = CURRENT_STATE_PREPARING;
        mPauseWhenPrepared = false;
        try {
            mPlayer.setDataSource(mUrl);
            mPlayer.setOnPreparedListener(p -> {
                if (!mPauseWhenPrepared) p.start();
                mState = mPauseWhenPrepared ? CURRENT_STATE_PAUSE : CURRENT_STATE_PLAYING;
            });
            mPlayer.setOnErrorListener((p, what, extra) -> {
                stop(CURRENT_STATE_ERROR);
                return true;
            });
            mPlayer.prepareAsync();
        } catch (Exception e) {
            stop(CURRENT_STATE_ERROR);
        }
    }

    public void onVideoPause() {
        mPauseWhenPrepared = true;
        if (isPlaying()) {
            mPlayer.pause();
            mState = CURRENT_STATE_PAUSE;
        }
    }

    public void onVideoResume() {
        mPauseWhenPrepared = false;
        if (mState == CURRENT_STATE_PAUSE) {
            mPlayer.start();
            mState = CURRENT_STATE_PLAYING;
        }
    }

    public void release() {
        stop(CURRENT_STATE_NORMAL);
    }

    private void stop(int state) {
        if (mPlayer != null) mPlayer.release();
        mPlayer = null;
        mState = state;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isPlaying() {
        return mState == CURRENT_STATE_PLAYING;
    }

    public int getCurrentState() {
        return mState;
    }
}
