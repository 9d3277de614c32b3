/*
 * Plays the stream named by the liveUrl extra as soon as the activity is created and keeps the
 * screen on. It forwards pause, resume and destroy to the player so that playback follows the
 * activity's lifecycle.
 */
package com.fendario.hawk.live;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.fendario.hawk.R;

/**
 * 观看直播：全屏播放 "liveUrl" 传入的直播流。
 */
public class PullPlayerActivity extends Activity {
    private SimpleLayoutVideo videoPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pull_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // No check is made for a missing extra; a null liveUrl is handed to the player as it is.
        String liveUrl = getIntent().getStringExtra("liveUrl");
        videoPlayer = findViewById(R.id.video_player);
        videoPlayer.setUp(liveUrl, false, "");
        videoPlayer.startPlayLogic();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoPlayer.onVideoPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoPlayer.onVideoResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoPlayer.release();
    }
}
