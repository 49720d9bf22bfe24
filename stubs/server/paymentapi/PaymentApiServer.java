/*
 * STAND-IN for the payment API server, which can't be had here. It listens on a free loopback
 * port and keeps its state in memory: POST auth/login accepts the key pair it was started with
 * and issues a fresh token valid for an hour; POST payments charges with a valid token, a positive
 * amount and a card number that passes the Luhn check; POST operations/cancel cancels a known
 * transaction once.
 */
package paymentapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One handler serves every path: it parses the request body as JSON, passes the path, the
 * Authorization header with any "Bearer " prefix removed, and that body to answer, and sends back
 * the answer object as JSON with the status it returns. Any exception along the way, such as an
 * empty body or a missing field, gives status 400 with an empty object, while refusals put their
 * reason under "message".
 */
public class PaymentApiServer {

    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private final String key;
    private final String secret;
    private final HttpServer server;
    private final Map<String, Long> tokenExpirations = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> charges = new ConcurrentHashMap<>();
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public PaymentApiServer(String key, String secret) throws IOException {
        this.key = key;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JSONObject answer = new JSONObject();
                int status;
                try {
                    status = answer(exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("Authorization"),
                            new JSONObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next()), answer);
                } catch (Exception ex) {
                    status = 400;
                }
                byte[] body = answer.toString().getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /** The base address to hand to the SDK (Definitions.setBaseUrl). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The charge that made a transaction, as it was sent, or null. */
    public JSONObject charge(String transactionId) {
        return charges.get(transactionId);
    }

    public void stop() {
        server.stop(0);
    }

    private int answer(String path, String authorization, JSONObject request, JSONObject answer) throws Exception {
        if (path.equals("/auth/login")) {
            if (!key.equals(request.optString("key")) || !secret.equals(request.optString("secret"))) {
                return fail(answer, 401, "Credenciales inválidas.");
            }
            String token = UUID.randomUUID().toString();
            tokenExpirations.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000);
            answer.put("token", token).put("expires_in", TOKEN_LIFETIME_SECONDS);
            return 200;
        }
        Long expiration = authorization == null ? null : tokenExpirations.get(authorization.replace("Bearer ", ""));
        if (expiration == null || expiration <= System.currentTimeMillis()) {
            return fail(answer, 401, "Token inválido o expirado.");
        }
        if (path.equals("/payments")) {
            if (request.getDouble("amount") <= 0) {
                return fail(answer, 400, "El monto debe ser positivo.");
            }
            if (!luhn(request.getString("card_number"))) {
                return fail(answer, 402, "Tarjeta declinada.");
            }
            String transactionId = UUID.randomUUID().toString();
            charges.put(transactionId, request);
            answer.put("transaction", transactionId);
            return 200;
        }
        if (path.equals("/operations/cancel")) {
            String transactionId = request.getString("transaction");
            if (!charges.containsKey(transactionId)) {
                return fail(answer, 404, "Transacción desconocida.");
            }
            if (!cancelled.add(transactionId)) {
                return fail(answer, 409, "La transacción ya fue cancelada.");
            }
            return 200;
        }
        return fail(answer, 404, "Ruta desconocida.");
    }

    private static int fail(JSONObject answer, int status, String message) throws Exception {
        answer.put("message", message);
        return status;
    }

    private static boolean luhn(String cardNumber) {
        if (!cardNumber.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < cardNumber.length(); i++) {
            int digit = cardNumber.charAt(cardNumber.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
