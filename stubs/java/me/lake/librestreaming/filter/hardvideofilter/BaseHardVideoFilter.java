// Stand-in for librestreaming's BaseHardVideoFilter: base of the GPU video filters (no rendering here).
package me.lake.librestreaming.filter.hardvideofilter;

public abstract class BaseHardVideoFilter {
}
