// Stand-in for Tencent's location SDK TencentLocation: one position with its address parts.
package com.tencent.map.geolocation;

public interface TencentLocation {
    int ERROR_OK = 0;

    String getAddress();
    String getName();
    String getNation();
    String getProvince();
    String getCity();
    String getDistrict();
    String getStreet();
    double getLatitude();
    double getLongitude();
}
