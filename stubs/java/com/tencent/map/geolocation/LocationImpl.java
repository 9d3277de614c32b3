// Stand-in part of Tencent's location SDK: TencentLocation read from an Android Location and Geocoder's addresses.
package com.tencent.map.geolocation;

import android.location.Address;
import android.location.Location;

import java.util.List;
import java.util.Locale;

final class LocationImpl implements TencentLocation {
    private final Location loc;
    private final Address a;

    LocationImpl(Location loc, List<Address> found) {
        this.loc = loc;
        a = found == null || found.isEmpty() ? new Address(Locale.ROOT) : found.get(0);
    }

    @Override public String getAddress() { return a.getAddressLine(0); }
    @Override public String getName() { return a.getFeatureName(); }
    @Override public String getNation() { return a.getCountryName(); }
    @Override public String getProvince() { return a.getAdminArea(); }
    @Override public String getCity() { return a.getLocality(); }
    @Override public String getDistrict() { return a.getSubLocality(); }
    @Override public String getStreet() { return a.getThoroughfare(); }
    @Override public double getLatitude() { return loc.getLatitude(); }
    @Override public double getLongitude() { return loc.getLongitude(); }
}
