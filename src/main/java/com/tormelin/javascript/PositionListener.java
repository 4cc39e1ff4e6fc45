/*
 * Delivers a single location fix to the page's JsCallback as a JSON object. It unregisters itself
 * from the LocationManager on the first update, so later fixes are not delivered and the callback
 * answers at most once.
 */
package com.tormelin.javascript;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class PositionListener implements LocationListener {

    public final LocationManager locationManager;
    public final JsCallback callback;

    public PositionListener(LocationManager locationManager, JsCallback callback) {
        this.locationManager = locationManager;
        this.callback = callback;
    }

    @Override
    public final void onLocationChanged(Location location) {
        locationManager.removeUpdates(this);
        Map<String, String> data = new HashMap<>();
        // Location time is in milliseconds and is rounded to whole seconds; for example, 1500 ms
        // becomes "2".
        data.put("time", String.valueOf(Math.round(location.getTime() / 1000.0)));
        data.put("accuracy", String.valueOf(location.getAccuracy()));
        data.put("provider", location.getProvider());
        data.put("longitude", String.valueOf(location.getLongitude()));
        data.put("latitude", String.valueOf(location.getLatitude()));
        // Every numeric value is stored as a string, so the JSON holds, for example,
        // "latitude":"31.2" rather than a number.
        callback.respond(true, "OK", new JSONObject(data).toString());
    }
}
