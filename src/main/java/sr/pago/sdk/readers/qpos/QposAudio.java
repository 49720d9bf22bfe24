/*
 * QPOS reader whose connect opens the audio link; the QPOS model comes from QposReader.
 */
package sr.pago.sdk.readers.qpos;

import android.content.Context;

/**
 * Lector QPOS conectado por audio.
 */
public class QposAudio extends QposReader {

    public QposAudio(Context context) {
        super(context);
    }

    @Override
    protected void connect() {
        device.connectAudio();
    }
}
