package com.fendario.util.customWidget;

import static com.fendario.hawk.R.attr.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import com.fendario.hawk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class BannerWidgetTest {
    @Test
    public void attributesShowOrHideTheirParts() {
        BannerWidget all = banner(bannerBackImage, "@drawable/ic_back", bannerTitleText, "标题",
                bannerRightText, "编辑", bannerSaveImage, "@drawable/ic_save", bannerSpinnerShow, "true");
        assertNotNull(all.getImageId().getDrawable());
        assertEquals("标题", all.getBannerTitle().getText().toString());
        assertEquals("编辑", all.getEditButton().getText().toString());
        assertNotNull(all.getSave().getDrawable());
        assertEquals(View.VISIBLE, all.getSpinner().getVisibility());
        BannerWidget none = banner(bannerTitleShow, "false", bannerRightShow, "false", bannerSaveShow, "false");
        assertEquals(View.INVISIBLE, none.getBannerTitle().getVisibility());
        assertEquals(View.GONE, none.getEditButton().getVisibility());
        assertEquals(View.GONE, none.getSave().getVisibility());
        assertEquals(View.GONE, none.getSpinner().getVisibility());
        // balanceImg stays only when right button, save image and spinner are all hidden
        assertEquals(View.VISIBLE, balance(none));
        assertEquals(View.GONE, balance(banner(bannerSaveShow, "false")));
        assertEquals(View.GONE, balance(banner(bannerRightShow, "false")));
        assertEquals(View.GONE, balance(banner(bannerRightShow, "false", bannerSaveShow, "false", bannerSpinnerShow, "true")));
    }

    private static int balance(BannerWidget banner) {
        return banner.findViewById(R.id.balanceImg).getVisibility();
    }

    private static BannerWidget banner(Object... attrs) {
        AttributeSetBuilder set = Robolectric.buildAttributeSet();
        for (int i = 0; i < attrs.length; i += 2) set.addAttribute((Integer) attrs[i], (String) attrs[i + 1]);
        return new BannerWidget(Robolectric.buildActivity(Activity.class).setup().get(), set.build());
    }
}
