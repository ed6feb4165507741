// Stand-in for the FCM legacy HTTP server (fcm/send), which can't be reached: a local HTTP server that records
// every message it receives and answers it in the FCM response shape (model/MyResponse). Used by tests and the
// start command only; the app reaches it through the FCM base URL setting.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

public class FcmServer {

    private static final List<String> received = new ArrayList<>();
    private static final Random random = new Random();
    private static String baseUrl;

    /**
     * Starts the server on 127.0.0.1 (once per JVM) and returns its base URL, ending in "/".
     */
    public static synchronized String start() throws IOException, InterruptedException {
        if (baseUrl == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/fcm/send", FcmServer::send);
            startDaemon(server);
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        return baseUrl;
    }

    /**
     * The JSON bodies of the accepted messages, oldest first.
     */
    public static synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    private static void send(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "");
            return;
        }
        // A server key is required; its value can't be checked against anything here.
        if (authorization == null || !authorization.startsWith("key=") || authorization.length() == 4) {
            answer(exchange, 401, "");
            return;
        }
        String body = read(exchange.getRequestBody());
        JsonObject message = new Gson().fromJson(body, JsonObject.class);
        synchronized (FcmServer.class) {
            received.add(body);
        }
        JsonElement to = message.get("to");
        // Any non-empty "to" string counts as delivered here, while FCM answers
        // InvalidRegistration or NotRegistered for tokens it doesn't know.
        boolean delivered = to != null && to.isJsonPrimitive() && !to.getAsString().isEmpty();
        JsonObject result = new JsonObject();
        if (delivered) {
            result.addProperty("message_id", "0:" + System.currentTimeMillis() + "%" + Long.toHexString(random.nextLong()));
        } else {
            result.addProperty("error", "MissingRegistration");
        }
        // This always gives one result and ignores a registration_ids list, whereas FCM returns
        // one result per listed token.
        JsonArray results = new JsonArray();
        results.add(result);
        JsonObject response = new JsonObject();
        response.addProperty("multicast_id", random.nextLong() & Long.MAX_VALUE);
        response.addProperty("success", delivered ? 1 : 0);
        response.addProperty("failure", delivered ? 0 : 1);
        response.addProperty("canonical_ids", 0);
        response.add("results", results);
        answer(exchange, 200, response.toString());
    }

    // The server's dispatcher thread takes its daemon status from the thread that starts it; started from a
    // daemon thread, it does not keep the JVM alive once the caller's own work is done.
    static void startDaemon(HttpServer server) throws InterruptedException {
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    static String read(InputStream in) {
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
