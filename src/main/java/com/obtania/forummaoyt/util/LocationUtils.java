package com.obtania.forummaoyt.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Where the device is, as Chinese place names.
 */
public class LocationUtils {

    /**
     * The province and city of the last known location, in Chinese: {province, city}. Both are
     * empty when no location or no address is known; the caller holds the location permission.
     */
    public static String[] getCNBylocation(Context context) {
        String[] result = {"", ""};
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getAccuracy() < location.getAccuracy())) {
                    location = last;
                }
            }
        } catch (SecurityException e) {
            return result;
        }
        if (location == null) {
            return result;
        }
        try {
            List<Address> addresses = new Geocoder(context, Locale.CHINA)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                String province = address.getAdminArea();
                String city = address.getLocality() != null ? address.getLocality() : address.getSubAdminArea();
                result[0] = province == null ? "" : province;
                result[1] = city == null ? result[0] : city;
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return result;
    }
}
