package com.fendario.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CycleViewPagerTest {
    @Test
    public void wrapsAroundAndDestroysRealPages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> destroyed = new ArrayList<>();
        CycleViewPager pager = new CycleViewPager(activity);
        activity.setContentView(pager);
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return 3; }
            public boolean isViewFromObject(View v, Object o) { return v == o; }
            public Object instantiateItem(ViewGroup c, int p) {
                View page = new View(c.getContext());
                c.addView(page);
                return page;
            }
            public void destroyItem(ViewGroup c, int p, Object o) {
                destroyed.add(p);
                c.removeView((View) o);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, settleOn(pager, 0));
        assertEquals(1, settleOn(pager, 4));
        assertEquals(Arrays.asList(1, 0, 2, 1, 2, 0), destroyed);
    }

    // Robolectric draws no frames: each computeScroll stands for one.
    private static int settleOn(CycleViewPager pager, int page) {
        pager.setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        pager.computeScroll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return pager.getCurrentItem();
    }
}
