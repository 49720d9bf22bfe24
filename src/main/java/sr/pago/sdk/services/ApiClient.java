/*
 * Sends a JSON POST to the base URL plus a path on a new thread, with a bearer token when one is
 * given, and posts the status and parsed body back to the main looper. Callers then map any
 * non-200 status through error, where status 0 means there was no usable answer.
 */
package sr.pago.sdk.services;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.definitions.Definitions;

/**
 * Peticiones JSON al API de pagos: se envían en otro hilo y la respuesta llega en el hilo
 * principal.
 */
class ApiClient {

    interface Callback {
        /**
         * @param status Código HTTP, o 0 cuando el servidor no respondió.
         * @param answer Cuerpo de la respuesta; vacío cuando no lo hay.
         */
        void onAnswer(int status, JSONObject answer);
    }

    static void post(final String path, final String token, final Map<String, Object> body, final Callback callback) {
        // Created before the worker starts; the callback only runs once the main looper processes
        // it.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // status is set only after the body parses, so any exception leaves 0 and reads as
                // CONNECTION_ERROR. That includes a reply whose body is empty or is not JSON.
                int status = 0;
                JSONObject answer = new JSONObject();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(Definitions.getBaseUrl() + path).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    if (token != null) {
                        connection.setRequestProperty("Authorization", "Bearer " + token);
                    }
                    OutputStream out = connection.getOutputStream();
                    out.write(new JSONObject(body).toString().getBytes("UTF-8"));
                    out.close();
                    int code = connection.getResponseCode();
                    // HttpURLConnection throws from getInputStream on error codes, so bodies of
                    // 400 and above come from the error stream; a 401, for example, still yields
                    // its JSON message.
                    Scanner in = new Scanner(code < 400 ? connection.getInputStream() : connection.getErrorStream(), "UTF-8");
                    // The \A delimiter makes next() return the whole stream as one token.
                    answer = new JSONObject(in.useDelimiter("\\A").next());
                    status = code;
                } catch (Exception ex) {
                    // No answer: status stays 0 and the answer empty.
                }
                final int finalStatus = status;
                final JSONObject finalAnswer = answer;
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAnswer(finalStatus, finalAnswer);
                    }
                });
            }
        }).start();
    }

    /**
     * Error de una respuesta que no fue 200: CONNECTION_ERROR sin respuesta del servidor; si no,
     * el rechazo propio de cada llamada.
     */
    static SrPagoDefinitions.Error error(int status, SrPagoDefinitions.Error rejected) {
        // For example, 0 gives CONNECTION_ERROR, while 401 or 500 gives the caller's rejection.
        return status == 0 ? SrPagoDefinitions.Error.CONNECTION_ERROR : rejected;
    }
}
