// Stands in for: the network between the app and its far ends. One HTTPS server on 127.0.0.1:443 that
// receives what the app's unchanged AWS SDK and REST code send to the hosts in stubs/hosts, and hands
// each request to the stand-in registered for its X-Amz-Target service or its Host.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Starts the stand-ins and dispatches requests to them.
 *
 * <p>Every JVM option a run needs (see stubs/README.md):
 * {@code -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/tls/truststore.p12
 * -Djavax.net.ssl.trustStorePassword=stubpass}.
 *
 * <p>Under Robolectric these classes are loaded again by each sandbox's class loader. The public
 * static methods therefore run on the copy loaded by the system class loader when there is one, so a
 * JVM has one server and one state however many sandboxes call in.
 */
public final class Stubs {
    /** Password of stubs/tls/*.p12. */
    public static final String TLS_PASSWORD = "stubpass";
    /** Port of the HTTPS stand-ins (the AWS SDK's default, 443), -Dstubs.port to change. */
    public static final int PORT = Integer.getInteger("stubs.port", 443);
    /**
     * Address the stand-ins listen on, -Dstubs.address to change (with a hosts file that maps the
     * hosts to it, so that several runs on one machine do not share port 443).
     */
    public static final String ADDRESS = System.getProperty("stubs.address", "127.0.0.1");

    private static final Map<String, HttpHandler> byHost = new ConcurrentHashMap<>();
    private static final Map<String, HttpHandler> byTarget = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private Stubs() { }

    /**
     * Starts the HTTPS server and registers every stand-in; later calls do nothing. Call it before
     * the app starts.
     */
    public static synchronized void start() {
        if (delegated(Stubs.class)) { callRoot(Stubs.class, "start"); return; }
        if (server != null) return;
        AndroidKeyStoreStub.install();
        CognitoStub.register();
        CognitoIdentityStub.register();
        IotControlStub.register();
        IotDataStub.register();
        DynamoDbStub.register();
        SnsStub.register();
        RestApiStub.register();
        GatewayDevice.register();
        // Other stand-ins register here: handle(host, handler) or handleTarget(prefix, handler).
        try {
            HttpsServer s = HttpsServer.create(new InetSocketAddress(ADDRESS, PORT), 64);
            s.setHttpsConfigurator(new HttpsConfigurator(serverSslContext()));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubs-https");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", Stubs::dispatch);
            // The server's dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = new Thread(s::start, "stubs-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            MqttStub.start();
        } catch (IOException | InterruptedException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("stand-ins could not start on " + ADDRESS + ":" + PORT + "/" + MqttStub.PORT, e);
        }
    }

    /** Routes requests whose Host header is {@code host} (port ignored) to {@code handler}. */
    public static void handle(String host, HttpHandler handler) {
        if (delegated(Stubs.class)) { callRoot(Stubs.class, "handle", host, handler); return; }
        byHost.put(host.toLowerCase(Locale.ROOT), handler);
    }

    /** Routes requests whose X-Amz-Target starts with {@code prefix + "."} to {@code handler}. */
    public static void handleTarget(String prefix, HttpHandler handler) {
        if (delegated(Stubs.class)) { callRoot(Stubs.class, "handleTarget", prefix, handler); return; }
        byTarget.put(prefix, handler);
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        try {
            HttpHandler h = null;
            String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
            if (target != null && target.indexOf('.') > 0) {
                h = byTarget.get(target.substring(0, target.indexOf('.')));
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            if (h == null) h = byHost.get(host);
            if (h == null) {
                System.err.println("[stubs] no stand-in for " + host + " " + ex.getRequestMethod() + " "
                        + ex.getRequestURI() + (target != null ? " " + target : ""));
                Http.send(ex, 404, "application/json", "{\"message\":\"no stand-in for this host\"}");
                return;
            }
            h.handle(ex);
        } catch (RuntimeException e) {
            e.printStackTrace();
            com.google.gson.JsonObject err = new com.google.gson.JsonObject();
            err.addProperty("__type", "InternalErrorException");
            err.addProperty("message", String.valueOf(e));
            Http.send(ex, 500, "application/json", err.toString());
        } finally {
            ex.close();
        }
    }

    /** The folder of the stand-ins (stubs/), -Dstubs.dir to change. */
    public static Path dir() {
        return Path.of(System.getProperty("stubs.dir", "stubs"));
    }

    /** Loads stubs/tls/{name} (PKCS12, password {@link #TLS_PASSWORD}). */
    public static KeyStore keyStore(String name) throws IOException, java.security.GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir().resolve("tls").resolve(name).toFile())) {
            ks.load(in, TLS_PASSWORD.toCharArray());
        }
        return ks;
    }

    /**
     * TLS context of the server side (the key in stubs/tls/server.p12). Robolectric puts Conscrypt
     * first among the JVM's providers, and from then on the JDK's own TLS (SunJSSE) fails to
     * initialise (its NamedGroup table asks the first provider for binary EC curves, which Conscrypt
     * refuses): so the server uses Conscrypt when it is installed, else the JDK's TLS, which it
     * initialises at once, so that a Conscrypt installed later no longer matters to it.
     */
    public static SSLContext serverSslContext() throws IOException, java.security.GeneralSecurityException {
        return serverSslContext(null);
    }

    /** {@link #serverSslContext()} that checks client certificates with {@code trust}. */
    public static SSLContext serverSslContext(TrustManager[] trust) throws IOException, java.security.GeneralSecurityException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore("server.p12"), TLS_PASSWORD.toCharArray());
        boolean conscrypt = java.security.Security.getProvider("Conscrypt") != null;
        SSLContext ctx = SSLContext.getInstance("TLS", conscrypt ? "Conscrypt" : "SunJSSE");
        ctx.init(kmf.getKeyManagers(), trust, null);
        if (!conscrypt) ctx.createSSLEngine().getSession();
        return ctx;
    }

    // --- one copy per JVM: calls from a Robolectric sandbox go to the system class loader's copy ---

    private static final Map<Class<?>, Class<?>> roots = new ConcurrentHashMap<>();

    /** True when {@code own} was loaded by a sandbox and the system class loader has its own copy. */
    static boolean delegated(Class<?> own) {
        Class<?> root = roots.computeIfAbsent(own, c -> {
            ClassLoader sys = ClassLoader.getSystemClassLoader();
            if (c.getClassLoader() == sys) return c;
            try {
                return Class.forName(c.getName(), true, sys);
            } catch (ClassNotFoundException e) {
                return c;
            }
        });
        return root != own;
    }

    /** Calls the public static method {@code name} of the system class loader's copy of {@code own}. */
    static Object callRoot(Class<?> own, String name, Object... args) {
        try {
            for (Method m : roots.get(own).getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable c = e.getCause();
            if (c instanceof RuntimeException) throw (RuntimeException) c;
            throw new IllegalStateException(c);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

}
