package sr.pago.sdk;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.interfaces.AuthListener;
import sr.pago.sdk.interfaces.CancelOperationListener;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.SrPagoListener;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.readers.BaseReader;
import sr.pago.sdk.readers.bbpos.BbposAudio;
import sr.pago.sdk.readers.bbpos.BbposBluetooth;
import sr.pago.sdk.readers.qpos.QposAudio;
import sr.pago.sdk.readers.qpos.QposBluetooth;
import sr.pago.sdk.readers.qpos.QposReader;
import sr.pago.sdk.services.AuthService;
import sr.pago.sdk.services.OperationsServices;
import sr.pago.sdk.utils.Logger;

/**
 * Clase principal del SDK de SrPago.
 */
@SuppressWarnings("WeakerAccess")
public class SrPago {

    static private final String TAG = "SrPagoV2";

    static private SrPago srPago;

    /**
     * Lazily created single instance. The reader, listeners and context below all live on it.
     */
    public static SrPago getInstance() {
        if (srPago == null) {
            srPago = new SrPago();
        }
        return srPago;
    }

    public static void setLogEnable(boolean mustLog) {
        Logger.enableLog(mustLog);
    }

    @Deprecated
    public static void canLog(boolean debug) {
        setLogEnable(debug);
    }

    /**
     * Estable el tipo de lector a usar.
     *
     * @param context {@link Context} Actividad.
     * @param reader  {@link sr.pago.sdk.SrPagoDefinitions.Reader} Tipo de lector.
     */
    public void setReader(@NonNull Context context, @NonNull SrPagoDefinitions.Reader reader) {
        // Stored as an integer. getReaderType also accepts the older string form.
        Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(reader));
    }

    // Obtiene el tipo de lector configurado.
    public SrPagoDefinitions.Reader getReaderType(@NonNull Context context) {
        try {
            return SrPagoDefinitions.Reader.fromInteger(Global.getIntKey(context, "reader_default"));
        } catch (ClassCastException ex) {
            // A ClassCastException means the key holds a reader name as a string. It is read,
            // cleared and rewritten as the integer form, so later calls succeed on the first read.
            String oldReaderType = Global.getStringKey(context, "reader_default");
            Global.clearPreference(context, "reader_default");
            // A name not listed here leaves the key cleared before the final read.
            switch (oldReaderType) {

                case "QPOS_AUDIO_READER":
                    Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.QPOS_AUDIO_READER));
                    break;

                case "QPOS_BLUETOOTH_READER":
                    Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER));
                    break;

                case "BBPOS_AUDIO_READER":
                    Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER));
                    break;

                case "BBPOS_BLUETOOTH_READER":
                    Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER));
                    break;

                case "NO_READER":
                    Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.NO_READER));
                    break;
            }
            // Reads again after migration: "QPOS_BLUETOOTH_READER" is stored as the integer of
            // QPOS_BLUETOOTH_READER and maps back to that type.
            return SrPagoDefinitions.Reader.fromInteger(Global.getIntKey(context, "reader_default"));
        }
    }

    /**
     * Obtiene en control para los lectores {@link BaseReader}
     * @return {@link BaseReader} lector actual.
     */
    public BaseReader getReader() {
        return reader;
    }

    /**
     * Asigna la dirección bluetooth del lector.
     * @param context {@link Context} Actividad
     * @param bluetoothMacAddress {@link String} Dirección MAC del lector bluetooth a conectar.
     */
    public void setBluetoothAddress(Context context, String bluetoothMacAddress) {
        Global.setStringKey(context, "bluetooth_address", bluetoothMacAddress);
        // Keeps the context for calls that take none, such as makePayment and setEnergyMode.
        this.context = context;
    }

    /**
     * Limpia la dirección bluetooth del lector seleccionado.
     * @param context {@link Context} Actividad.
     */
    public void clearBluetoothAddress(Context context) {
        // Clears both the reader's own address key and this class's key.
        Global.setStringKey(context, QposReader.ADDRESS, null);
        Global.setStringKey(context, "bluetooth_address", null);
        this.context = context;
    }

    /**
     * Inicia la lectura del lector.
     * @param context {@link Context} Actividad.
     * @param srPagoListener {@link SrPagoListener} Listener para las notificaciones del lector.
     */
    public void startReader(@NonNull Context context, @NonNull SrPagoListener srPagoListener) {
        this.context = context;
        this.srPagoListener = srPagoListener;

        // The reader is built once and reused. A new setReader choice takes effect only after
        // clearReaderVinculation sets it back to null.
        if (reader == null) {
            switch (getReaderType(context)) {

                case QPOS_AUDIO_READER:
                    reader = new QposAudio(context);
                    break;

                case QPOS_BLUETOOTH_READER:
                    reader = new QposBluetooth(context);
                    break;

                case BBPOS_AUDIO_READER:
                    reader = new BbposAudio(context);
                    break;

                case BBPOS_BLUETOOTH_READER:
                    reader = new BbposBluetooth(context);
                    break;

                // NO_READER ends here: the listener gets INVALID_READER, and no reader is created
                // or started.
                default:
                    srPagoListener.onError(SrPagoDefinitions.Error.INVALID_READER);
                    return;
            }
        }

        // Runs on every call, so the latest listener replaces the earlier one.
        reader.setSrPagoListener(srPagoListener);
        reader.startReader(context);
    }

    /**
     * Se desconecta el lector.
     */
    public void stopReader() {
        if (reader != null) {
            reader.stopReader();
        }
    }

    /**
     * Ordena al lector regresar a un estado limpio.
     */
    public void resetReader() {
        if (reader != null) {
            reader.resetReader();
        }
    }

    /**
     * El lector es desconectado y se borran los datos de vinculación del mismo.
     */
    public void clearReaderVinculation(@NonNull Context context) {
        this.context = context;
        // Stops the current reader before dropping it. Until setReader is called again,
        // startReader reports INVALID_READER.
        stopReader();
        Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.NO_READER));
        clearBluetoothAddress(context);
        reader = null;
    }

    /**
     * Devuelve el estado de la conexión del lector.
     * @return {@link Boolean}
     */
    public boolean isReaderConnected() {
        if (reader != null) {
            return reader.isReaderConnected();
        }
        return false;
    }


    /**
     * Obtiene la información específica del lector conectado.
     * @param srPagoListener {@link SrPagoListener}
     */
    public void getReaderInfo(SrPagoListener srPagoListener) {
        if (reader != null) {
            // Also replaces the reader's listener for later events. With no reader, nothing
            // happens and no callback is made.
            reader.setSrPagoListener(srPagoListener);
            reader.getDeviceInfo();
        }
    }

    /**
     * Revisa si el lector ya está vinculado previamente.
     * @param context {@link Context} Actividad
     * @return devuelve {@link Boolean} verdadero o falso.
     */
    public boolean isReaderVinculated(Context context) {
        this.context = context;
        String deviceInfo = Global.getStringKey(context, "deviceInfo");
        // Both "pxlNull" and the empty string count as no stored device info.
        if (deviceInfo.equals("pxlNull") || deviceInfo.equals("")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Establece el modo de consumo de energía para los lectores bluetooth. <br>
     * Esta configuración surte efecto sobre el uso de la batería.
     *
     * @param energyMode {@link sr.pago.sdk.SrPagoDefinitions.EnergyMode} ( <b>HIGH/LOW/AUTO</b> ).
     */
    public void setEnergyMode(SrPagoDefinitions.EnergyMode energyMode) {
        // The type comes from the stored preference, read with the context kept from earlier
        // calls. Only a connected Bluetooth reader accepts the mode. Every other case reports
        // INVALID_CMD when a listener is set.
        if (reader != null) {
            switch (SrPagoDefinitions.Reader.fromInteger(Global.getIntKey(context, "reader_default"))) {
                case BBPOS_BLUETOOTH_READER:
                case QPOS_BLUETOOTH_READER:
                    if (reader.isReaderConnected()) {
                        reader.setEnergyMode(energyMode);
                    } else {
                        if (srPagoListener != null) {
                            srPagoListener.onError(SrPagoDefinitions.Error.INVALID_CMD);
                        }
                    }
                    break;

                default:
                    if (srPagoListener != null) {
                        srPagoListener.onError(SrPagoDefinitions.Error.INVALID_CMD);
                    }
                    break;
            }
        } else {
            if (srPagoListener != null) {
                srPagoListener.onError(SrPagoDefinitions.Error.INVALID_CMD);
            }
        }
    }


    /**
     * Inicia el proceso de cobro con un lector.
     *
     * @param amount          Monto de la transacción.
     * @param tip             Monto de la propina.
     * @param customerRefNum  Reference de la transacción
     * @param paymentListener {@link PaymentListener} Listener de notificaciones de cobro.
     */
    public void makePayment(double amount, double tip, String customerRefNum, @NonNull PaymentListener paymentListener) throws Exception {
        // Uses an empty affiliation and no additional data.
        makePayment(amount, tip, customerRefNum, "", paymentListener, null);
    }

    /**
     * Inicia el proceso de cobro con un lector.
     *
     * @param amount          Monto de la transacción.
     * @param tip             Monto de la propina.
     * @param customerRefNum  Reference de la transacción.
     * @param paymentListener {@link PaymentListener} Listener de notificaciones de cobro.
     * @param additionalData  {@link HashMap} Parámetros adicionales para el proceso.
     */
    public void makePayment(double amount, double tip, String customerRefNum, @NonNull PaymentListener paymentListener, HashMap<String, Object> additionalData) throws Exception {
        makePayment(amount, tip, customerRefNum, "", paymentListener, additionalData);
    }

    /**
     * Inicia el proceso de cobro con un lector.
     *
     * @param amount          Monto de la transacción.
     * @param tip             Monto de la propina.
     * @param customerRefNum  Reference de la transacción
     * @param affiliation     Afiliación de la operación.
     * @param paymentListener {@link PaymentListener} Listener de notificaciones de cobro.
     * @param additionalData  {@link HashMap} Parámetros adicionales para el proceso.
     */
    public void makePayment(double amount, double tip, String customerRefNum, String affiliation, @NonNull PaymentListener paymentListener, HashMap<String, Object> additionalData) throws Exception {

        // Stored before the checks, so the error callbacks below go to this listener.
        this.paymentListener = paymentListener;
        this.additionalData = additionalData;

        // srPagoListener is set only by startReader, so startReader must run before any payment.
        if (reader == null || srPagoListener == null) {
            throw new InvalidParameterException("Please make sure you configured a reader and called setSrpagoListener() before calling makePayment()");
        }

        if (reader.isReaderConnected()) {
            // The token is checked only when the reader is not reading. The transaction starts
            // only when the payment goes to the reader.
            if (!reader.isReading()) {

                String tokenExpiration = Global.getStringKey(context, Definitions.KEY_EXPIRATION_TOKEN());

                // "pxlNull" means no expiration is stored, and that is reported as NO_TOKEN.
                if (!tokenExpiration.equals("pxlNull")) {
                    SimpleDateFormat sdf = new SimpleDateFormat(Definitions.TIMESTAMP(), Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone(Definitions.GMT()));
                    // A malformed stored date throws ParseException out of makePayment.
                    // authenticateApp catches the same case instead.
                    Date nSession = sdf.parse(tokenExpiration);
                    Calendar cal = Calendar.getInstance();
                    Calendar minCal = Calendar.getInstance();
                    minCal.setTime(nSession);

                    // Pays only while now is strictly before the expiration. For a token expiring
                    // at 10:00:00, it pays at 09:59:59 and reports TOKEN_EXPIRED at 10:00:00.
                    if (cal.compareTo(minCal) == -1) {
                        reader.startTransaction();
                        reader.setAdditionalData(additionalData);
                        reader.makePayment(amount, tip, customerRefNum, affiliation, paymentListener);
                    } else {
                        this.paymentListener.onPaymentError(SrPagoDefinitions.Error.TOKEN_EXPIRED, "El token ha expirado.");
                    }
                } else {
                    this.paymentListener.onPaymentError(SrPagoDefinitions.Error.NO_TOKEN, "No se cuenta con un token v\u00e1lido.");
                }
            } else {
                // This message comes from resources, so it needs the stored context.
                this.paymentListener.onPaymentError(SrPagoDefinitions.Error.READER_BUSY, context.getString(R.string.reader_busy));
            }
        } else {
            this.paymentListener.onPaymentError(SrPagoDefinitions.Error.NO_READER_CONNECTED, "Favor de conectar un lector para poder realizar un cobro.");
        }
    }

    /**
     * Selecciona el plazo para meses sin intereses.
     * @param months Número de meses.
     */
    public void selectMonths(int months) {
        if (reader != null) {
            reader.onMonthsSelected(months);
        }
    }

    /**
     * Cancela el cobro.
     */
    public void cancelPayment() {
        if (reader != null) {
            reader.cancelTransaction();
        }
    }

    /**
     * Realiza un reembolso de una transacción.
     *
     * @param context               {@link Context} Actividad.
     * @param transactionId         {@link String} Id de la transacción a reembolsar.
     * @param cancelOperationListener {@link CancelOperationListener} Listener de notificaciones de de reembolso de una operación.
     */
    public void makeRefund(Context context, String transactionId, CancelOperationListener cancelOperationListener) {
        this.context = context;
        // No reader or token check happens here. The refund is handed to OperationsServices.
        OperationsServices.cancelOperation(context, cancelOperationListener, transactionId);
    }

    /**
     * Establece las credenciales con la que se há registrado la App en SrPago.
     * @param apiKey {@link String} Public Key.
     * @param secretApiKey {@link String} Private Key.
     */
    public static void setCredentials(String apiKey, String secretApiKey) {
        Definitions.setCredentials(apiKey, secretApiKey);
    }

    /**
     * Limpia los datos guardados la vinculación del lector y otros datos de la App.
     * @param context {@link Context} Actividad.
     */
    public static void clearCredentials(Context context) {
        Global.clearAll(context);
    }

    /**
     * Autentica la App para obtener el token de acceso.
     * @param context {@link Context} Actividad.
     * @param authListener {@link AuthListener} Listener para las notificaciones de autentificación.
     *
     * <b>Nota:</b>
     * Este método realizará la autentificación basado en las credenciales configuradas con el método {@link SrPago#setCredentials(String, String)}.
     */
    public static void authenticateApp(Context context, final AuthListener authListener) {
        // Passes null for both keys; the four-argument form does not read them.
        authenticateApp(context, authListener, null, null);
    }

    /**
     * Authentica la App para obtener el token de acceso.
     * @param context {@link Context} Activdad.
     * @param authListener {@link AuthListener} Listener para las notificaciones de autentificación.
     * @param apiKey {@link String} Public Key (no se utiliza).
     * @param secretApiKey {@link String} Privada Key (no se utiliza).
     */
    public static void authenticateApp(Context context, final AuthListener authListener, String apiKey, String secretApiKey) {
        String tokenExpiration = Global.getStringKey(context, Definitions.KEY_EXPIRATION_TOKEN());

        // No stored expiration means a fresh login.
        if (tokenExpiration.equals("pxlNull")) {
            AuthService.loginApp(context, authListener);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(Definitions.TIMESTAMP(), Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone(Definitions.GMT()));
            Date nSession;
            try {
                nSession = sdf.parse(tokenExpiration);
                Calendar cal = Calendar.getInstance();
                Calendar minCal = Calendar.getInstance();
                minCal.setTime(nSession);
                // Logs in again once now is equal to or past the expiration; otherwise it succeeds
                // with no login. For a token expiring at 10:00:00, a call at 10:00:00 logs in.
                if (cal.compareTo(minCal) != -1) {
                    AuthService.loginApp(context, authListener);
                } else {
                    authListener.onAuthSuccess();
                    Logger.logDebug(Definitions.AUTH(), Definitions.ALREADY());
                }
            } catch (Exception ex) {
                // Any exception in the try, including a malformed stored date, is reported as
                // INVALID_BUNDLE_IDENTIFIER and does not retry the login.
                authListener.onError(SrPagoDefinitions.Error.INVALID_BUNDLE_IDENTIFIER);
            }
        }
    }


    /**
     * These are shared by every call on the single instance. Each method that takes a context
     * replaces the stored one.
     */
    private BaseReader reader;
    private Context context;
    private PaymentListener paymentListener;
    private HashMap<String, Object> additionalData;
    private SrPagoListener srPagoListener;


    //region <- DEPRECATED METHODS ->

    @Deprecated
    public void resetPos() {
        resetReader();
    }

    /**
     * Unsupported old calls throw NoSuchMethodException instead of silently doing nothing.
     */
    @Deprecated
    public void setInit(boolean bool) throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported.");
    }

    @Deprecated
    public boolean readerIsInit() {
        return isReaderConnected();
    }

    @Deprecated
    public void callPayment(PaymentListener srPagoListener) throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported, please use makePayment(double, double, String, PaymentListener)}  or any of its variants instead.");
    }

    @Deprecated
    public void devolutionWithId(String id) throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported, please use makeRefund(Context, String, CancelOperationListener) instead");
    }

    /**
     * The status argument is ignored.
     */
    @Deprecated
    public void cancelTransaction(SrPagoDefinitions.Status status) {
        cancelPayment();
    }

    @Deprecated
    public void sendAPDU(String hexApdu) throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported.");
    }

    @Deprecated
    public void readEMVOffline() throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported.");
    }

    @Deprecated
    public void setListenertoReader(SrPagoListener srPagoListener) throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported.");
    }

    @Deprecated
    public void activateMonths(int months) {
        selectMonths(months);
    }

    @Deprecated
    public void init(Application app) throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported.");
    }

    @Deprecated
    public Context getContext() throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported.");
    }

    @Deprecated
    public void initReader(Context context) throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported. please use startReader(Context, SrPagoListener)");
    }

    //endregion

}
