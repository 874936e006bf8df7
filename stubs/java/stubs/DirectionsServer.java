// Stand-in for the Directions web service. It answers GET /maps/api/directions/json over HTTPS on
// 127.0.0.1:443: from "origin" to "destination" ("lat,lng") one route, the straight line between
// them, encoded with the client library's own PolylineEncoding; a missing parameter or equal
// points give ZERO_RESULTS. Runs point the client's host here with -Djdk.net.hosts.file and trust
// this server's certificate with -Djavax.net.ssl.trustStore (see pom.xml).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.maps.internal.PolylineEncoding;
import com.google.maps.model.LatLng;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DirectionsServer {

    private static HttpsServer server;

    /** Starts the server once; a server another class loader started already serves as well. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("standin.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/maps/api/directions/json", DirectionsServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        // The key and every parameter other than origin and destination are ignored; the real
        // service refuses a request without a valid key.
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        LatLng origin = parse(query.get("origin"));
        LatLng destination = parse(query.get("destination"));
        JsonObject body = new JsonObject();
        JsonArray routes = new JsonArray();
        // A missing parameter, a place name or any other value that is not "lat,lng" gives
        // ZERO_RESULTS here; the real service answers INVALID_REQUEST for a missing parameter and
        // geocodes place names.
        if (origin == null || destination == null
                || (origin.lat == destination.lat && origin.lng == destination.lng)) {
            body.addProperty("status", "ZERO_RESULTS");
        } else {
            // The route is the straight segment between the two points and has no legs; the real
            // service follows roads and fills legs with distances and durations.
            JsonObject polyline = new JsonObject();
            polyline.addProperty("points", PolylineEncoding.encode(Arrays.asList(origin, destination)));
            JsonObject route = new JsonObject();
            route.add("overview_polyline", polyline);
            route.add("legs", new JsonArray());
            routes.add(route);
            body.addProperty("status", "OK");
        }
        body.add("routes", routes);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static LatLng parse(String value) {
        if (value == null) return null;
        String[] parts = value.split(",");
        try {
            return parts.length == 2 ? new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1])) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
