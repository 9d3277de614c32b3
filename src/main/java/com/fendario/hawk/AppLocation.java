/*
 * Carries one location result as plain fields, each with a getter and setter that store and return
 * the value as given with no checks or conversions, so nulls and out-of-range coordinates pass
 * straight through to the page.
 */
package com.fendario.hawk;

/**
 * 定位结果，由 fastjson 转成 JSON 交给网页。
 */
public class AppLocation {

    /**
     * A primitive double, so an unset coordinate reads as 0.0 and cannot be told apart from a real
     * zero.
     */
    private double longitude;
    private double latitude;
    private String country;
    private String province;
    private String city;
    private String district;
    private String street;
    private String name;
    private String shortDesc;
    private String fullDesc;

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Fastjson builds JSON keys from the getter names, so renaming getShortDesc or any other
     * getter changes the key the page reads.
     */
    public String getShortDesc() {
        return shortDesc;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public String getFullDesc() {
        return fullDesc;
    }

    public void setFullDesc(String fullDesc) {
        this.fullDesc = fullDesc;
    }
}
