// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer: a video view playing one URL with Android's
// MediaPlayer onto its own SurfaceView, with the gesture hooks (swipe to seek, double tap) of the player.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class StandardGSYVideoPlayer extends FrameLayout {
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPARING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    protected boolean mIfCurrentIsFullscreen;
    /** Set by the move logic when a horizontal swipe should seek on ACTION_UP. */
    protected boolean mChangePosition;

    private SurfaceView mSurfaceView;
    private GestureDetector mGestureDetector;
    private int mTouchSlop;
    private float mDownX, mDownY;

    private MediaPlayer mPlayer;
    private String mUrl;
    private String mTitle;
    private int mState = CURRENT_STATE_NORMAL;
    private boolean mPauseWhenPrepared;

    public StandardGSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context);
        mIfCurrentIsFullscreen = fullFlag != null && fullFlag;
        init(context);
    }

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /** Layout inflated into the player; 0 (the default) inflates nothing. */
    public int getLayoutId() {
        return 0;
    }

    private void init(Context context) {
        int layoutId = getLayoutId();
        if (layoutId != 0) View.inflate(context, layoutId, this);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mPlayer != null) mPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mPlayer != null) mPlayer.setDisplay(null);
            }
        });
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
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
        float dx = event.getX() - mDownX;
        float dy = event.getY() - mDownY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mChangePosition = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float absDeltaX = Math.abs(dx), absDeltaY = Math.abs(dy);
                if (!mChangePosition && (absDeltaX > mTouchSlop || absDeltaY > mTouchSlop)) {
                    if (mIfCurrentIsFullscreen) {
                        touchSurfaceMoveFullLogic(absDeltaX, absDeltaY);
                    } else {
                        moveLogic(absDeltaX, absDeltaY);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mChangePosition) seekBy(dx);
                mChangePosition = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mChangePosition = false;
                break;
            default:
                break;
        }
        return true;
    }

    /** Fullscreen swipe hook; the base makes a horizontal swipe seek. */
    protected void touchSurfaceMoveFullLogic(float absDeltaX, float absDeltaY) {
        moveLogic(absDeltaX, absDeltaY);
    }

    /** Double tap hook; the base toggles play/pause. */
    protected void touchDoubleUp() {
        if (mState == CURRENT_STATE_PLAYING) {
            onVideoPause();
        } else if (mState == CURRENT_STATE_PAUSE) {
            onVideoResume();
        }
    }

    private void moveLogic(float absDeltaX, float absDeltaY) {
        mChangePosition = absDeltaX > absDeltaY;
    }

    // Seeks by dx / width of the duration, only while the player is prepared.
    private void seekBy(float dx) {
        if (mPlayer == null || getWidth() <= 0
                || (mState != CURRENT_STATE_PLAYING && mState != CURRENT_STATE_PAUSE)) {
            return;
        }
        int duration = mPlayer.getDuration();
        if (duration <= 0) return;
        long pos = mPlayer.getCurrentPosition() + (long) (dx / getWidth() * duration);
        mPlayer.seekTo((int) Math.max(0, Math.min(duration, pos)));
    }

    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        mUrl = url;
        mTitle = title;
        return true;
    }

    /** Prepares the URL asynchronously and starts it when prepared; failures end in CURRENT_STATE_ERROR. */
    public void startPlayLogic() {
        release();
        MediaPlayer mp = new MediaPlayer();
        mPlayer = mp;
        mState = CURRENT_STATE_PREPARING;
        mPauseWhenPrepared = false;
        try {
            mp.setDataSource(mUrl);
            SurfaceHolder holder = mSurfaceView.getHolder();
            if (holder.getSurface() != null && holder.getSurface().isValid()) mp.setDisplay(holder);
            mp.setOnPreparedListener(p -> {
                if (p != mPlayer) return;
                if (mPauseWhenPrepared) {
                    mState = CURRENT_STATE_PAUSE;
                } else {
                    p.start();
                    mState = CURRENT_STATE_PLAYING;
                }
            });
            mp.setOnErrorListener((p, what, extra) -> {
                if (p == mPlayer) fail();
                return true;
            });
            mp.setOnCompletionListener(p -> {
                if (p == mPlayer) mState = CURRENT_STATE_AUTO_COMPLETE;
            });
            mp.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    private void fail() {
        releasePlayer();
        mState = CURRENT_STATE_ERROR;
    }

    public void onVideoPause() {
        if (mPlayer == null) return;
        if (mState == CURRENT_STATE_PLAYING) {
            try {
                mPlayer.pause();
                mState = CURRENT_STATE_PAUSE;
            } catch (Exception e) {
                fail();
            }
        } else if (mState == CURRENT_STATE_PREPARING) {
            mPauseWhenPrepared = true;
        }
    }

    public void onVideoResume() {
        if (mPlayer == null) return;
        if (mState == CURRENT_STATE_PAUSE) {
            try {
                mPlayer.start();
                mState = CURRENT_STATE_PLAYING;
            } catch (Exception e) {
                fail();
            }
        } else if (mState == CURRENT_STATE_PREPARING) {
            mPauseWhenPrepared = false;
        }
    }

    /** Stops and frees the player; safe when nothing plays. */
    public void release() {
        releasePlayer();
        mState = CURRENT_STATE_NORMAL;
    }

    private void releasePlayer() {
        MediaPlayer mp = mPlayer;
        mPlayer = null;
        if (mp != null) {
            try {
                mp.release();
            } catch (Exception ignored) {
            }
        }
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
