/*
 * Public enums shared across the SDK: reader kinds with their stored integer form, error codes
 * passed to listeners, reader energy modes and a status value.
 */
package sr.pago.sdk;

/**
 * Tipos públicos del SDK: lectores, errores, modos de energía y estados.
 */
public class SrPagoDefinitions {

    /**
     * Tipo de lector. Se guarda como entero (toInteger) y se lee con fromInteger.
     */
    public enum Reader {
        NO_READER,
        QPOS_AUDIO_READER,
        QPOS_BLUETOOTH_READER,
        BBPOS_AUDIO_READER,
        BBPOS_BLUETOOTH_READER;

        /**
         * The stored value is the ordinal, so reordering or inserting constants changes what
         * integers that are already stored mean.
         */
        public static int toInteger(Reader reader) {
            return reader.ordinal();
        }

        // Any value that names no reader, including the default of an empty key, is NO_READER.
        public static Reader fromInteger(int value) {
            // With five constants, 2 gives QPOS_BLUETOOTH_READER, while 5 or -1 give NO_READER.
            if (value < 0 || value >= values().length) {
                return NO_READER;
            }
            return values()[value];
        }
    }

    public enum Error {
        INVALID_READER,
        INVALID_CMD,
        INVALID_BUNDLE_IDENTIFIER,
        INVALID_CREDENTIALS,
        INVALID_TRANSACTION,
        NO_TOKEN,
        TOKEN_EXPIRED,
        NO_READER_CONNECTED,
        READER_BUSY,
        READER_CONNECTION_FAILED,
        CONNECTION_ERROR,
        PAYMENT_DECLINED,
        PAYMENT_CANCELLED
    }

    public enum EnergyMode {
        HIGH,
        LOW,
        AUTO
    }

    public enum Status {
        CANCELLED
    }
}
