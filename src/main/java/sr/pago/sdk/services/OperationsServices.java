/*
 * Both operations post to the API with the token stored by AuthService and report to the given
 * listener on the main thread. A non-200 status becomes CONNECTION_ERROR when there was no answer,
 * and otherwise the operation's own rejection.
 */
package sr.pago.sdk.services;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.interfaces.CancelOperationListener;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.object.Global;

/**
 * Operaciones con el token guardado: el cobro de una tarjeta y la cancelación (reembolso) de
 * una transacción.
 */
public class OperationsServices {

    /**
     * Cobra en el API; el id de la nueva transacción llega a onPaymentSuccess, un rechazo a
     * onPaymentError con PAYMENT_DECLINED y el mensaje del API.
     */
    public static void makeCharge(Context context, Map<String, Object> payment, final PaymentListener paymentListener) {
        ApiClient.post("payments", Global.getStringKey(context, Definitions.KEY_TOKEN()), payment, new ApiClient.Callback() {
            @Override
            public void onAnswer(int status, JSONObject answer) {
                // Only exactly 200 counts as success; any other status, 2xx included, goes to
                // onPaymentError.
                if (status == 200) {
                    paymentListener.onPaymentSuccess(answer.optString("transaction"));
                } else {
                    paymentListener.onPaymentError(ApiClient.error(status, SrPagoDefinitions.Error.PAYMENT_DECLINED),
                            answer.optString("message", "No se pudo realizar el cobro."));
                }
            }
        });
    }

    /**
     * Cancela la transacción; sin token da NO_TOKEN, y un id desconocido o ya cancelado
     * INVALID_TRANSACTION.
     */
    public static void cancelOperation(Context context, final CancelOperationListener cancelOperationListener, String transactionId) {
        String token = Global.getStringKey(context, Definitions.KEY_TOKEN());
        // Checked before any request, so NO_TOKEN reaches the listener synchronously on the
        // calling thread, not through the main looper.
        if (token.equals("pxlNull")) {
            cancelOperationListener.onError(SrPagoDefinitions.Error.NO_TOKEN);
            return;
        }
        Map<String, Object> operation = new HashMap<>();
        operation.put("transaction", transactionId);
        // The request carries the token read above, so the check and the send use the same value.
        ApiClient.post("operations/cancel", token, operation, new ApiClient.Callback() {
            @Override
            public void onAnswer(int status, JSONObject answer) {
                if (status == 200) {
                    cancelOperationListener.onCancelSuccess();
                } else {
                    cancelOperationListener.onError(ApiClient.error(status, SrPagoDefinitions.Error.INVALID_TRANSACTION));
                }
            }
        });
    }
}
