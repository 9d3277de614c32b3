// Stand-in for Tencent's location SDK TencentLocationManager: reports the GPS/network fix of Android's
// LocationManager, with Geocoder's address, on the main thread each interval until removed.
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
    private static TencentLocationManager instance;

    private final Context context;
    private final Geocoder geocoder;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<TencentLocationListener, Session> sessions = new HashMap<>();

    private TencentLocationManager(Context context) {
        this.context = context;
        geocoder = new Geocoder(context);
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TencentLocationManager(app);
        }
        return instance;
    }

    /** 0 when registered, 2 with no provider on, 3 without permission. */
    public int requestLocationUpdates(TencentLocationRequest request, TencentLocationListener listener) {
        removeUpdates(listener);
        Session s = new Session(listener, request.getInterval());
        try {
            s.listen("gps");
            s.listen("network");
        } catch (SecurityException e) {
            s.stop();
            return 3;
        }
        if (s.listeners.isEmpty()) {
            return 2;
        }
        sessions.put(listener, s);
        main.post(s);
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        Session s = sessions.remove(listener);
        if (s != null) {
            s.stop();
        }
    }

    // one request: its Android listeners and its report loop
    private class Session implements Runnable {
        final TencentLocationListener listener;
        final long interval;
        final LocationManager lm = context.getSystemService(LocationManager.class);
        final List<LocationListener> listeners = new ArrayList<>();
        boolean active = true;
        Location latest;

        Session(TencentLocationListener listener, long interval) {
            this.listener = listener;
            this.interval = interval;
        }

        void listen(String provider) {
            if (!lm.isProviderEnabled(provider)) {
                return;
            }
            LocationListener l = location -> {
                if (latest == null) { // first fix: report it now, not at the next tick
                    main.removeCallbacks(this);
                    main.post(this);
                }
                latest = location;
            };
            listeners.add(l);
            lm.requestLocationUpdates(provider, interval, 0f, l, Looper.getMainLooper());
            if (latest == null) {
                latest = lm.getLastKnownLocation(provider);
            }
        }

        @Override
        public void run() {
            if (active && latest != null) {
                List<Address> found = null;
                try {
                    found = geocoder.getFromLocation(latest.getLatitude(), latest.getLongitude(), 1);
                } catch (IOException e) { // the position without its address
                }
                listener.onLocationChanged(new LocationImpl(latest, found), TencentLocation.ERROR_OK, "OK");
            }
            if (active) { // the listener may have removed itself
                main.postDelayed(this, interval);
            }
        }

        void stop() {
            active = false;
            main.removeCallbacks(this);
            for (LocationListener l : listeners) {
                lm.removeUpdates(l);
            }
        }
    }
}
