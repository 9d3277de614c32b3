// Stand-in for librestreaming's HardVideoGroupFilter: a chain of video filters, kept as given.
package me.lake.librestreaming.filter.hardvideofilter;

import java.util.List;

public class HardVideoGroupFilter extends BaseHardVideoFilter {
    private final List<BaseHardVideoFilter> filters;

    public HardVideoGroupFilter(List<BaseHardVideoFilter> filters) {
        this.filters = filters;
    }

    public List<BaseHardVideoFilter> getFilters() {
        return filters;
    }
}
