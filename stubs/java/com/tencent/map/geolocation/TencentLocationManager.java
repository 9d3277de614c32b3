// Stand-in for Tencent's location SDK TencentLocationManager, built on Android's LocationManager.
// A request listens to the enabled GPS/network providers and reports the newest fix (ERROR_OK)
// on the main thread once per request interval, until removeUpdates.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TencentLocationManager {
    private static final int ERROR_BAD_ARGS = 1;
    private static final int ERROR_NO_PROVIDER = 2;
    private static final int ERROR_NO_PERMISSION = 3;

    private static TencentLocationManager instance;

    private final Context appContext;
    private final Geocoder geocoder;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<TencentLocationListener, Session> sessions = new HashMap<>();

    private TencentLocationManager(Context appContext) {
        this.appContext = appContext;
        this.geocoder = new Geocoder(appContext);
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != app) {
            instance = new TencentLocationManager(app);
        }
        return instance;
    }

    /** 0 when registered; 1 bad arguments, 2 no GPS/network provider enabled, 3 no permission. */
    public int requestLocationUpdates(TencentLocationRequest request, TencentLocationListener listener) {
        if (request == null || listener == null) return ERROR_BAD_ARGS;
        removeUpdates(listener);
        LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return ERROR_BAD_ARGS;
        List<String> providers = new ArrayList<>();
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (lm.isProviderEnabled(p)) providers.add(p);
        }
        if (providers.isEmpty()) return ERROR_NO_PROVIDER;

        long interval = request.getInterval() > 0 ? request.getInterval() : 1000;
        Session s = new Session(listener, lm, interval);
        try {
            for (String p : providers) {
                LocationListener l = s.newAndroidListener();
                lm.requestLocationUpdates(p, interval, 0f, l, Looper.getMainLooper());
                Location last = lm.getLastKnownLocation(p);
                if (last != null && (s.latest == null || last.getTime() > s.latest.getTime())) {
                    s.latest = last;
                }
            }
        } catch (SecurityException e) {
            s.stop();
            return ERROR_NO_PERMISSION;
        }
        synchronized (sessions) {
            sessions.put(listener, s);
        }
        main.post(s);
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        Session s;
        synchronized (sessions) {
            s = sessions.remove(listener);
        }
        if (s != null) s.stop();
    }

    private Address geocode(Location loc) {
        if (!Geocoder.isPresent()) return null;
        try {
            List<Address> list = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            return list != null && !list.isEmpty() ? list.get(0) : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** One request: Android listeners plus the report loop (runs on the main looper). */
    private class Session implements Runnable {
        final TencentLocationListener listener;
        final LocationManager lm;
        final long interval;
        final List<LocationListener> androidListeners = new ArrayList<>();
        volatile boolean active = true;
        volatile Location latest;
        boolean reported;
        Location builtFrom;
        TencentLocation built;

        Session(TencentLocationListener listener, LocationManager lm, long interval) {
            this.listener = listener;
            this.lm = lm;
            this.interval = interval;
        }

        LocationListener newAndroidListener() {
            LocationListener l = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (!active || location == null) return;
                    latest = location;
                    if (!reported) { // first fix: report now instead of waiting for the next tick
                        main.removeCallbacks(Session.this);
                        main.post(Session.this);
                    }
                }

                @Override
                public void onProviderEnabled(String provider) {
                    if (active) listener.onStatusUpdate(provider, 1, "enabled");
                }

                @Override
                public void onProviderDisabled(String provider) {
                    if (active) listener.onStatusUpdate(provider, 0, "disabled");
                }
            };
            androidListeners.add(l);
            return l;
        }

        @Override
        public void run() {
            if (!active) return;
            Location loc = latest;
            if (loc != null) {
                if (loc != builtFrom) { // geocode each new fix once
                    built = new LocationImpl(loc, geocode(loc));
                    builtFrom = loc;
                }
                reported = true;
                listener.onLocationChanged(built, TencentLocation.ERROR_OK, "OK");
            }
            if (active) main.postDelayed(this, interval); // listener may have removed itself
        }

        void stop() {
            active = false;
            main.removeCallbacks(this);
            for (LocationListener l : androidListeners) {
                try {
                    lm.removeUpdates(l);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }
}
