/*
 * One-method callback through which LocationUpdateServiceV2 returns a settings failure that only
 * the app can resolve.
 */
package sr.pago.sdk;

import com.google.android.gms.common.api.ResolvableApiException;

/**
 * Implemented by the app: LocationUpdateServiceV2 hands it a failed settings check that the user
 * can resolve, e.g. with resolvable.startResolutionForResult(activity, requestCode).
 */
public interface LocationServiceCallbacks {

    void requestSettings(ResolvableApiException resolvable);
}
