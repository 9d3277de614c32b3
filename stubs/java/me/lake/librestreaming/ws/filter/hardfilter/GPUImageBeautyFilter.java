// Stand-in for librestreaming's GPUImageBeautyFilter: the skin-smoothing filter (a marker, no rendering).
package me.lake.librestreaming.ws.filter.hardfilter;

public class GPUImageBeautyFilter {
    public GPUImageBeautyFilter() {
    }
}
