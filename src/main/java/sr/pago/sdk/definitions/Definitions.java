/*
 * Process-wide static settings: the key pair sent at login, the API base URL that ApiClient puts
 * in front of each path, and the preference keys and date format used for the stored token.
 */
package sr.pago.sdk.definitions;

/**
 * Credenciales de la App, dirección del API y las llaves y formatos que comparte el SDK.
 */
public class Definitions {

    /**
     * Null until setCredentials runs; AuthService reads both at login time, so a later change only
     * applies to the next login.
     */
    private static String apiKey;
    private static String secretApiKey;

    /**
     * Dirección base del API de pagos. Se cambia con setBaseUrl, por ejemplo para apuntar a un
     * servidor de pruebas.
     */
    private static String baseUrl = "https://api.example.invalid/v1/";

    public static void setCredentials(String apiKey, String secretApiKey) {
        Definitions.apiKey = apiKey;
        Definitions.secretApiKey = secretApiKey;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static String getSecretApiKey() {
        return secretApiKey;
    }

    public static void setBaseUrl(String baseUrl) {
        Definitions.baseUrl = baseUrl;
    }

    public static String getBaseUrl() {
        // ApiClient appends paths with no separator, so the base must end in a slash: a base
        // ending in /v1/ plus auth/login gives /v1/auth/login.
        return baseUrl;
    }

    public static String KEY_TOKEN() {
        return "token";
    }

    public static String KEY_EXPIRATION_TOKEN() {
        return "token_expiration";
    }

    public static String TIMESTAMP() {
        return "yyyy-MM-dd'T'HH:mm:ss";
    }

    public static String GMT() {
        return "GMT";
    }

    public static String AUTH() {
        return "Auth";
    }

    public static String ALREADY() {
        return "Token vigente, no se inicia sesión de nuevo.";
    }
}
