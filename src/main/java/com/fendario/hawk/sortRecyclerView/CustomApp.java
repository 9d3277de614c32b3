/*
 * Plain holder for one app entry of a school, filled by Gson when search replies are parsed into
 * CustomInfo lists.
 */
package com.fendario.hawk.sortRecyclerView;

/**
 * 学校下的一个应用：名称、编码、内网地址和外网地址。
 */
public class CustomApp {
    private String name;
    private String code;
    private String inNet;
    private String outNet;

    /**
     * Gson uses this no-argument constructor to create an instance before setting its fields.
     */
    public CustomApp() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getInNet() {
        return inNet;
    }

    public void setInNet(String inNet) {
        this.inNet = inNet;
    }

    public String getOutNet() {
        return outNet;
    }

    public void setOutNet(String outNet) {
        this.outNet = outNet;
    }
}
