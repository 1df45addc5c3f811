package kr.co.ralnodor.devil.core.beacon;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

public class DevilBeacon {

    /**
     * True when the device's location service is on (GPS or network provider).
     */
    public static boolean isLocationOn(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The compat call also covers API levels below 28, which lack
        // LocationManager.isLocationEnabled.
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }
}
