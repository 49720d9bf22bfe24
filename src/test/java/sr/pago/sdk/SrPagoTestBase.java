/*
 * Gives each test the SrPago singleton, a new PaymentApiServer and a Recorder. startApi runs
 * before every test and stopApi after, so no server state passes between tests. The singleton,
 * though, keeps whatever clearReaderVinculation does not reset. login and startReader fix the
 * usual order of calls: authenticate and wait for "auth", then store the reader type and address
 * before starting.
 */
package sr.pago.sdk;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import paymentapi.PaymentApiServer;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.interfaces.AuthListener;
import sr.pago.sdk.interfaces.CancelOperationListener;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.SrPagoListener;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the payment API stand-in on loopback, points the SDK at it and drops the reader that an
 * earlier test left on the SrPago instance.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SrPagoTestBase {

    protected Context context;
    protected SrPago srPago;
    protected PaymentApiServer api;
    /**
     * JUnit 4 makes a new instance for each test, so each test starts with an empty Recorder.
     */
    protected final Recorder recorder = new Recorder();

    @Before
    public void startApi() throws Exception {
        context = RuntimeEnvironment.getApplication();
        srPago = SrPago.getInstance();
        // The singleton outlives a test, so the reader left from the previous test is dropped
        // before anything else runs.
        srPago.clearReaderVinculation(context);
        api = new PaymentApiServer("pk_test", "sk_test");
        // The server binds port 0, so the port changes every run and the base URL has to be set
        // again before each test.
        Definitions.setBaseUrl(api.url());
        SrPago.setCredentials("pk_test", "sk_test");
    }

    @After
    public void stopApi() {
        api.stop();
    }

    protected void login() {
        SrPago.authenticateApp(context, recorder);
        // await fails the test when no "auth" event arrives, so login returns only after
        // authentication succeeded.
        recorder.await("auth");
    }

    protected void startReader(SrPagoDefinitions.Reader type) {
        srPago.setReader(context, type);
        // Six well-formed hex pairs, so the stub's connectBluetooth accepts this address for the
        // Bluetooth types.
        srPago.setBluetoothAddress(context, "00:11:22:AA:BB:CC");
        srPago.startReader(context, recorder);
    }

    /** Every callback of the SDK, as "event" or "event:value", in the order they came. */
    static class Recorder implements SrPagoListener, AuthListener, PaymentListener, CancelOperationListener {
        final List<String> events = new ArrayList<>();
        /**
         * Holds the last table from onReturnReaderInfo; it stays null until getReaderInfo answers.
         */
        Hashtable<String, String> info;

        /**
         * Each round runs the pending main-looper tasks so posted callbacks reach the recorder,
         * then scans the events in order. It returns the text after the first event with the
         * prefix; for example "paid:abc" with "paid:" gives "abc". There are 500 rounds with a 10
         * ms sleep, about five seconds, before the test fails.
         */
        String await(String prefix) {
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                for (String event : events) {
                    if (event.startsWith(prefix)) {
                        return event.substring(prefix.length());
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
            // fail always throws, so this return is never reached.
            fail("no " + prefix + " in " + events);
            return null;
        }

        @Override public void onReaderConnected() { events.add("connected"); }
        @Override public void onReaderDisconnected() { events.add("disconnected"); }
        @Override public void onError(SrPagoDefinitions.Error error) { events.add("error:" + error); }
        @Override public void onReturnReaderBattery(int level) { events.add("battery:" + level); }
        @Override public void onReturnReaderInfo(Hashtable<String, String> ht) { info = ht; }
        @Override public void onAuthSuccess() { events.add("auth"); }
        @Override public void onPaymentSuccess(String transactionId) { events.add("paid:" + transactionId); }
        /**
         * The message is dropped and only the error name is recorded, so assertions compare enum
         * names.
         */
        @Override public void onPaymentError(SrPagoDefinitions.Error error, String message) { events.add("declined:" + error); }
        @Override public void onCancelSuccess() { events.add("refunded"); }
    }
}
