/*
 * Stand-in for the LPG back office and the payment gateways' HTTP APIs that the app calls (the real
 * servers can't be had): one small server on 127.0.0.1 ports 80 and 443, answering from the seed
 * data in stubs/server/seed.json and the state that requests change, in the formats the app parses.
 * stubs/hosts points every host name the app names here; tests and the start run it.
 */
package backoffice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackOffice {

    /** A request: query and form fields in params, the raw body in body. */
    public interface Route {
        String answer(Map<String, String> params, String body) throws Exception;
    }

    private static final Map<String, Route> ROUTES = new HashMap<>();
    private static HttpServer http;
    private static HttpsServer https;

    /** Seed data and everything requests have changed since the server started. */
    public static JsonObject data;

    private BackOffice() {
    }

    public static synchronized void start() throws Exception {
        if (http != null) {
            return;
        }
        data = new Gson().fromJson(new InputStreamReader(new FileInputStream("stubs/server/seed.json"),
                StandardCharsets.UTF_8), JsonObject.class);
        Registration.register();
        Delivery.register();
        Menu.register();
        Booking.register();
        Gateways.register();
        Merchant.register();
        Pdc.register();
        String address = System.getProperty("backoffice.address", "127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(address, 80), 50);
        http.createContext("/", BackOffice::serve);
        http.start();
        https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", BackOffice::serve);
        https.start();
    }

    static void route(String name, Route route) {
        ROUTES.put(name.toLowerCase(), route);
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** The route name is the path after "/api/" (e.g. Booking/SingleBk), else its last segment. */
    static String routeName(String path) {
        int api = path.lastIndexOf("/api/");
        String name = api >= 0 ? path.substring(api + 5) : path.substring(path.lastIndexOf('/') + 1);
        return name.toLowerCase();
    }

    private static void serve(HttpExchange exchange) {
        String answer;
        int status = 200;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            String text = body.toString("UTF-8");
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("x-www-form-urlencoded")) {
                params.putAll(parse(text));
            }
            Route route = ROUTES.get(routeName(exchange.getRequestURI().getPath()));
            if (route == null) {
                status = 404;
                answer = "no such service";
            } else {
                synchronized (BackOffice.class) {
                    answer = route.answer(params, text);
                }
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e);
        }
        try {
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    static Map<String, String> parse(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    /** The first row of a seed table whose field has the value, or null. */
    public static JsonObject find(String table, String field, String value) {
        for (JsonElement row : table(table)) {
            JsonObject object = row.getAsJsonObject();
            if (object.has(field) && object.get(field).getAsString().equalsIgnoreCase(value == null ? "" : value.trim())) {
                return object;
            }
        }
        return null;
    }

    public static JsonArray table(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    static String text(JsonObject row, String field) {
        return row != null && row.has(field) ? row.get(field).getAsString() : "";
    }

    /** The distributor's consumer with this number, or with this card when byCard. */
    static JsonObject consumer(String distributor, String number, boolean byCard) {
        for (JsonElement row : table("consumers")) {
            JsonObject consumer = row.getAsJsonObject();
            String key = text(consumer, byCard ? "card" : "number");
            if (!key.isEmpty() && key.equals(number == null ? "" : number.trim())
                    && text(consumer, "distributor").equalsIgnoreCase(distributor)) {
                return consumer;
            }
        }
        return null;
    }

    /** The device registered with this IMEI for the distributor, or null. */
    static JsonObject device(String imei, String distributor) {
        for (JsonElement row : table("devices")) {
            JsonObject device = row.getAsJsonObject();
            if (text(device, "imei").equals(imei) && text(device, "distributor").equalsIgnoreCase(distributor)) {
                return device;
            }
        }
        return null;
    }

    static boolean allowedDevice(String imei, String distributor) {
        return "A".equals(text(device(imei, distributor), "status"));
    }

    /** The distributor's delivery boy with this code, or null. */
    static JsonObject deliveryBoy(String code, String distributor) {
        JsonObject boy = find("deliveryBoys", "code", code);
        return boy != null && text(boy, "distributor").equalsIgnoreCase(distributor) ? boy : null;
    }

    /** The JSON reply of the back office's services: StatuCode, Status, Message and, when given, Data. */
    static String reply(boolean ok, String message, JsonArray data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("StatuCode", ok ? "1" : "0");
        reply.addProperty("Status", ok ? "Success" : "Failed");
        reply.addProperty("Message", message);
        if (data != null) {
            reply.add("Data", data);
        }
        return reply.toString();
    }
}
