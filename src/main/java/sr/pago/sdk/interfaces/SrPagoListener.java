package sr.pago.sdk.interfaces;

import java.util.Hashtable;

import sr.pago.sdk.SrPagoDefinitions;

/**
 * @brief Interfaz para manejar los eventos del lector y errores
 */
public interface SrPagoListener {

    /**
     * @brief Evento llamado cuando el dispositivo del lector se concecto
     */
    void onReaderConnected();

    /**
     * @brief Evento llamado cuando el dispositivo del lector se desconecto
     */
    void onReaderDisconnected();

    /**
     * @brief Evento que controla errores
     *
     * @param error Establece el tipo de error que se ocurrio durante
     * el proceso
     */
    void onError(SrPagoDefinitions.Error error);

    /**
     * @brief Establece el nivel de bateria que retorna el lector.
     *
     * @param level Nivel de bateria del lector.
     */
    void onReturnReaderBattery(int level);

    /**
     * @brief Establece la informacion que retorna el lector.
     *
     * @param ht Informacion del lector como pares clave-valor.
     */
    void onReturnReaderInfo(Hashtable<String, String> ht);
}
