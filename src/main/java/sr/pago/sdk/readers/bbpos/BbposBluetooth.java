/*
 * BBPOS reader that connects over Bluetooth to the address stored under bluetooth_address. The
 * address is read each time connect runs, so a new one takes effect on the next start.
 */
package sr.pago.sdk.readers.bbpos;

import android.content.Context;

import sr.pago.sdk.object.Global;
import sr.pago.sdk.readers.BaseReader;

/**
 * Lector BBPOS bluetooth, conectado a la dirección de SrPago.setBluetoothAddress.
 */
public class BbposBluetooth extends BaseReader {

    public BbposBluetooth(Context context) {
        super(context, "BBPOS");
    }

    @Override
    protected void connect() {
        device.connectBluetooth(Global.getStringKey(context, "bluetooth_address"));
    }
}
