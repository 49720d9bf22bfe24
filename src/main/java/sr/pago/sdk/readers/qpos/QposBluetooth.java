/*
 * QPOS Bluetooth reader that uses the app-set address or else the remembered one, and remembers
 * the address after a successful connect.
 */
package sr.pago.sdk.readers.qpos;

import android.content.Context;

import sr.pago.sdk.object.Global;

/**
 * Lector QPOS bluetooth. Se conecta a la dirección de SrPago.setBluetoothAddress, o a la del
 * último lector conectado (ADDRESS) cuando no hay una.
 */
public class QposBluetooth extends QposReader {

    public QposBluetooth(Context context) {
        super(context);
    }

    @Override
    protected void connect() {
        String address = Global.getStringKey(context, "bluetooth_address");
        if (address.equals("pxlNull")) {
            address = Global.getStringKey(context, ADDRESS);
        }
        device.connectBluetooth(address);
        // Saved only if the connection is already up when connectBluetooth returns, so a failed
        // address never replaces the remembered one.
        if (device.isConnected()) {
            Global.setStringKey(context, ADDRESS, address);
        }
    }
}
