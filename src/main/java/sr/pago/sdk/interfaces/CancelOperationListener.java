package sr.pago.sdk.interfaces;

import sr.pago.sdk.SrPagoDefinitions;

/**
 * @brief Interfaz para las notificaciones del reembolso de una operación
 */
public interface CancelOperationListener {

    /**
     * @brief La operación fue cancelada
     */
    void onCancelSuccess();

    /**
     * @brief La operación no se pudo cancelar
     */
    void onError(SrPagoDefinitions.Error error);
}
