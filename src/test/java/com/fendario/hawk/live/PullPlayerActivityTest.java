/*
 * Starts the pull player screen with a stream URL and a chat room in its intent, then checks that
 * the video view holds that URL, is playing, fills the height and uses the normal layout, while a
 * view built as fullscreen uses the landscape layout.
 */
package com.fendario.hawk.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.fendario.hawk.R;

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
    public void playsTheUrlItWasGiven() {
        String url = "rtmp://127.0.0.1/live/room1";
        // Robolectric's media player prepares only sources registered with media info; this one
        // lasts 60000 ms and has no preparation delay, so the player is already playing once setup
        // has idled the main looper.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // as AppWebView's app_livePlay sends it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PullPlayerActivity.class)
                .putExtra("liveUrl", url).putExtra("chatroom", "room1");
        PullPlayerActivity a = Robolectric.buildActivity(PullPlayerActivity.class, intent).setup().get();
        SimpleLayoutVideo video = a.findViewById(R.id.video_player);
        assertEquals(url, video.getUrl());
        assertTrue(video.isPlaying());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().height);
        assertEquals(R.layout.sample_video_normal, video.getLayoutId());
        assertEquals(R.layout.sample_video_land, new SimpleLayoutVideo(a, true).getLayoutId());
    }
}
