/*
 * Keeps a process-wide latest device location for the SDK. It uses the fused provider from Google
 * Play services when available and the platform LocationManager otherwise. onCreate picks the path
 * once. On the fused path it seeds lastLocation from the cached fix, builds the request, and
 * starts updates only after a settings check succeeds. On the platform path it seeds from the
 * network, GPS, then passive last-known fixes and starts updates at once. Every delivered fix
 * overwrites the static lastLocation, which callers read without binding, and onDestroy removes
 * whichever updates were requested.
 */
package sr.pago.sdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import sr.pago.sdk.utils.Logger;

public class LocationUpdateServiceV2 extends Service implements LocationListener {

    private static final String TAG = "LocationUpdateServiceV2";
    /**
     * Set once in onCreate; it decides which branch startLocationUpdates and onDestroy take, so
     * the fused and platform registrations are never mixed.
     */
    private boolean hasPlayServices;

    private LocationRequest mLocationRequest;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;

    /**
     * Fused request interval, 30000 ms = 30 s, or 30 min once a cached fix is found. It is set
     * on the request when createLocationRequest builds it and when that fix arrives.
     */
    public long UPDATE_INTERVAL_IN_MILLISECONDS = 30000;
    /**
     * Computed once at construction as 30000 / 2 = 15000 ms; it is not recomputed when the
     * interval later becomes 1800000, so the fastest interval stays 15 s.
     */
    public long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * For a client bound in the same process, getService returns this instance so the client can
     * call setCallbacks or startLocationUpdates directly.
     */
    public class LocalBinder extends Binder {
        public LocationUpdateServiceV2 getService() {
            return LocationUpdateServiceV2.this;
        }
    }

    /**
     * Static, so the value is shared by all instances and stays readable through the static
     * getters after the service is destroyed; it is null until the first fix arrives.
     */
    private static Location lastLocation;

    public static Location getLastLocation() {
        return lastLocation;
    }

    //Devuelve la ubicacion formateada
    public static String getLastLocationFormatted() {
        // Example with a GPS fix at 19.4, -99.1 and 12 m accuracy: "{ Provider: gps, Lat: 19.4,
        // Lon: -99.1, Accuracy: 12.0 }"; with no fix yet the result is "NO_LOCATION".
        if (lastLocation != null)
            return "{ " +
                    "Provider: " + lastLocation.getProvider() +
                    ", Lat: " + lastLocation.getLatitude() +
                    ", Lon: " + lastLocation.getLongitude() +
                    ", Accuracy: " + lastLocation.getAccuracy() +
                    " }";
        else
            return "NO_LOCATION";
    }

    private final IBinder binder = new LocalBinder();

    LocationManager locationManager;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Stays null unless a client calls setCallbacks; without it a resolvable settings failure is
     * dropped.
     */
    private LocationServiceCallbacks locationServiceCallbacks;

    public void setCallbacks(LocationServiceCallbacks locationServiceCallbacks) {
        this.locationServiceCallbacks = locationServiceCallbacks;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logWarning(TAG, "onCreate");

        // Only an exact SUCCESS selects the fused path; any other status, such as missing or
        // outdated services, falls back to LocationManager.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {

            Logger.logWarning(TAG, "Using G-play Services way");

            hasPlayServices = true;
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            // The success listener runs later on the main thread, after onCreate has returned, so
            // mLocationRequest has already been built by createLocationRequest when it is used
            // here.
            mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        lastLocation = location;

                        Logger.logWarning(TAG, "LastKnownLocation ->  lat: " + location.getLatitude() + " -> long: " + location.getLongitude() + " -> Provider: " + location.getProvider());

                        // A cached fix already exists, so the interval is widened from 30 s to 30
                        // min to reduce later requests.
                        UPDATE_INTERVAL_IN_MILLISECONDS = 1800000; //30 min
                        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
                    }
                }
            });

            // Must run before checkDeviceSettings, which adds mLocationRequest to the settings
            // request.
            createLocationRequest();
            checkDeviceSettings();

        } else {

            Logger.logWarning(TAG, "Using generic way");

            hasPlayServices = false;

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // These calls throw SecurityException if location permission was not granted; the
            // MissingPermission suppression assumes the host app has granted it.
            Location network_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // Se intenta la red, luego el GPS y al final el proveedor pasivo
            if (network_loc != null) {
                lastLocation = network_loc;
            } else {
                Location gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gps_loc != null) {
                    lastLocation = gps_loc;
                } else {
                    Location passive_loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    if (passive_loc != null) {
                        lastLocation = passive_loc;
                    }
                }
            }
            // The platform path has no settings check, so updates start immediately.
            startLocationUpdates();
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.logWarning(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // onCreate and re-registers updates.
        return START_STICKY;
    }

    //Para el servicio de ubicaciones
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logWarning(TAG, "onDestroy");

        if (hasPlayServices) {
            stopLocationUpdates();
        } else {
            // Both providers were registered with this same listener, so one removeUpdates call
            // unregisters both.
            locationManager.removeUpdates(this);
        }
    }

    //Inicia el update de ubicaciones
    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        Log.d(TAG, "startLocationUpdates");

        if (hasPlayServices) {
            // Each call replaces mLocationCallback; stopLocationUpdates removes only the callback
            // stored here.
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }
                    // A batched result may hold several fixes; they are read in order, so the last
                    // non-null one is kept.
                    for (Location location : locationResult.getLocations()) {
                        if (location != null) {
                            Logger.logWarning(TAG, "lat: " + location.getLatitude() + " -> long: " + location.getLongitude() + " -> Provider: " + location.getProvider());
                            lastLocation = location;
                        }
                    }
                }
            };
            // requesting the location updates
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
        } else {
            // Minimum time 0 ms and minimum distance 0 m ask for every fix each provider produces;
            // results arrive through onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
    }



    //Para el update de ubicaciones
    public void stopLocationUpdates() {
        Log.d(TAG, "stopLocationUpdates");
        // The null check covers a destroy before the settings check succeeded, when no fused
        // updates were ever requested.
        if (mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    //Crea el request para la ubicacion
    protected void createLocationRequest() {
        Log.d(TAG, "createLocationRequest");
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        // High accuracy is also what checkDeviceSettings verifies, so the device settings must
        // allow high-accuracy location for updates to start.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    //Revisa en el aparato que el gps este prendido
    private void checkDeviceSettings() {
        Log.d(TAG, "checkDeviceSettings");
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);

        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Logger.logWarning(TAG, "onSuccess");
                // Fused updates start only on this path; on failure they are not started here.
                startLocationUpdates();
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logger.logWarning(TAG, "onFailure");
                // Only a resolvable failure is passed on, for the client to show the settings
                // dialog; any other exception is just logged.
                if (e instanceof ResolvableApiException) {
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    if (locationServiceCallbacks != null) {
                        locationServiceCallbacks.requestSettings(resolvable);
                    }
                }
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        // Same handling as the fused callback: a non-null fix from either platform provider
        // overwrites lastLocation.
        if (location != null) {
            Logger.logWarning(TAG, "lat: " + location.getLatitude() + " -> long: " + location.getLongitude() + " -> Provider: " + location.getProvider());
            lastLocation = location;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Logger.logWarning(TAG, "onStatusChanged");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.logWarning(TAG, "onProviderEnabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.logWarning(TAG, "onProviderDisabled");
    }
}
