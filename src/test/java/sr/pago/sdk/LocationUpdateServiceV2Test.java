/*
 * Robolectric tests of LocationUpdateServiceV2's two sources of fixes. The first test runs without
 * the shadows below; it checks that the service takes the last known LocationManager fix on bind
 * and keeps later fixes. The second installs shadows that report Play Services present and route
 * the settings check and fused updates through static hooks that the test completes itself. Each
 * test first clears the static lastLocation, since the service keeps it across instances.
 */
package sr.pago.sdk;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationUpdateServiceV2Test {

    /**
     * Static because Robolectric creates the static shadow classes that read it; each test
     * replaces it so the shadow hands out a fresh, uncompleted task.
     */
    private static TaskCompletionSource<LocationSettingsResponse> settingsCheck;
    /**
     * Captured by FusedClient.requestLocationUpdates so the test can deliver fused results itself.
     */
    private static LocationCallback fusedCallback;
    private ResolvableApiException resolution;

    @Before
    public void noFixYet() {
        // Without this reset, a fix from an earlier test would survive in the static field and
        // break the NO_LOCATION check.
        ReflectionHelpers.setStaticField(LocationUpdateServiceV2.class, "lastLocation", null);
        settingsCheck = new TaskCompletionSource<>();
    }

    private LocationUpdateServiceV2 bind() {
        LocationUpdateServiceV2.LocalBinder binder = (LocationUpdateServiceV2.LocalBinder)
                Robolectric.buildService(LocationUpdateServiceV2.class).create().get().onBind(new Intent());
        LocationUpdateServiceV2 service = binder.getService();
        // Records the exception handed to the app so the test can compare it by identity.
        service.setCallbacks(new LocationServiceCallbacks() {
            @Override
            public void requestSettings(ResolvableApiException resolvable) {
                resolution = resolvable;
            }
        });
        return service;
    }

    private static Location fix(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(-99.1);
        return location;
    }

    @Test
    public void keepsTheLatestFixFromLocationManager() {
        assertEquals("NO_LOCATION", LocationUpdateServiceV2.getLastLocationFormatted());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Set before bind; the assertion right after bind shows the service took this fix then.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 19.0));
        bind();
        assertEquals(19.0, LocationUpdateServiceV2.getLastLocation().getLatitude(), 0);

        shadowOf(locationManager).simulateLocation(fix("network", 19.4));
        shadowOf(Looper.getMainLooper()).idle();
        // Accuracy shows 0.0 because the fix never set one, and the provider is the one named in
        // the Location.
        assertEquals("{ Provider: network, Lat: 19.4, Lon: -99.1, Accuracy: 0.0 }", LocationUpdateServiceV2.getLastLocationFormatted());
    }

    @Test
    @Config(shadows = {PlayServicesPresent.class, FusedClient.class, Settings.class})
    public void fusedProviderFollowsTheSettingsCheck() {
        bind();
        ResolvableApiException failure = new ResolvableApiException(new Status(6, "RESOLUTION_REQUIRED"));
        // Failing the settings task must reach requestSettings with the same exception instance
        // once the main looper runs the task listener.
        settingsCheck.setException(failure);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(failure, resolution);

        // A completed TaskCompletionSource cannot be completed again, so the second bind gets a
        // new one that succeeds.
        settingsCheck = new TaskCompletionSource<>();
        bind();
        settingsCheck.setResult(null);
        shadowOf(Looper.getMainLooper()).idle();
        Location latest = fix("fused", 19.5);
        // With two fixes in one result, the service keeps the later one.
        fusedCallback.onLocationResult(LocationResult.create(Arrays.asList(fix("fused", 19.2), latest)));
        assertSame(latest, LocationUpdateServiceV2.getLastLocation());
    }

    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(FusedLocationProviderClient.class)
    public static class FusedClient {
        @Implementation
        public Task<Location> getLastLocation() {
            // A null last location means only the callback below can supply a fix.
            return Tasks.forResult(null);
        }

        @Implementation
        public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            fusedCallback = callback;
            return Tasks.forResult(null);
        }
    }

    @Implements(SettingsClient.class)
    public static class Settings {
        @Implementation
        public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            return settingsCheck.getTask();
        }
    }
}
