/*
 * Plain holder for one school's name and its list of apps.
 */
package com.fendario.hawk.sortRecyclerView;

import java.util.List;

/**
 * 学校及其应用列表；Gson 直接序列化保存到搜索历史，所以只放这两个字段。
 */
public class CustomInfo {
    private String name;
    /**
     * Stays null when the reply omits the list, so readers must handle null as well as an empty
     * list.
     */
    private List<CustomApp> customAppList;

    public CustomInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CustomApp> getCustomAppList() {
        return customAppList;
    }

    public void setCustomAppList(List<CustomApp> customAppList) {
        this.customAppList = customAppList;
    }
}
