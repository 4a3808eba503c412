package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in plumbing, not part of the app: one HTTPS server on 127.0.0.1:443 for every name that
 * stubs/hosts points at this machine, handing each request to the stand-in that serves its Host.
 * Its key is made once by the JDK's keytool (target/stubs/stubs.p12) for all those names, and
 * this JVM's HttpsURLConnection is made to trust it.
 */
public final class Https {
    private static final String PASSWORD = "stand-in";
    private static final String ROUTES = "stubs.https.routes";

    private Https() {}

    /**
     * Serves host with handler from now on. The routes live in the system properties, so one
     * server serves every Robolectric sandbox of this JVM.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void serve(String host, HttpHandler handler) throws Exception {
        Map<String, HttpHandler> routes = (Map<String, HttpHandler>) System.getProperties().get(ROUTES);
        SSLContext context = context();
        if (routes == null) {
            Map<String, HttpHandler> table = new ConcurrentHashMap<>();
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
            server.createContext("/", exchange -> {
                String name = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
                HttpHandler route = table.get(name);
                try {
                    if (route == null) send(exchange, 404, "text/plain", "no stand-in for " + name);
                    else route.handle(exchange);
                } catch (RuntimeException | IOException error) {
                    send(exchange, 500, "text/plain", String.valueOf(error));
                } finally {
                    exchange.close();
                }
            });
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.getProperties().put(ROUTES, table);
            routes = table;
        }
        routes.put(host, handler);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** The key and trust of every stand-in name, made on first use. */
    static SSLContext context() throws Exception {
        File store = new File("target/stubs/stubs.p12");
        if (!store.exists()) {
            List<String> names = new ArrayList<>();
            for (String line : Files.readAllLines(new File("stubs/hosts").toPath()))
                if (line.startsWith("127.0.0.1")) names.add("dns:" + line.split("\\s+")[1]);
            store.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "stubs",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=stand-ins",
                    "-ext", "SAN=" + String.join(",", names)).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /** Reads the whole request body as UTF-8 text. */
    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    public static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
