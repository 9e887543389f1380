/*
 * Stand-in for the app's backend (NOT the real server): used only by the Robolectric tests,
 * which reach it over HTTP(S) on 127.0.0.1 through stubs/hosts.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The backend stand-in: an HTTP server on 127.0.0.1:80 and an HTTPS server on 127.0.0.1:443
 * (key store from system property stub.keystore, password changeit; no HTTPS without it) that
 * answers every host name with the same routes, over an in-memory store seeded from
 * stub.seed (default stubs/seed.json).
 *
 * <p>A request is routed by the last path segment without ".action"
 * (/im/login.action -> "login"), whatever the host. Routes are served one at a time while holding
 * the Backend.class lock, so a route may read and change the store freely; code outside a route
 * that changes the store in several steps should hold {@code synchronized (Backend.class)} too.
 */
public final class Backend {

    /** Classes with {@code static void register(Map<String, Route> routes)}. Add yours here. */
    public static final Class<?>[] ROUTE_CLASSES = {
            StartRoutes.class,
            AccessRoutes.class,
            HomeRoutes.class,
            ChatRoutes.class,
            PatientRoutes.class,
            IncomeRoutes.class,
            SettingsRoutes.class,
            PrescribeRoutes.class,
            HistoryRoutes.class,
    };

    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 443;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static Map<String, Route> routes;
    private static JsonObject store;
    private static final Map<String, byte[]> files = new HashMap<>();
    private static boolean started;

    private Backend() {
    }

    // ---------------------------------------------------------------- lifecycle

    /**
     * Loads the seed (first time only), registers the routes and starts the servers unless they
     * already run. Safe to call any number of times, from any thread.
     */
    public static synchronized void start() {
        if (store == null) {
            store = loadSeed();
            ChatRoutes.seedIm();
        }
        routes();
        activate();
        if (!started) {
            if (System.getProperty(RUNNING_PROPERTY) == null) {
                startServers();
                System.setProperty(RUNNING_PROPERTY, "true");
            }
            started = true;
        }
    }

    /** Throws away the store and uploaded files, and loads the seed again (tests call it between cases). */
    public static synchronized void reset() {
        store = loadSeed();
        files.clear();
        ChatRoutes.seedIm();
        if (started) {
            activate();
        }
    }

    // ---------------------------------------------------------------- store

    /** The whole store: seed.json as loaded; collections are JsonArrays under top-level keys. */
    public static synchronized JsonObject store() {
        if (store == null) {
            store = loadSeed();
        }
        return store;
    }

    /** Keeps an uploaded file's bytes, served back at its URL path. */
    static synchronized void putFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    /** An uploaded file, else the seeded one under the seed's folder (stubs/upload/...); null if none. */
    static synchronized byte[] file(String path) throws IOException {
        File seeded = new File(new File(System.getProperty("stub.seed", "stubs/seed.json")).getParentFile(), path);
        return files.containsKey(path) ? files.get(path) : seeded.isFile() ? Files.readAllBytes(seeded.toPath()) : null;
    }

    /** The rows (live objects, not copies) of a collection; empty if the key is absent. */
    public static synchronized List<JsonObject> all(String key) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        JsonElement arr = store().get(key);
        if (arr != null && arr.isJsonArray()) {
            for (JsonElement e : arr.getAsJsonArray()) {
                if (e.isJsonObject()) {
                    rows.add(e.getAsJsonObject());
                }
            }
        }
        return rows;
    }

    /** The rows of a collection whose field, read as a string, equals value. */
    public static synchronized List<JsonObject> findAll(String key, String field, String value) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject row : all(key)) {
            if (matches(row, field, value)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The first row (live object) whose field, read as a string, equals value; else null. */
    public static synchronized JsonObject find(String key, String field, String value) {
        for (JsonObject row : all(key)) {
            if (matches(row, field, value)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Appends a row to a collection (created if absent). A row without "id" gets the next
     * integer id (largest numeric id in the collection plus one). Returns the row.
     */
    public static synchronized JsonObject add(String key, JsonObject row) {
        JsonObject s = store();
        JsonElement arr = s.get(key);
        if (arr == null || !arr.isJsonArray()) {
            arr = new JsonArray();
            s.add(key, arr);
        }
        if (!row.has("id") || row.get("id").isJsonNull()) {
            long max = 0;
            for (JsonElement e : arr.getAsJsonArray()) {
                if (e.isJsonObject()) {
                    try {
                        max = Math.max(max, e.getAsJsonObject().get("id").getAsLong());
                    } catch (RuntimeException ignored) {
                        // no id or not a number
                    }
                }
            }
            row.addProperty("id", max + 1);
        }
        arr.getAsJsonArray().add(row);
        return row;
    }

    /** Removes the rows whose field, read as a string, equals value; returns how many. */
    public static synchronized int remove(String key, String field, String value) {
        JsonElement arr = store().get(key);
        int n = 0;
        if (arr != null && arr.isJsonArray()) {
            for (Iterator<JsonElement> it = arr.getAsJsonArray().iterator(); it.hasNext(); ) {
                JsonElement e = it.next();
                if (e.isJsonObject() && matches(e.getAsJsonObject(), field, value)) {
                    it.remove();
                    n++;
                }
            }
        }
        return n;
    }

    /** Removes this very row (same object) from a collection; true if it was there. */
    public static synchronized boolean remove(String key, JsonObject row) {
        JsonElement arr = store().get(key);
        if (arr != null && arr.isJsonArray()) {
            for (Iterator<JsonElement> it = arr.getAsJsonArray().iterator(); it.hasNext(); ) {
                if (it.next() == row) {
                    it.remove();
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean matches(JsonObject row, String field, String value) {
        JsonElement v = row.get(field);
        return value != null && v != null && v.isJsonPrimitive() && value.equals(v.getAsString());
    }

    // ---------------------------------------------------------------- replies

    /** {"errorCode":"ACK"} (a new object each time; add fields to it freely). */
    public static JsonObject ack() {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", "ACK");
        return o;
    }

    /** {"errorCode":errorCode,"message":message,"errorMsg":message}: screens read one or the other. */
    public static JsonObject fail(String errorCode, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", errorCode);
        o.addProperty("message", message);
        o.addProperty("errorMsg", message);
        return o;
    }

    /** The Gson used for replies. */
    public static Gson gson() {
        return GSON;
    }

    // ---------------------------------------------------------------- routing

    /** "/im/login.action" -> "login": the last non-empty path segment without ".action". */
    public static String routeName(String path) {
        String p = path == null ? "" : path;
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        String name = p.substring(p.lastIndexOf('/') + 1);
        return name.endsWith(".action") ? name.substring(0, name.length() - ".action".length()) : name;
    }

    /** The route table, built once from ROUTE_CLASSES. */
    public static synchronized Map<String, Route> routes() {
        if (routes == null) {
            Map<String, Route> all = new HashMap<String, Route>();
            for (Class<?> c : ROUTE_CLASSES) {
                Map<String, Route> mine = new HashMap<String, Route>();
                try {
                    Method m = c.getDeclaredMethod("register", Map.class);
                    m.setAccessible(true);
                    m.invoke(null, mine);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("backend: " + c.getName() + ".register failed", e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(
                            "backend: " + c.getName() + " needs static void register(Map<String, Route>)", e);
                }
                for (Map.Entry<String, Route> e : mine.entrySet()) {
                    if (all.containsKey(e.getKey())) {
                        System.err.println("[backend] route '" + e.getKey() + "' registered twice; "
                                + c.getName() + " wins");
                    }
                    all.put(e.getKey(), e.getValue());
                }
            }
            routes = all;
        }
        return routes;
    }

    /** Handles one exchange with this copy's routes and store. */
    static void serve(HttpExchange ex) throws IOException {
        int status = 200;
        String out = null;
        byte[] file = null;
        String name = "?";
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            name = routeName(path);
            Route route = routes().get(name);
            String host = ex.getRequestHeaders().getFirst("Host");
            if (path.startsWith("/upload/") && (file = file(path)) != null) {
                name = path;
            } else if (route == null) {
                status = 404;
                System.err.println("[backend] no route '" + name + "' for " + ex.getRequestMethod() + " "
                        + host + ex.getRequestURI());
                out = GSON.toJson(fail("ERR_NO_ROUTE", "no route " + name));
            } else {
                Req req = new Req(ex.getRequestMethod(), host, path, ex.getRequestURI().getRawQuery(),
                        ex.getRequestHeaders(), body);
                synchronized (Backend.class) {
                    Object result = route.handle(req);
                    out = result == null ? GSON.toJson(ack())
                            : result instanceof String ? (String) result : GSON.toJson(result);
                }
                if (Boolean.getBoolean("stub.log")) {
                    System.err.println("[backend] " + req + " -> " + out);
                }
            }
        } catch (Throwable t) {
            status = 500;
            System.err.println("[backend] route '" + name + "' failed:");
            t.printStackTrace();
            out = GSON.toJson(fail("ERR_STUB", String.valueOf(t)));
        }
        try {
            byte[] bytes = file != null ? file : out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", file != null ? "application/octet-stream"
                    : "application/json;charset=UTF-8");
            boolean noBody = bytes.length == 0 || "HEAD".equalsIgnoreCase(ex.getRequestMethod());
            ex.sendResponseHeaders(status, noBody ? -1 : bytes.length);
            if (!noBody) {
                OutputStream os = ex.getResponseBody();
                os.write(bytes);
                os.flush();
            }
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    private static JsonObject loadSeed() {
        String path = System.getProperty("stub.seed", "stubs/seed.json");
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("backend: cannot load seed " + new File(path).getAbsolutePath(), e);
        }
    }

    // ---------------------------------------------------------------- servers
    //
    // Robolectric loads test and app classes (this one too) in one class loader per sandbox, so a
    // JVM can hold several copies of Backend. The ports are bound once per JVM (marked by the
    // system property below); the bound servers hand each exchange to the copy that last called
    // start() or reset(), which registers itself as a JMX bean under DISPATCHER: JMX is a
    // JVM-wide registry that every class loader shares.

    private static final String RUNNING_PROPERTY = "backend.stub.running";
    private static final String DISPATCHER = "backend.stub:type=Dispatcher";

    /** JMX face of one Backend copy; public only because JMX needs it. */
    public interface DispatcherMBean {
        void dispatch(Object exchange) throws IOException;
    }

    private static final class Dispatcher implements DispatcherMBean {
        @Override
        public void dispatch(Object exchange) throws IOException {
            serve((HttpExchange) exchange);
        }
    }

    private static final Dispatcher SELF = new Dispatcher();
    private static MBeanServer mbs;

    /** Makes this copy the one that answers requests. */
    private static void activate() {
        try {
            if (mbs == null) {
                mbs = ManagementFactory.getPlatformMBeanServer();
            }
            ObjectName name = new ObjectName(DISPATCHER);
            if (mbs.isRegistered(name)) {
                mbs.unregisterMBean(name);
            }
            mbs.registerMBean(new StandardMBean(SELF, DispatcherMBean.class), name);
        } catch (Exception e) {
            throw new IllegalStateException("backend: cannot register dispatcher", e);
        }
    }

    /** Root handler of both servers: forwards to the active copy. */
    private static final class Forward implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                mbs.invoke(new ObjectName(DISPATCHER), "dispatch", new Object[]{ex},
                        new String[]{Object.class.getName()});
            } catch (Exception e) {
                System.err.println("[backend] dispatch failed for " + ex.getRequestURI());
                e.printStackTrace();
                try {
                    ex.sendResponseHeaders(500, -1);
                } catch (IOException | RuntimeException ignored) {
                    // headers already sent
                }
                ex.close();
            }
        }
    }

    private static void startServers() {
        final HttpServer[] servers = new HttpServer[2];
        try {
            servers[0] = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
            String ksPath = System.getProperty("stub.keystore");
            if (ksPath == null || ksPath.isEmpty()) {
                System.err.println("[backend] stub.keystore not set: no HTTPS");
            } else if (!new File(ksPath).isFile()) {
                System.err.println("[backend] key store " + ksPath + " missing: no HTTPS");
            } else {
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext(ksPath)));
                servers[1] = https;
            }
        } catch (Exception e) {
            for (HttpServer s : servers) {
                if (s != null) {
                    s.stop(0);
                }
            }
            throw new IllegalStateException("backend: cannot open 127.0.0.1:" + HTTP_PORT + "/" + HTTPS_PORT
                    + " (already in use, or not allowed without root?)", e);
        }
        final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger n = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stub-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        for (HttpServer s : servers) {
            if (s != null) {
                s.createContext("/", new Forward());
                s.setExecutor(pool);
            }
        }
        // HttpServer's dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                for (HttpServer s : servers) {
                    if (s != null) {
                        s.start();
                    }
                }
            }
        }, "backend-stub-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static SSLContext sslContext(String ksPath) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks;
        try {
            ks = load("JKS", ksPath, pass);
        } catch (Exception e) {
            ks = load("PKCS12", ksPath, pass); // keytool on JDK 9+ writes PKCS12 by default
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static KeyStore load(String type, String path, char[] pass) throws Exception {
        KeyStore ks = KeyStore.getInstance(type);
        InputStream in = new FileInputStream(path);
        try {
            ks.load(in, pass);
        } finally {
            in.close();
        }
        return ks;
    }
}
