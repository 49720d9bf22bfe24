/*
 * Logs the app in by posting the stored key pair without a token. On 200 it stores the returned
 * token and an absolute expiration time in preferences, then calls onAuthSuccess; otherwise it
 * maps the status through ApiClient.error.
 */
package sr.pago.sdk.services;

import android.content.Context;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.interfaces.AuthListener;
import sr.pago.sdk.object.Global;

/**
 * Inicio de sesión de la App en el API con las llaves de SrPago.setCredentials.
 */
public class AuthService {

    /**
     * Guarda el token y su expiración (Definitions.TIMESTAMP en Definitions.GMT) y avisa
     * onAuthSuccess; llaves incorrectas dan INVALID_CREDENTIALS y sin servidor CONNECTION_ERROR.
     */
    public static void loginApp(final Context context, final AuthListener authListener) {
        Map<String, Object> keys = new HashMap<>();
        keys.put("key", Definitions.getApiKey());
        keys.put("secret", Definitions.getSecretApiKey());
        ApiClient.post("auth/login", null, keys, new ApiClient.Callback() {
            @Override
            public void onAnswer(int status, JSONObject answer) {
                if (status == 200) {
                    // Formatting in GMT with Locale.US keeps the stored text independent of the
                    // device's zone and language. The text has no zone marker, so readers must
                    // parse it with the same pattern and zone.
                    SimpleDateFormat sdf = new SimpleDateFormat(Definitions.TIMESTAMP(), Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone(Definitions.GMT()));
                    // expires_in is in seconds: 3600 gives now plus 3,600,000 ms, one hour ahead,
                    // while a missing value reads as 0 and gives an expiration of now.
                    Date expiration = new Date(System.currentTimeMillis() + answer.optLong("expires_in") * 1000);
                    Global.setStringKey(context, Definitions.KEY_TOKEN(), answer.optString("token"));
                    Global.setStringKey(context, Definitions.KEY_EXPIRATION_TOKEN(), sdf.format(expiration));
                    authListener.onAuthSuccess();
                } else {
                    authListener.onError(ApiClient.error(status, SrPagoDefinitions.Error.INVALID_CREDENTIALS));
                }
            }
        });
    }
}
