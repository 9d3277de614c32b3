/*
 * Robolectric tests of parts that run without a server: a wrapping view pager, the banner's
 * attribute-driven parts, a length-limiting text watcher, the history database helper and the
 * stored school history. Each test builds its views on the activity a, and JUnit makes a new test
 * instance, and so a new activity, for each test method.
 */
package com.fendario;

import static com.fendario.hawk.R.attr.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.fendario.common.AccessSSOKeeper;
import com.fendario.config.CycleViewPager;
import com.fendario.hawk.R;
import com.fendario.hawk.RecordSqliteHelper;
import com.fendario.hawk.sortRecyclerView.CustomApp;
import com.fendario.hawk.sortRecyclerView.CustomInfo;
import com.fendario.hawk.widget.listener.TextWatcherListener;
import com.fendario.util.customWidget.BannerWidget;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class StandalonePartsTest {
    /**
     * setup() takes the activity through create, start and resume, so views built on it have a
     * live context and setContentView works.
     */
    private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void cycleViewPagerWrapsAndDestroysRealPages() {
        StringBuilder destroyed = new StringBuilder();
        CycleViewPager pager = new CycleViewPager(a);
        a.setContentView(pager);
        // The adapter reports three pages, and each destroyed position is appended to destroyed,
        // so the final string records the order in which pages were torn down.
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return 3; }
            public boolean isViewFromObject(View v, Object o) { return v == o; }
            public Object instantiateItem(ViewGroup c, int p) {
                View page = new View(a);
                c.addView(page);
                return page;
            }
            public void destroyItem(ViewGroup c, int p, Object o) {
                destroyed.append(p);
                c.removeView((View) o);
            }
        });
        // Idling once lets work posted by setAdapter run before the first move.
        shadowMainLooper().idle();
        // Item 0 is expected to settle on 3 and item 4 on 1, so the end positions wrap onto the
        // last and the first real page; the destroyed string then pins which positions were
        // dropped along the way.
        assertEquals(3, settleOn(pager, 0));
        assertEquals(1, settleOn(pager, 4));
        assertEquals("102120", destroyed.toString());
    }

    // Robolectric draws no frames: each computeScroll stands for one.
    private static int settleOn(CycleViewPager pager, int page) {
        // Runs the main looper a second past setCurrentItem, calls computeScroll twice and idles
        // another 100 ms, so the returned item is where the pager ended, not where it was sent.
        pager.setCurrentItem(page);
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        pager.computeScroll();
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        return pager.getCurrentItem();
    }

    @Test
    public void bannerAttributesShowOrHideTheirParts() {
        // With title, right text and back image set and the save image turned off, the expected
        // string reads title 0, right button 0, and save, spinner and balanceImg 8.
        BannerWidget right = banner(bannerBackImage, "@drawable/ic_back", bannerTitleText, "标题",
                bannerRightText, "编辑", bannerSaveShow, "false");
        assertNotNull(right.getImageId().getDrawable());
        assertEquals("标题编辑", right.getBannerTitle().getText() + "" + right.getEditButton().getText());
        assertEquals("00888", visibility(right));
        // With the right button off and a save image given, the result is title 0, right button 8,
        // save 0, spinner 8 and balanceImg 8.
        BannerWidget save = banner(bannerRightShow, "false", bannerSaveImage, "@drawable/ic_save");
        assertNotNull(save.getSave().getDrawable());
        assertEquals("08088", visibility(save));
        // With title, right button and save all off, the title is 4 rather than 8, and balanceImg
        // is 0.
        assertEquals("48880", visibility(banner(bannerTitleShow, "false", bannerRightShow, "false", bannerSaveShow, "false")));
        // A shown spinner is enough to keep balanceImg at 8 even with the right button and save
        // hidden.
        assertEquals("08808", visibility(banner(bannerRightShow, "false", bannerSaveShow, "false", bannerSpinnerShow, "true")));
    }

    // title, right button, save image, spinner, balanceImg: 0 VISIBLE, 4 INVISIBLE, 8 GONE.
    // balanceImg stays only when right button, save image and spinner are all hidden.
    private static String visibility(BannerWidget b) {
        String s = "";
        for (View v : new View[]{b.getBannerTitle(), b.getEditButton(), b.getSave(), b.getSpinner(),
                b.findViewById(R.id.balanceImg)}) {
            s += v.getVisibility();
        }
        return s;
    }

    private BannerWidget banner(Object... attrs) {
        AttributeSetBuilder set = Robolectric.buildAttributeSet();
        // Attributes come as id, value pairs taken two at a time; an odd count throws
        // ArrayIndexOutOfBoundsException and a non-Integer id throws ClassCastException.
        for (int i = 0; i < attrs.length; i += 2) set.addAttribute((Integer) attrs[i], (String) attrs[i + 1]);
        return new BannerWidget(a, set.build());
    }

    @Test
    public void textWatcherCutsToTheLimitAndCountsWhatIsLeft() {
        EditText input = new EditText(a);
        TextView tip = new TextView(a);
        input.addTextChangedListener(TextWatcherListener.getInstance(input, tip, 5));
        // With limit 5, the expected text shows the trailing a cut off and the tip reporting that
        // nothing is left.
        input.append("abcd中中中a");
        assertEquals("abcd中中中 还可以输入0个字", input.getText() + " " + tip.getText());
        // a second screen's watcher keeps its own views and limit; setText leaves the cursor at 0
        EditText other = new EditText(a);
        other.addTextChangedListener(TextWatcherListener.getInstance(other, tip, 2));
        other.setText("abcdefgh");
        // The second watcher writes into the same tip view, and input keeps its earlier trimmed
        // text.
        assertEquals("abcd 还可以输入0个字 abcd中中中", other.getText() + " " + tip.getText() + " " + input.getText());
    }

    @Test
    public void recordSqliteHelperMakesHistoryTable() {
        // getWritableDatabase creates history.db and its history table on first open; the insert
        // fills every column but id, and id||outNet reads 1e, so the first row's id is 1.
        SQLiteDatabase db = new RecordSqliteHelper(a).getWritableDatabase();
        db.execSQL("insert into history(name,schoolName,code,inNet,outNet) values('a','b','c','d','e')");
        assertEquals("history.db 1e", db.getPath().replaceAll(".*/", "") + " "
                + DatabaseUtils.stringForQuery(db, "select id||outNet from history", null));
    }

    @Test
    public void ssoHistoryRoundTripsAndOutlivesEmptyListAndClear() {
        // The keeper is initialised before any read or write.
        AccessSSOKeeper.init(a);
        CustomApp app = new CustomApp();
        app.setOutNet("http://out");
        CustomInfo school = new CustomInfo();
        school.setName("测试学校");
        school.setCustomAppList(Collections.singletonList(app));
        AccessSSOKeeper.setHistoryList(a, Collections.singletonList(school));
        // The empty list is expected to leave the stored history alone, and clear to wipe entries
        // such as loginName but not the history, which still reads back with its nested app list.
        AccessSSOKeeper.setHistoryList(a, Collections.emptyList());
        AccessSSOKeeper.writeLocalFileInfo(a, "loginName", "teacher");
        AccessSSOKeeper.clear(a);
        assertEquals("", AccessSSOKeeper.readLocalFileInfo(a, "loginName"));
        CustomInfo kept = AccessSSOKeeper.getHistoryList(a).get(0);
        assertEquals("测试学校 http://out", kept.getName() + " " + kept.getCustomAppList().get(0).getOutNet());
    }
}
