/*
 * Drives the SDK end to end against a local PaymentApiServer: sign in, connect a QPOS Bluetooth
 * reader, charge a presented card, refund that charge, then feed a GPS fix to the bound location
 * service. Every listener method goes through print, which flags that an answer came.
 * waitForAnswer clears that flag and pumps the main looper until it is set again, because
 * ApiClient delivers its answers there. The transaction id caught by onPaymentSuccess is the one
 * handed to makeRefund, so the refund depends on the charge having succeeded.
 */
package example;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.ResolvableApiException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;

import cardreader.CardReaderDevice;
import paymentapi.PaymentApiServer;
import sr.pago.sdk.LocationServiceCallbacks;
import sr.pago.sdk.LocationUpdateServiceV2;
import sr.pago.sdk.SrPago;
import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.interfaces.AuthListener;
import sr.pago.sdk.interfaces.CancelOperationListener;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.SrPagoListener;

import static org.robolectric.Shadows.shadowOf;

/**
 * An app's part, run under Robolectric: sign in, take a payment on a Bluetooth reader, refund it,
 * and read the location. It prints what the SDK's listeners answer; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample implements SrPagoListener, AuthListener, PaymentListener, CancelOperationListener, LocationServiceCallbacks {

    /**
     * Set by every listener through print and cleared at the start of each waitForAnswer, so an
     * answer that arrived before the wait does not end it.
     */
    private boolean answered;
    /**
     * Filled only by onPaymentSuccess; if the charge failed or timed out it stays null, and
     * makeRefund then gets null.
     */
    private String transactionId;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PaymentApiServer api = new PaymentApiServer("pk_example", "sk_example");
        // Points ApiClient at the local server; this must come before authenticateApp, since every
        // request is built from the base URL read when it is sent.
        Definitions.setBaseUrl(api.url());
        SrPago srPago = SrPago.getInstance();

        SrPago.setCredentials("pk_example", "sk_example");
        SrPago.authenticateApp(context, this);
        waitForAnswer();

        srPago.setReader(context, SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER);
        srPago.setBluetoothAddress(context, "00:11:22:AA:BB:CC");
        srPago.startReader(context, this);
        srPago.getReaderInfo(this);
        // Reader calls are not awaited; their answers print when the main looper runs during the
        // next wait.
        System.out.println("isReaderVinculated: " + srPago.isReaderVinculated(context));

        srPago.makePayment(150.0, 15.0, "order-1001", this);
        // BaseReader fills the charge from its fields only when the card is read, so a months
        // choice made here, before presentCard, can still reach the request.
        srPago.selectMonths(3);
        System.out.println("card presented: " + CardReaderDevice.presentCard("4111111111111111", "12/30"));
        waitForAnswer();
        srPago.makeRefund(context, transactionId, this);
        waitForAnswer();
        srPago.stopReader();

        LocationUpdateServiceV2 service = ((LocationUpdateServiceV2.LocalBinder) Robolectric
                .buildService(LocationUpdateServiceV2.class).create().get().onBind(new Intent())).getService();
        service.setCallbacks(this);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.4326);
        fix.setLongitude(-99.1332);
        fix.setAccuracy(5);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs the queued location delivery so the service has the fix before the formatted value
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getLastLocationFormatted: " + LocationUpdateServiceV2.getLastLocationFormatted());
        api.stop();
    }

    // The SDK answers network calls on the main thread: let it run until the answer comes.
    private void waitForAnswer() throws InterruptedException {
        answered = false;
        // Gives up after 1000 rounds of 10 ms, about ten seconds, without failing the run.
        for (int i = 0; i < 1000 && !answered; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void print(String line) {
        System.out.println(line);
        answered = true;
    }

    @Override public void onAuthSuccess() { print("onAuthSuccess"); }
    @Override public void onError(SrPagoDefinitions.Error error) { print("onError: " + error); }
    @Override public void onReaderConnected() { print("onReaderConnected"); }
    @Override public void onReaderDisconnected() { print("onReaderDisconnected"); }
    @Override public void onReturnReaderBattery(int level) { print("onReturnReaderBattery: " + level); }
    @Override public void onReturnReaderInfo(Hashtable<String, String> ht) { print("onReturnReaderInfo: " + ht); }
    @Override public void onPaymentError(SrPagoDefinitions.Error error, String message) { print("onPaymentError: " + error + " " + message); }
    @Override public void onCancelSuccess() { print("onCancelSuccess"); }
    @Override public void requestSettings(ResolvableApiException resolvable) { print("requestSettings: " + resolvable); }

    @Override
    public void onPaymentSuccess(String transactionId) {
        this.transactionId = transactionId;
        print("onPaymentSuccess: " + transactionId);
    }
}
