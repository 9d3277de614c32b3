/*
 * Describes one call the page can make. There are no setters, so its values are fixed at
 * construction.
 */
package com.fendario.hawk.application;

/**
 * 网页可调用的一个接口；已废弃的接口给出替代它的接口名。
 */
public class WebViewApi {

    private String name;
    private boolean deprecated;
    private String replacement;

    public WebViewApi(String name, boolean deprecated) {
        // Leaves replacement null, so getReplacement returns null for APIs made this way.
        this(name, deprecated, null);
    }

    public WebViewApi(String name, boolean deprecated, String replacement) {
        this.name = name;
        this.deprecated = deprecated;
        this.replacement = replacement;
    }

    public String getName() {
        return name;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public String getReplacement() {
        return replacement;
    }
}
