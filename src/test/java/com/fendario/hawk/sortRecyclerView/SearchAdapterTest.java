package com.fendario.hawk.sortRecyclerView;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;

import com.fendario.common.AccessSSOKeeper;
import com.fendario.hawk.ChooseSchoolActivity;
import com.fendario.hawk.R;
import com.fendario.testing.Servers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchAdapterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aChosenSchoolMovesToTheFrontOfTheHistoryOnce() throws Exception {
        AccessSSOKeeper.init(app);
        AccessSSOKeeper.writeLocalFileInfo(app, AccessSSOKeeper.CUSTOM_LOGIN_HISTORY, "[{name:'A',customAppList:[{code:'1'}]},"
                + "{name:'B',customAppList:[{name:'p',code:'100'},{name:'q',code:'101'}]}]");
        RecyclerView list = Robolectric.buildActivity(ChooseSchoolActivity.class).setup().get().findViewById(R.id.rv_school);
        Servers.waitFor(() -> list.getChildCount() == 2);
        ((RecyclerView) list.getChildAt(1).findViewById(R.id.custom_app)).getChildAt(1).performClick();
        String history = "";
        for (CustomInfo info : AccessSSOKeeper.getHistoryList(app)) {
            history += info.getName() + ":";
            for (CustomApp a : info.getCustomAppList()) history += a.getCode() + " ";
        }
        assertEquals("B:101 100 A:1 ", history);
    }
}
