/*
 * Picks the location provider to use from the system LocationManager, checking the providers
 * afresh on every call; getInstance builds a new wrapper each time.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

public class TSLocationManager {
    private final LocationManager locationManager;

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static TSLocationManager getInstance(Context context) {
        return new TSLocationManager(context.getApplicationContext());
    }

    /**
     * The provider that tracking uses: GPS when it is on, else the network's, else the passive one.
     */
    public String getCurrentLocationProvider() {
        // GPS wins when it is on; the passive provider is answered without a check of its own
        // whenever neither of the others is on.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return LocationManager.PASSIVE_PROVIDER;
    }
}
