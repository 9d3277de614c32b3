// Stand-in part of Tencent's location SDK: TencentLocation filled from an Android Location (+ Geocoder).
package com.tencent.map.geolocation;

import android.location.Address;
import android.location.Location;

final class LocationImpl implements TencentLocation {
    private final double latitude, longitude;
    private String address, name, nation, province, city, district, street;

    LocationImpl(Location loc, Address a) {
        latitude = loc.getLatitude();
        longitude = loc.getLongitude();
        if (a != null) {
            nation = a.getCountryName();
            province = a.getAdminArea();
            city = a.getLocality();
            district = a.getSubLocality();
            street = a.getThoroughfare();
            address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
            name = a.getFeatureName();
        }
    }

    @Override public String getAddress() { return address; }
    @Override public String getName() { return name; }
    @Override public String getNation() { return nation; }
    @Override public String getProvince() { return province; }
    @Override public String getCity() { return city; }
    @Override public String getDistrict() { return district; }
    @Override public String getStreet() { return street; }
    @Override public double getLatitude() { return latitude; }
    @Override public double getLongitude() { return longitude; }
}
