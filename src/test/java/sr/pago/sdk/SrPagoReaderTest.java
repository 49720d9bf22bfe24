/*
 * Exercises the SrPago reader lifecycle against the stub card reader and the in-memory payment
 * API. It covers picking and starting each reader type, the start errors, reconnecting, stopping,
 * resetting and forgetting a reader, reader info and energy mode, and the payment path from
 * makePayment through CardReaderDevice.presentCard to the charge the server stored. Every
 * assertion reads the callbacks collected in the shared Recorder, so checks on the whole event
 * list depend on the exact order and count of callbacks. Payment tests call login first because
 * makePayment without a token is declined.
 */
package sr.pago.sdk;

import org.json.JSONObject;
import org.junit.Test;

import java.security.InvalidParameterException;
import java.util.HashMap;

import cardreader.CardReaderDevice;
import sr.pago.sdk.SrPagoDefinitions.Reader;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.readers.qpos.QposReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SrPagoReaderTest extends SrPagoTestBase {

    @Test
    public void startsTheReaderOfTheStoredType() {
        // The names are indexed by type - 1, so their order must follow the numbering of
        // Reader.fromInteger; for example, type 3 expects BbposAudio.
        String[] classes = {"QposAudio", "QposBluetooth", "BbposAudio", "BbposBluetooth"};
        for (int type = 1; type <= 4; type++) {
            startReader(Reader.fromInteger(type));
            assertEquals(classes[type - 1], srPago.getReader().getClass().getSimpleName());
            assertTrue(srPago.isReaderConnected());
            // Each round is expected to end with one "disconnected" from clearReaderVinculation,
            // which gives the alternating list asserted below and leaves no reader for the next
            // round.
            srPago.clearReaderVinculation(context);
        }
        assertEquals("[connected, disconnected, connected, disconnected, connected, disconnected, connected, disconnected]",
                recorder.events.toString());
    }

    @Test
    public void startReaderErrors() {
        // The base class has cleared the reader type, so start is expected to report
        // INVALID_READER rather than connect.
        srPago.startReader(context, recorder);
        assertEquals("[error:INVALID_READER]", recorder.events.toString());

        srPago.setReader(context, Reader.BBPOS_BLUETOOTH_READER);
        // Both Bluetooth starts are expected to fail with READER_CONNECTION_FAILED: first with no
        // address set, then with "00:11:22", which has three groups where the stub's
        // connectBluetooth needs six hex pairs.
        srPago.startReader(context, recorder);
        srPago.setBluetoothAddress(context, "00:11:22");
        srPago.startReader(context, recorder);
        assertEquals("[error:INVALID_READER, error:READER_CONNECTION_FAILED, error:READER_CONNECTION_FAILED]",
                recorder.events.toString());
        assertFalse(srPago.isReaderConnected());
    }

    @Test
    public void qposBluetoothReconnectsToItsLastAddress() {
        startReader(Reader.QPOS_BLUETOOTH_READER);
        srPago.stopReader();
        // Only the generic key is wiped. The address startReader also kept under
        // QposReader.ADDRESS remains, so the restart is expected to connect with it.
        Global.setStringKey(context, "bluetooth_address", null);
        srPago.startReader(context, recorder);
        assertEquals("[connected, disconnected, connected]", recorder.events.toString());
    }

    @Test
    public void stopResetAndForgetTheReader() throws Exception {
        login();
        startReader(Reader.QPOS_BLUETOOTH_READER);
        // The payment leaves the reader waiting for a card. resetPos must end that read and
        // decline it with PAYMENT_CANCELLED, while readerIsInit stays true.
        srPago.makePayment(10, 0, "ref", recorder);
        srPago.resetPos();
        assertEquals(SrPagoDefinitions.Error.PAYMENT_CANCELLED.toString(), recorder.await("declined:"));
        assertFalse(srPago.getReader().isReading());
        assertTrue(srPago.readerIsInit());

        srPago.stopReader();
        assertFalse(srPago.isReaderConnected());
        assertTrue(recorder.events.contains("disconnected"));

        srPago.clearReaderVinculation(context);
        assertEquals(Reader.NO_READER, srPago.getReaderType(context));
        // Forgetting the reader is expected to leave "pxlNull" under QposReader.ADDRESS, the same
        // value the settings test sees after clearBluetoothAddress.
        assertEquals("pxlNull", Global.getStringKey(context, QposReader.ADDRESS));
        // resetPos with no reader vinculated must not throw.
        srPago.resetPos();
    }

    @Test
    public void readerInfoReachesTheListenerAndIsStored() {
        startReader(Reader.BBPOS_AUDIO_READER);
        // A freshly started reader is not vinculated yet. getReaderInfo is expected to pass the
        // stub's table to onReturnReaderInfo, report battery 100 (the stub's start level, since no
        // card was read) and mark the reader vinculated.
        assertFalse(srPago.isReaderVinculated(context));
        srPago.getReaderInfo(recorder);
        assertEquals("BBPOS", recorder.info.get("model"));
        assertTrue(recorder.events.contains("battery:100"));
        assertTrue(srPago.isReaderVinculated(context));
    }

    @Test
    public void energyModeOnlyForAConnectedBluetoothReader() {
        startReader(Reader.QPOS_BLUETOOTH_READER);
        // An energy mode set on a connected Bluetooth reader is expected to reach the device, so
        // it reads back through getReaderInfo as "LOW".
        srPago.setEnergyMode(SrPagoDefinitions.EnergyMode.LOW);
        srPago.getReaderInfo(recorder);
        assertEquals("LOW", recorder.info.get("energyMode"));

        srPago.stopReader();
        // This call, on a stopped Bluetooth reader, and the one on the audio reader below are each
        // expected to give one INVALID_CMD; the count is exact, so any extra INVALID_CMD fails the
        // test.
        srPago.setEnergyMode(SrPagoDefinitions.EnergyMode.HIGH);
        srPago.clearReaderVinculation(context);
        startReader(Reader.QPOS_AUDIO_READER);
        srPago.setEnergyMode(SrPagoDefinitions.EnergyMode.HIGH);
        assertEquals(2, recorder.events.stream().filter("error:INVALID_CMD"::equals).count());
    }

    @Test
    public void paymentChargesTheCardWithMonthsAndAdditionalData() throws Exception {
        login();
        startReader(Reader.BBPOS_BLUETOOTH_READER);
        HashMap<String, Object> additionalData = new HashMap<>();
        additionalData.put("seller", "S1");
        // The server must receive amount 120.5, tip 10, the reference, the affiliation, and the
        // map under "additional_data".
        srPago.makePayment(120.5, 10, "ref-9", "aff-3", recorder, additionalData);
        // The months are set while the read is still waiting, yet the charge below expects 6, so
        // they must still apply when the charge is sent.
        srPago.activateMonths(6);
        // A second payment during an open read must leave the first one reading and unchanged; the
        // charge below still carries the first payment's values.
        srPago.makePayment(1, 0, "busy", recorder);
        assertTrue(srPago.getReader().isReading());
        // presentCard returns true only when the connected device is waiting for a card, so this
        // also shows the first read survived. This number passes the server's Luhn check.
        assertTrue(CardReaderDevice.presentCard("4111111111111111", "12/30"));

        // api.charge returns the request body the server stored under the id from
        // onPaymentSuccess, so this compares exactly what the SDK sent.
        JSONObject charge = api.charge(recorder.await("paid:"));
        assertEquals("{120.5, 10.0, ref-9, aff-3, 6, 4111111111111111, S1}", "{" + charge.getDouble("amount") + ", "
                + charge.getDouble("tip") + ", " + charge.getString("reference") + ", " + charge.getString("affiliation") + ", "
                + charge.getInt("months") + ", " + charge.getString("card_number") + ", "
                + charge.getJSONObject("additional_data").getString("seller") + "}");
        assertFalse(srPago.getReader().isReading());

        // await returns the first matching event, so the old "paid:" must be cleared before
        // waiting for the new one.
        recorder.events.clear();
        srPago.makePayment(30, 0, "ref-10", recorder);
        CardReaderDevice.presentCard("4111111111111111", "12/30");
        // Months are expected back at 0, so activateMonths applies to a single payment.
        assertEquals(0, api.charge(recorder.await("paid:")).getInt("months"));
    }

    @Test
    public void cancelEndsTheReadWithNoCharge() throws Exception {
        login();
        startReader(Reader.QPOS_AUDIO_READER);
        srPago.makePayment(10, 0, "ref", recorder);
        // Cancelling a waiting read is expected to decline with PAYMENT_CANCELLED and no
        // "refunded". The read is closed, so presentCard returns false and no charge reaches the
        // server.
        srPago.cancelTransaction(SrPagoDefinitions.Status.CANCELLED);
        assertEquals("[auth, connected, declined:PAYMENT_CANCELLED]", recorder.events.toString());
        assertFalse(CardReaderDevice.presentCard("4111111111111111", "12/30"));
    }

    @Test
    public void paymentErrors() throws Exception {
        try {
            // With no reader set, makePayment throws InvalidParameterException instead of
            // reporting through the listener.
            srPago.makePayment(10, 0, "ref", recorder);
            fail();
        } catch (InvalidParameterException expected) {
        }
        startReader(Reader.QPOS_AUDIO_READER);
        srPago.makePayment(10, 0, "ref", recorder);
        // An expiration in the past under the token expiry key is expected to turn the next
        // decline into TOKEN_EXPIRED.
        Global.setStringKey(context, Definitions.KEY_EXPIRATION_TOKEN(), "2020-01-01T00:00:00");
        srPago.makePayment(10, 0, "ref", recorder);
        srPago.stopReader();
        srPago.makePayment(10, 0, "ref", recorder);
        assertEquals("[connected, declined:NO_TOKEN, declined:TOKEN_EXPIRED, disconnected, declined:NO_READER_CONNECTED]",
                recorder.events.toString());

        recorder.events.clear();
        login();
        // The reader type stayed stored through stopReader, so after login the audio reader
        // restarts without being set again.
        srPago.startReader(context, recorder);
        srPago.makePayment(10, 0, "ref", recorder);
        srPago.makePayment(20, 0, "ref-2", recorder);
        assertEquals("READER_BUSY", recorder.await("declined:"));
        recorder.events.clear();
        // This number fails the stub server's Luhn check and gets 402; the SDK is expected to
        // report that as PAYMENT_DECLINED.
        CardReaderDevice.presentCard("4111111111111112", "12/30");
        assertEquals("PAYMENT_DECLINED", recorder.await("declined:"));
    }

    @Test
    public void deprecatedCallsThrow() {
        try {
            // NoSuchMethodException is checked, so initReader must declare it for this catch to
            // compile.
            srPago.initReader(context);
            fail();
        } catch (NoSuchMethodException expected) {
        }
    }
}
