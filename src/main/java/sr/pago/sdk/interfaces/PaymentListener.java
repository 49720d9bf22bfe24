package sr.pago.sdk.interfaces;

import sr.pago.sdk.SrPagoDefinitions;

/**
 * @brief Interfaz para las notificaciones de un cobro
 */
public interface PaymentListener {

    /**
     * @brief El cobro fue aprobado
     *
     * @param transactionId Id de la transacción, el que recibe SrPago.makeRefund.
     */
    void onPaymentSuccess(String transactionId);

    /**
     * @brief El cobro no se realizó
     */
    void onPaymentError(SrPagoDefinitions.Error error, String message);
}
