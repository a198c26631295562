/*
 * Stand-in for the two web servers that the app calls, which can't be had here:
 * info.server.example (the ".do" endpoints) and app.webserver.example (the ".hslc" endpoints),
 * both over HTTPS on 127.0.0.1, port 443. The registered persons are in
 * stubs/persons.properties; the HTTPS key is the key store named by javax.net.ssl.trustStore.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {
    /** Push tokens by person number. */
    public static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Person numbers by the session id that a successful login issued. */
    public static final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** The HTTP status of every answer; a test sets another to have the servers fail. */
    public static volatile int status = 200;

    private static final Properties persons = new Properties();
    private static HttpsServer https;

    public static synchronized void start() throws Exception {
        if (https != null) {
            return;
        }
        try (InputStream in = new FileInputStream("stubs/persons.properties")) {
            persons.load(in);
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);
        // Sets up the JDK's TLS tables now: once Robolectric puts Conscrypt first, they can't be.
        tls.createSSLEngine();

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        serve(https, ".do");
        serve(https, ".hslc");
        https.start();
    }

    public static synchronized void stop() {
        https.stop(0);
        https = null;
    }

    private static void serve(HttpServer server, String extension) {
        server.createContext("/loginProcMobile" + extension, exchange -> {
            Map<String, String> form = form(exchange);
            String personNo = form.get("personNo");
            if (!persons.containsKey(personNo)) {
                answer(exchange, "{\"success\":false,\"message\":[\"unknown person number\"]}");
            } else if (!persons.getProperty(personNo).equals(form.get("phoneNo"))) {
                answer(exchange, "{\"success\":false,\"message\":[\"phone number does not match\"]}");
            } else {
                String session = UUID.randomUUID().toString();
                sessions.put(session, personNo);
                exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
                answer(exchange, "{\"success\":true}");
            }
        });
        server.createContext("/push/insToken" + extension, exchange -> {
            String personNo = exchange.getRequestHeaders().getFirst("PersonNo");
            String token = form(exchange).get("Token");
            boolean success = personNo != null && persons.containsKey(personNo) && token != null && !token.isEmpty();
            if (success) {
                tokens.put(personNo, token);
            }
            answer(exchange, "{\"customResponse\":{\"success\":" + success + "}}");
        });
        server.createContext("/checkLogin" + extension, exchange -> {
            String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
            boolean sessionOut = sessions.keySet().stream().noneMatch(id -> cookie.contains("SESSION=" + id));
            answer(exchange, "{\"sessionOut\":" + sessionOut + "}");
        });
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
