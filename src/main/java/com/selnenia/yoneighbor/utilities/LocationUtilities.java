/*
 * Obtains one location fix from whichever of the GPS and network providers are enabled, with a
 * timed fallback to the last known fix. getLocation registers listeners for the enabled providers
 * and schedules a GetLastLocation task on a Timer. A listener's fix cancels that task and removes
 * both listeners; if the task runs first, it removes the listeners and reports the newest cached
 * fix or null. Static latitude and longitude fields, starting at -1.0, are kept through plain
 * accessors, and isLocationEnabled reads the system location setting.
 */
package com.selnenia.yoneighbor.utilities;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Timer;
import java.util.TimerTask;

public class LocationUtilities {
    LocationManager lm;
    LocationResult locationResult;
    /**
     * Kept from the latest call; if isProviderEnabled throws, the previous value (initially false)
     * stays in place.
     */
    boolean gps_enabled = false;
    boolean network_enabled = false;
    Context mContext;
    /**
     * -1.0 is returned until a setter is called; nothing in this class writes these from a
     * received fix.
     */
    private static double sLatitude = -1.0;
    private static double sLongitude = -1.0;
    Timer timer1;
    TimerTask timeoutTask;

    public static double getLatitude() {
        return sLatitude;
    }

    public static void setLatitude(double sLatitude) {
        LocationUtilities.sLatitude = sLatitude;
    }

    public static double getLongitude() {
        return sLongitude;
    }

    public static void setLongitude(double sLongitude) {
        LocationUtilities.sLongitude = sLongitude;
    }

    /**
     * Returns false when neither provider is enabled; then no listener is registered and no
     * callback is ever made. Otherwise it returns true, and the result arrives later through the
     * callback. Listener callbacks are delivered on the calling thread's Looper, so this must be
     * called from a thread that has one, such as the main thread.
     */
    public boolean getLocation(Context context, LocationResult result, long duration) {
        //the LocationResult callback passes the location value to the caller.
        locationResult = result;
        mContext = context;
        if (lm == null)
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        //exceptions will be thrown if provider is not permitted.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        //don't start listeners if no provider is enabled
        if (!gps_enabled && !network_enabled)
            return false;

        if (gps_enabled) {
            requestLocationUpdatesGps();
        }
        if (network_enabled) {
            requestLocationUpdatesNetwork();
        }
        timer1 = new Timer();
        timeoutTask = new GetLastLocation();
        // The timeout task runs on the Timer's own background thread, so a fallback result reaches
        // the callback off the calling thread.
        timer1.schedule(timeoutTask, duration);
        return true;
    }

    private void requestLocationUpdatesGps() {
        try {
            // Zero minimum time and distance ask for updates as often as the provider produces
            // them; a missing permission is only logged.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);

        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private void requestLocationUpdatesNetwork() {
        try {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public boolean getLocation(Context context, LocationResult result) {
        // Default timeout of 10000 ms, i.e. 10 seconds before falling back to the last known fix.
        return getLocation(context, result, 10000);
    }

    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            // The fallback task is cancelled first so it cannot deliver a second result; once it
            // has started it delivers the result itself. Both listeners are then removed, because
            // the first fix from either provider wins.
            if (!timeoutTask.cancel()) return;
            timer1.cancel();
            locationResult.onLocationReceived(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerNetwork);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Same first-fix handshake as the GPS listener, with the roles of the two listeners
            // swapped.
            if (!timeoutTask.cancel()) return;
            timer1.cancel();
            locationResult.onLocationReceived(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerGps);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            // Listeners are removed first; any fix they still deliver finds this task already
            // running, so its cancel fails and that fix is dropped.
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);

            Location net_loc = null, gps_loc = null;
            // Without the location permission there is no last known fix, and null is delivered.
            try {
                if (gps_enabled) {
                    gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (network_enabled) {
                    net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            //if there are both values use the latest one
            if (gps_loc != null && net_loc != null) {
                // Fix times are compared in milliseconds: GPS at 1000 and network at 2000 picks
                // the network fix, and equal times also pick the network fix.
                if (gps_loc.getTime() > net_loc.getTime()) {
                    locationResult.onLocationReceived(gps_loc);
                } else {
                    locationResult.onLocationReceived(net_loc);
                }
                return;
            }

            if (gps_loc != null) {
                locationResult.onLocationReceived(gps_loc);
                return;
            }
            if (net_loc != null) {
                locationResult.onLocationReceived(net_loc);
                return;
            }
            locationResult.onLocationReceived(null);
        }
    }

    public static abstract class LocationResult {
        public abstract void onLocationReceived(Location location);
    }

    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;
        boolean isEnabled;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            // A missing setting leaves locationMode at 0, which equals LOCATION_MODE_OFF, so the
            // result is false.
            isEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);

        } else {
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Before KitKat the setting is a comma-separated list of allowed providers, and any
            // non-empty list counts as enabled.
            isEnabled = !TextUtils.isEmpty(locationProviders);
        }
        return isEnabled;
    }
}
