package com.fendario.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.fendario.hawk.sortRecyclerView.CustomApp;
import com.fendario.hawk.sortRecyclerView.CustomInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessSSOKeeperTest {
    @Test
    public void historyRoundTripsAndOutlivesEmptyListAndClear() {
        Context app = RuntimeEnvironment.getApplication();
        AccessSSOKeeper.init(app);
        CustomApp teaching = new CustomApp();
        teaching.setCode("100");
        teaching.setOutNet("http://out");
        CustomInfo school = new CustomInfo();
        school.setName("测试学校");
        school.setCustomAppList(Collections.singletonList(teaching));
        AccessSSOKeeper.setHistoryList(app, Collections.singletonList(school));
        AccessSSOKeeper.setHistoryList(app, new ArrayList<>());
        AccessSSOKeeper.writeLocalFileInfo(app, "loginName", "teacher");
        AccessSSOKeeper.clear(app);

        assertEquals("", AccessSSOKeeper.readLocalFileInfo(app, "loginName"));
        List<CustomInfo> history = AccessSSOKeeper.getHistoryList(app);
        assertEquals(1, history.size());
        assertEquals("测试学校", history.get(0).getName());
        CustomApp kept = history.get(0).getCustomAppList().get(0);
        assertEquals("100", kept.getCode());
        assertEquals("http://out", kept.getOutNet());
    }
}
