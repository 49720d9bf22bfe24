package sr.pago.sdk.interfaces;

import sr.pago.sdk.SrPagoDefinitions;

/**
 * @brief Interfaz para las notificaciones de autentificación de la App
 */
public interface AuthListener {

    /**
     * @brief La App cuenta con un token vigente
     */
    void onAuthSuccess();

    /**
     * @brief La autentificación falló
     */
    void onError(SrPagoDefinitions.Error error);
}
