// Stand-in for the M-Pesa Daraja API (billing service), which can't be reached: a local HTTP server that issues
// access tokens for Basic credentials and answers STK push requests made with such a token. It answers every
// payment as unpaid unless a test has called setPaid(true). Used by tests and the start command only; the app
// reaches it through the Daraja host setting.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DarajaServer {

    private static final long TOKEN_LIFETIME_SECONDS = 3599;

    private static final SecureRandom random = new SecureRandom();
    // Issued token -> the time (ms) it stops being accepted.
    private static final Map<String, Long> tokens = new HashMap<>();
    private static final List<String> received = new ArrayList<>();
    private static volatile boolean paid;
    private static String baseUrl;

    /**
     * Starts the server on 127.0.0.1 (once per JVM) and returns its base URL, ending in "/".
     */
    public static synchronized String start() throws IOException, InterruptedException {
        if (baseUrl == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/oauth/v1/generate", DarajaServer::generate);
            server.createContext("/mpesa/stkpush/v1/processrequest", DarajaServer::processRequest);
            FcmServer.startDaemon(server);
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        return baseUrl;
    }

    /**
     * Whether the customer completes the payments asked for from now on.
     */
    public static void setPaid(boolean paid) {
        DarajaServer.paid = paid;
    }

    /**
     * The JSON bodies of the accepted STK push requests, oldest first.
     */
    public static synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    private static void generate(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"GET".equals(exchange.getRequestMethod())) {
            FcmServer.answer(exchange, 405, "");
            return;
        }
        if (!"grant_type=client_credentials".equals(exchange.getRequestURI().getRawQuery())) {
            FcmServer.answer(exchange, 400, "");
            return;
        }
        // The credentials must be Base64 of key:secret; there is no account list to check them against.
        String credentials = "";
        if (authorization != null && authorization.startsWith("Basic ")) {
            try {
                credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                credentials = "";
            }
        }
        int colon = credentials.indexOf(':');
        if (colon <= 0 || colon == credentials.length() - 1) {
            FcmServer.answer(exchange, 401, "");
            return;
        }
        byte[] bytes = new byte[21];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        synchronized (DarajaServer.class) {
            tokens.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000);
        }
        JsonObject response = new JsonObject();
        response.addProperty("access_token", token);
        response.addProperty("expires_in", String.valueOf(TOKEN_LIFETIME_SECONDS));
        FcmServer.answer(exchange, 200, response.toString());
    }

    private static void processRequest(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(exchange.getRequestMethod())) {
            FcmServer.answer(exchange, 405, "");
            return;
        }
        Long expiry = null;
        if (authorization != null && authorization.startsWith("Bearer ")) {
            synchronized (DarajaServer.class) {
                expiry = tokens.get(authorization.substring(7));
            }
        }
        if (expiry == null || expiry < System.currentTimeMillis()) {
            FcmServer.answer(exchange, 401, "");
            return;
        }
        // Any body is accepted here, whereas Daraja rejects requests that lack required fields
        // such as BusinessShortCode or Password.
        String body = FcmServer.read(exchange.getRequestBody());
        synchronized (DarajaServer.class) {
            received.add(body);
        }
        // The customer's outcome is folded into this answer. Unpaid (1032, cancelled by the customer) is given in
        // both codes, so no reading of the answer can take it for a payment.
        String code = paid ? "0" : "1032";
        String description = paid ? "The service request is processed successfully." : "Request cancelled by user";
        JsonObject response = new JsonObject();
        response.addProperty("MerchantRequestID", random.nextInt(100000) + "-" + random.nextInt(100000000) + "-1");
        response.addProperty("CheckoutRequestID", "ws_CO_" + System.currentTimeMillis() + random.nextInt(1000));
        // Daraja itself answers only ResponseCode here (0 once the request is accepted) and sends
        // ResultCode later to the CallBackURL, whereas this stub never calls back.
        response.addProperty("ResponseCode", code);
        response.addProperty("ResponseDescription", description);
        response.addProperty("CustomerMessage", description);
        response.addProperty("ResultCode", code);
        FcmServer.answer(exchange, 200, response.toString());
    }
}
