// Stand-in for the trip API server, which can't be reached from here: a small HTTP server on a
// loopback port that takes AppService's one call, the form POST to {base}salvar-location, keeps each
// position it gets and answers with how many it keeps for that escala. Tests start it in-process.
package tripapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;

public class TripApiServer {
    private static final String BASE = "/api/";

    private final HttpServer server;
    private final List<Map<String, String>> positions = new ArrayList<>();

    public TripApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(BASE + "salvar-location", this::salvarLocation);
        server.start();
    }

    /** The API address to give the app, ending in "/" as APIManager's. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public synchronized List<Map<String, String>> positions() {
        return new ArrayList<>(positions);
    }

    public void stop() {
        server.stop(0);
    }

    private void salvarLocation(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"erro\":\"use POST\"}");
            return;
        }
        Map<String, String> position = new HashMap<>();
        Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("&");
        while (body.hasNext()) {
            String pair = body.next();
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                position.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field[1], "UTF-8"));
            }
        }
        int salvos = 0;
        synchronized (this) {
            positions.add(position);
            for (Map<String, String> kept : positions) {
                if (Objects.equals(kept.get("id_escala"), position.get("id_escala"))) {
                    salvos++;
                }
            }
        }
        answer(exchange, 200, "{\"salvos\":" + salvos + "}");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
