/*
 * Common base for the QPOS readers: it fixes the device model to QPOS and names the preference key
 * for the last connected Bluetooth address.
 */
package sr.pago.sdk.readers.qpos;

import android.content.Context;

import sr.pago.sdk.readers.BaseReader;

/**
 * Base de los lectores QPOS.
 */
public abstract class QposReader extends BaseReader {

    /**
     * Llave de la dirección del último lector QPOS bluetooth conectado.
     */
    public static final String ADDRESS = "qpos_address";

    protected QposReader(Context context) {
        super(context, "QPOS");
    }
}
