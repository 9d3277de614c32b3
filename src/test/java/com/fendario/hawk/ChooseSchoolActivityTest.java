package com.fendario.hawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendario.common.AccessSSOKeeper;
import com.fendario.config.ServerWebsite;
import com.fendario.testing.Servers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChooseSchoolActivityTest.Directory.class)
public class ChooseSchoolActivityTest {
    /** The directory address resource (port 8080) names this test's stand-in instead. */
    @Implements(Resources.class)
    public static class Directory extends ShadowResources {
        static String base;
        @RealObject Resources real;

        @Implementation
        protected String getString(int id) {
            return id == R.string.school_directory_url ? base : reflector(Real.class, real).getString(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct String getString(int id);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private static String title(RecyclerView list) {
        return list.getChildCount() == 1 ? ((TextView) list.getChildAt(0).findViewById(R.id.custom_title)).getText().toString() : null;
    }

    @Test
    public void aSchoolFoundInTheDirectoryIsChosen() throws Exception {
        AccessSSOKeeper.init(app);
        Directory.base = Servers.startSuite();
        AccessSSOKeeper.writeLocalFileInfo(app, AccessSSOKeeper.CUSTOM_LOGIN_HISTORY, "[{name:'示范中学',customAppList:[]}]");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_set_server).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(ChooseSchoolActivity.class.getName(), intent.getComponent().getClassName());
        ChooseSchoolActivity choose = Robolectric.buildActivity(ChooseSchoolActivity.class, intent).setup().get();
        RecyclerView list = choose.findViewById(R.id.rv_school);
        Servers.waitFor(() -> "示范中学".equals(title(list)));
        ((EditText) choose.findViewById(R.id.et_search)).setText("测试");
        Servers.waitFor(() -> "测试学校".equals(title(list)));
        RecyclerView apps = list.getChildAt(0).findViewById(R.id.custom_app);
        assertEquals(1, apps.getItemDecorationCount()); // the row was bound twice
        assertEquals(2, apps.getChildCount());
        apps.getChildAt(0).performClick();

        assertEquals("测试学校", AccessSSOKeeper.readLocalFileInfo(app, "schoolName"));
        assertEquals("教学平台", AccessSSOKeeper.readLocalFileInfo(app, "appName"));
        assertEquals("100", AccessSSOKeeper.readLocalFileInfo(app, "appCode"));
        assertEquals(Directory.base, ServerWebsite.getServerWebsite(app));
        assertEquals("测试学校", AccessSSOKeeper.getHistoryList(app).get(0).getName());
        assertTrue(choose.isFinishing());
        intent = shadowOf(choose).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals("测试学校 | 教学平台", ((TextView) login.findViewById(R.id.tv_set_server)).getText().toString());
    }
}
