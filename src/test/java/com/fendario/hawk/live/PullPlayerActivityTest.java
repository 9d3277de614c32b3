package com.fendario.hawk.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.fendario.hawk.R;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PullPlayerActivityTest {
    @Test
    public void playScreenOpensOnItsUrlAndPlaysIt() {
        String url = "rtmp://127.0.0.1/live/room1";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // as AppWebView's app_livePlay sends it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PullPlayerActivity.class);
        intent.putExtra("liveUrl", url);
        intent.putExtra("chatroom", "room1");
        PullPlayerActivity activity = Robolectric.buildActivity(PullPlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SimpleLayoutVideo video = activity.findViewById(R.id.video_player);
        assertEquals(url, video.getUrl());
        assertEquals(StandardGSYVideoPlayer.CURRENT_STATE_PLAYING, video.getCurrentState());
        assertTrue(video.isPlaying());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().height);
        assertEquals(R.layout.sample_video_normal, video.getLayoutId());
        assertEquals(R.layout.sample_video_land, new SimpleLayoutVideo(activity, true).getLayoutId());
    }
}
