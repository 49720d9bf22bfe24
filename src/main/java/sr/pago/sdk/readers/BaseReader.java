/*
 * Shared reader logic on top of a CardReaderDevice. The device's listener turns connection events
 * into SrPagoListener calls and a read card into a charge through OperationsServices. makePayment
 * stores the amount, tip, reference, affiliation and listener, then waits for a card. When the
 * card is read, charge builds the request from those fields plus the chosen months and the
 * additional data. Every outcome (approval, decline or stopped read) goes through paymentEnded,
 * which clears reading before telling the app's listener; subclasses only supply connect.
 */
package sr.pago.sdk.readers;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import cardreader.CardReaderDevice;
import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.SrPagoListener;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.services.OperationsServices;
import sr.pago.sdk.utils.Logger;

/**
 * Lo que comparten los lectores: la conexión con el dispositivo, su información y el cobro de
 * la tarjeta leída. Cada lector solo dice cómo se conecta (connect).
 */
public abstract class BaseReader {

    private static final String TAG = "BaseReader";

    /**
     * Replaced by startReader, so connect and later preference reads use the latest context.
     */
    protected Context context;
    protected final CardReaderDevice device;
    /**
     * The device listener calls this directly, so it has to be set before startReader or
     * getDeviceInfo.
     */
    private SrPagoListener srPagoListener;
    private PaymentListener paymentListener;
    /**
     * Sent as is under additional_data and kept across payments until it is replaced.
     */
    private HashMap<String, Object> additionalData;
    private boolean reading;
    /**
     * Read when the card is read, not when makePayment runs; startTransaction resets it to 0, and
     * onMonthsSelected can change it up to that moment.
     */
    private int months;
    private double amount;
    private double tip;
    private String customerRefNum;
    private String affiliation;

    protected BaseReader(Context context, String model) {
        this.context = context;
        this.device = new CardReaderDevice(model, new CardReaderDevice.Listener() {
            @Override
            public void onConnected() {
                srPagoListener.onReaderConnected();
            }

            @Override
            public void onConnectionFailed(String reason) {
                Logger.logWarning(TAG, reason);
                srPagoListener.onError(SrPagoDefinitions.Error.READER_CONNECTION_FAILED);
            }

            @Override
            public void onDisconnected() {
                srPagoListener.onReaderDisconnected();
            }

            @Override
            public void onCardRead(String cardNumber, String expiry) {
                charge(cardNumber, expiry);
            }

            @Override
            public void onReadStopped() {
                // A stopped read ends the payment as PAYMENT_CANCELLED through the same path as an
                // API answer, so reading turns false here too.
                paymentEnded.onPaymentError(SrPagoDefinitions.Error.PAYMENT_CANCELLED, "El cobro fue cancelado.");
            }
        });
    }

    /**
     * Conecta el dispositivo: por audio o por bluetooth.
     */
    protected abstract void connect();

    public void setSrPagoListener(SrPagoListener srPagoListener) {
        this.srPagoListener = srPagoListener;
    }

    public void startReader(Context context) {
        this.context = context;
        connect();
    }

    public void stopReader() {
        device.disconnect();
    }

    public void resetReader() {
        device.reset();
    }

    public boolean isReaderConnected() {
        return device.isConnected();
    }

    /**
     * Entrega la información del lector y su batería, y la guarda en "deviceInfo".
     */
    public void getDeviceInfo() {
        // Without a connection the app gets NO_READER_CONNECTED and nothing is stored.
        if (!device.isConnected()) {
            srPagoListener.onError(SrPagoDefinitions.Error.NO_READER_CONNECTED);
            return;
        }
        Hashtable<String, String> info = device.getInfo();
        Global.setStringKey(context, "deviceInfo", new JSONObject(info).toString());
        srPagoListener.onReturnReaderInfo(info);
        // The info table must carry a numeric battery entry, otherwise parseInt throws
        // NumberFormatException.
        srPagoListener.onReturnReaderBattery(Integer.parseInt(info.get("battery")));
    }

    public void setEnergyMode(SrPagoDefinitions.EnergyMode energyMode) {
        // Passes the constant's name, e.g. LOW, to the device.
        device.setEnergyMode(energyMode.name());
    }

    /**
     * Inicia una transacción nueva: los meses de un cobro anterior no se conservan.
     */
    public void startTransaction() {
        months = 0;
    }

    public boolean isReading() {
        return reading;
    }

    public void setAdditionalData(HashMap<String, Object> additionalData) {
        this.additionalData = additionalData;
    }

    /**
     * Espera una tarjeta en el lector; al leerla se cobra en el API.
     */
    public void makePayment(double amount, double tip, String customerRefNum, String affiliation, PaymentListener paymentListener) {
        this.amount = amount;
        this.tip = tip;
        this.customerRefNum = customerRefNum;
        this.affiliation = affiliation;
        this.paymentListener = paymentListener;
        // Stays true until paymentEnded answers, whatever the outcome.
        reading = true;
        device.waitForCard();
    }

    public void onMonthsSelected(int months) {
        this.months = months;
    }

    public void cancelTransaction() {
        device.stopRead();
    }

    private void charge(String cardNumber, String expiry) {
        Map<String, Object> payment = new HashMap<>();
        payment.put("amount", amount);
        payment.put("tip", tip);
        payment.put("reference", customerRefNum);
        payment.put("affiliation", affiliation);
        payment.put("months", months);
        payment.put("card_number", cardNumber);
        payment.put("card_expiry", expiry);
        payment.put("additional_data", additionalData);
        // Hands over paymentEnded rather than the app's listener, so reading is cleared on every
        // answer.
        OperationsServices.makeCharge(context, payment, paymentEnded);
    }

    // The payment ends here whatever way: isReading turns false before the app is told.
    private final PaymentListener paymentEnded = new PaymentListener() {
        @Override
        public void onPaymentSuccess(String transactionId) {
            reading = false;
            paymentListener.onPaymentSuccess(transactionId);
        }

        @Override
        public void onPaymentError(SrPagoDefinitions.Error error, String message) {
            reading = false;
            paymentListener.onPaymentError(error, message);
        }
    };
}
