/*
 * BBPOS reader whose connect opens the device's audio link; no stored address is involved.
 */
package sr.pago.sdk.readers.bbpos;

import android.content.Context;

import sr.pago.sdk.readers.BaseReader;

/**
 * Lector BBPOS conectado por audio.
 */
public class BbposAudio extends BaseReader {

    public BbposAudio(Context context) {
        super(context, "BBPOS");
    }

    @Override
    protected void connect() {
        device.connectAudio();
    }
}
