/*
 * Checks settings SrPago keeps through Global. Logging under the "Auth" tag must follow the log
 * switch. The reader type is stored as an integer, and old name strings are read and rewritten.
 * The Bluetooth address is written and cleared under both keys the SDK reads.
 */
package sr.pago.sdk;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import sr.pago.sdk.SrPagoDefinitions.Reader;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.readers.qpos.QposReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SrPagoSettingsTest extends SrPagoTestBase {

    @Test
    public void logsOnlyWhileEnabled() {
        login();
        SrPago.setLogEnable(true);
        SrPago.authenticateApp(context, recorder);
        // ShadowLog captures Android log calls under Robolectric, so this sees what
        // authenticateApp wrote under "Auth".
        assertFalse(ShadowLog.getLogsForTag("Auth").isEmpty());

        SrPago.canLog(false);
        // Clearing the captured logs after canLog(false) makes the empty check below see only the
        // second authentication.
        ShadowLog.clear();
        SrPago.authenticateApp(context, recorder);
        assertTrue(ShadowLog.getLogsForTag("Auth").isEmpty());
    }

    @Test
    public void readerTypeIsStoredAsIntegerAndOldNamesAreMigrated() {
        assertEquals(Reader.NO_READER, srPago.getReaderType(context));

        srPago.setReader(context, Reader.BBPOS_AUDIO_READER);
        assertEquals(Reader.BBPOS_AUDIO_READER, srPago.getReaderType(context));

        // A reader name stored as a string is expected to map to its enum and be rewritten as the
        // integer, which the next assertion reads with getIntKey.
        Global.setStringKey(context, "reader_default", "QPOS_BLUETOOTH_READER");
        assertEquals(Reader.QPOS_BLUETOOTH_READER, srPago.getReaderType(context));
        assertEquals(Reader.toInteger(Reader.QPOS_BLUETOOTH_READER), Global.getIntKey(context, "reader_default"));

        // A name that matches no reader is expected to fall back to NO_READER rather than throw.
        Global.setStringKey(context, "reader_default", "UNKNOWN_READER");
        assertEquals(Reader.NO_READER, srPago.getReaderType(context));
    }

    @Test
    public void bluetoothAddressIsStoredAndCleared() {
        startReader(Reader.QPOS_BLUETOOTH_READER);
        assertEquals("00:11:22:AA:BB:CC", Global.getStringKey(context, "bluetooth_address"));
        assertEquals("00:11:22:AA:BB:CC", Global.getStringKey(context, QposReader.ADDRESS));

        // Both keys must be cleared. If either stayed, a QPOS Bluetooth reader could reconnect to
        // it, as qposBluetoothReconnectsToItsLastAddress shows.
        srPago.clearBluetoothAddress(context);
        assertEquals("pxlNull", Global.getStringKey(context, "bluetooth_address"));
        assertEquals("pxlNull", Global.getStringKey(context, QposReader.ADDRESS));
    }
}
