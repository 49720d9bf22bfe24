/*
 * Tests of sign-in, token reuse and expiry, credential clearing and refunds against the test API
 * server (api, startApi), recording listener events in Recorder objects. Some checks read events
 * right after a call, which only works when the SDK answers synchronously. The others await an
 * event delivered through the main looper.
 */
package sr.pago.sdk;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import cardreader.CardReaderDevice;
import sr.pago.sdk.SrPagoDefinitions.Error;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.object.Global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class SrPagoAuthTest extends SrPagoTestBase {

    private String token() {
        return Global.getStringKey(context, Definitions.KEY_TOKEN());
    }

    @Test
    public void loginStoresTokenAndExpirationInGmt() throws Exception {
        login();
        SimpleDateFormat sdf = new SimpleDateFormat(Definitions.TIMESTAMP(), Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone(Definitions.GMT()));
        long expiresIn = sdf.parse(Global.getStringKey(context, Definitions.KEY_EXPIRATION_TOKEN())).getTime() - System.currentTimeMillis();
        // The window allows for truncation to whole seconds and for the time spent in login.
        assertTrue(expiresIn > 3500_000 && expiresIn <= 3600_000);
        assertNotEquals("pxlNull", token());
    }

    @Test
    public void validTokenNeedsNoLoginAndExpiredOneLogsInAgain() throws Exception {
        login();
        String first = token();
        // With the server stopped, a synchronous [auth] shows that a still-valid token is accepted
        // without any request and that the given keys are not used.
        api.stop();
        Recorder offline = new Recorder();
        SrPago.authenticateApp(context, offline, "ignored", "ignored");
        assertEquals("[auth]", offline.events.toString());

        // An expiration in the past forces a real login, which fails with CONNECTION_ERROR because
        // no server answers.
        Global.setStringKey(context, Definitions.KEY_EXPIRATION_TOKEN(), "2020-01-01T00:00:00");
        SrPago.authenticateApp(context, offline);
        assertEquals(Error.CONNECTION_ERROR.toString(), offline.await("error:"));

        startApi();
        recorder.events.clear();
        login();
        // A fresh login must store a different token from the first.
        assertNotEquals(first, token());
    }

    @Test
    public void wrongKeysAndMalformedDateGiveErrors() {
        SrPago.setCredentials("pk_test", "wrong");
        SrPago.authenticateApp(context, recorder);
        assertEquals(Error.INVALID_CREDENTIALS.toString(), recorder.await("error:"));

        Global.setStringKey(context, Definitions.KEY_EXPIRATION_TOKEN(), "16/12/2026");
        Recorder malformed = new Recorder();
        SrPago.authenticateApp(context, malformed);
        // A stored expiration that cannot be parsed is reported synchronously as
        // INVALID_BUNDLE_IDENTIFIER, with no await.
        assertEquals("[error:INVALID_BUNDLE_IDENTIFIER]", malformed.events.toString());
    }

    @Test
    public void clearCredentialsClearsAllThatIsStored() {
        login();
        startReader(SrPagoDefinitions.Reader.QPOS_AUDIO_READER);
        SrPago.clearCredentials(context);
        assertEquals("pxlNull", token());
        assertEquals("pxlNull", Global.getStringKey(context, Definitions.KEY_EXPIRATION_TOKEN()));
        assertEquals("pxlNull", Global.getStringKey(context, "bluetooth_address"));
    }

    @Test
    public void refundCancelsAPaidTransactionOnce() throws Exception {
        srPago.makeRefund(context, "any", recorder);
        // No token is stored yet, so cancelOperation fails before any request and the event is
        // already recorded.
        assertEquals("[error:NO_TOKEN]", recorder.events.toString());

        login();
        startReader(SrPagoDefinitions.Reader.QPOS_AUDIO_READER);
        srPago.makePayment(50, 0, "ref-1", recorder);
        CardReaderDevice.presentCard("4111111111111111", "12/30");
        String transactionId = recorder.await("paid:");

        srPago.makeRefund(context, transactionId, recorder);
        recorder.await("refunded");
        recorder.events.clear();
        srPago.makeRefund(context, transactionId, recorder);
        // A second refund of the same id and a refund of an unknown id both come back as
        // INVALID_TRANSACTION.
        assertEquals(Error.INVALID_TRANSACTION.toString(), recorder.await("error:"));
        recorder.events.clear();
        srPago.makeRefund(context, "unknown", recorder);
        assertEquals(Error.INVALID_TRANSACTION.toString(), recorder.await("error:"));
    }
}
