// Stands in for: the gateway device being set up, in configuration mode. It lists the Wi-Fi networks it
// sees and takes its configuration (location, boiler model, certificate and key, thing name, IoT endpoint,
// Wi-Fi network and password) either over Bluetooth LE (GatewayBleShadows hands it each GATT read and write)
// or over its access point's HTTP (a plain HTTP server on the stand-ins' address that the app reaches through the
// setting provisioning.baseUrl, instead of the device's 192.168.0.1). Once configured it joins the Wi-Fi
// network and the cloud, if the certificate and key it was given are an ACTIVE pair AWS IoT issued: a
// moment later it reports its state to its thing's shadow (IotDataStub, which publishes it over MQTT), and
// again every few seconds, as a gateway reports periodically.
package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class GatewayDevice {
    /** Bluetooth name and address; the app looks for names holding J_CONFIG. */
    public static final String NAME = "J_CONFIG";
    public static final String ADDRESS = "00:1A:7D:DA:71:13";
    public static final String VERSION = "2.1.3.4";
    /** Port of the access point's HTTP stand-in, -Dstubs.devicePort to change. */
    public static final int HTTP_PORT = Integer.getInteger("stubs.devicePort", 8180);
    /** GATT service and characteristics (16-bit ids on the Bluetooth base UUID). */
    public static final String SERVICE = uuid(0x7F11);
    static final int SSID = 0x6000, PASSWORD = 0x6001, GEOLOC = 0x6003, MODEL = 0x6004, RECORDS = 0x6005,
            MAC = 0x6006, FIRMWARE = 0x6007, NETWORKS = 0x6008, NETWORKS_END = 0x6016, SAVE = 0x6100;

    /** Networks the device sees: SSID, security, RSSI (dBm). */
    private static final String[][] networks = {{"HomeNet", "WPA2", "-55"}, {"Guest", "OPEN", "-71"}};
    private static final Map<String, String> config = new ConcurrentHashMap<>();
    private static final Map<Integer, StringBuilder> certificate = new TreeMap<>();
    private static final Map<Integer, StringBuilder> key = new TreeMap<>();
    private static final ScheduledExecutorService online = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "gateway-online");
        t.setDaemon(true);
        return t;
    });
    private static ScheduledFuture<?> reporting;
    private static volatile boolean bluetooth = true;
    private static HttpServer server;

    private GatewayDevice() { }

    /** Starts the access point's HTTP stand-in and points the app's setting at it. */
    public static synchronized void register() {
        if (Stubs.delegated(GatewayDevice.class)) { Stubs.callRoot(GatewayDevice.class, "register"); return; }
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress(Stubs.ADDRESS, HTTP_PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", GatewayDevice::http);
        // Daemon threads, like the other stand-ins' server: the dispatcher takes the starter's flag
        Thread starter = new Thread(server::start, "gateway-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        System.setProperty("provisioning.baseUrl", "http://" + Stubs.ADDRESS + ":" + HTTP_PORT + "/");
    }

    public static String uuid(int id) {
        return String.format("0000%04X-0000-1000-8000-00805F9B34FB", id);
    }

    /** What the device stores under key: ssid, password, geoloc, model, thing, endpoint, certificate, key. */
    public static String config(String name) {
        if (Stubs.delegated(GatewayDevice.class)) return (String) Stubs.callRoot(GatewayDevice.class, "config", name);
        switch (name) {
            case "certificate": return join(certificate);
            case "key": return join(key);
            default: return config.get(name);
        }
    }

    /** Forgets the last configuration and goes offline (a device back in configuration mode). */
    public static synchronized void reset() {
        if (Stubs.delegated(GatewayDevice.class)) { Stubs.callRoot(GatewayDevice.class, "reset"); return; }
        if (reporting != null) reporting.cancel(false);
        config.clear();
        certificate.clear();
        key.clear();
        bluetooth = true;
    }

    /** Whether discovery over Bluetooth finds the device (a gateway out of the phone's Bluetooth range when off). */
    public static boolean bluetooth() {
        if (Stubs.delegated(GatewayDevice.class)) return (Boolean) Stubs.callRoot(GatewayDevice.class, "bluetooth");
        return bluetooth;
    }

    public static void bluetooth(boolean on) {
        if (Stubs.delegated(GatewayDevice.class)) { Stubs.callRoot(GatewayDevice.class, "bluetooth", on); return; }
        bluetooth = on;
    }

    /**
     * The device's report: thermostats UD1 and UD2 in WINTER mode (ambient 20.5, set 21.0) with blank
     * schedules (UD1_C, UD2_C), no UD3, and
     * UDVER (50 bytes: MAC at 0..5, model 700 at 10, the location it was given at 16 and 20).
     */
    static JsonObject report() {
        ByteBuffer u = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
        u.putShort(0, (short) 205).putShort(2, (short) 210).putShort(4, (short) 85).put(15, (byte) 3);
        ByteBuffer v = ByteBuffer.allocate(50).order(ByteOrder.LITTLE_ENDIAN);
        String[] mac = ADDRESS.split(":");
        for (int i = 0; i < mac.length; i++) v.put(i, (byte) Integer.parseInt(mac[i], 16));
        String[] geo = config.getOrDefault("geoloc", "0;0").split(";");
        v.putShort(10, (short) 700).putFloat(16, Float.parseFloat(geo[0])).putFloat(20, Float.parseFloat(geo[1]));
        JsonObject reported = new JsonObject();
        reported.addProperty("UD1", Base64.getEncoder().encodeToString(u.array()));
        reported.addProperty("UD2", Base64.getEncoder().encodeToString(u.array()));
        reported.addProperty("UD1_C", Base64.getEncoder().encodeToString(new byte[112]));
        reported.addProperty("UD2_C", Base64.getEncoder().encodeToString(new byte[112]));
        reported.addProperty("UD3", "");
        reported.addProperty("UDVER", Base64.getEncoder().encodeToString(v.array()));
        JsonObject state = new JsonObject();
        state.add("reported", reported);
        return state;
    }

    /** A GATT read: the value of the characteristic (uuid text). */
    public static byte[] bleRead(String uuid) {
        if (Stubs.delegated(GatewayDevice.class)) return (byte[]) Stubs.callRoot(GatewayDevice.class, "bleRead", uuid);
        int id = Integer.parseInt(uuid.substring(4, 8), 16);
        if (id == MAC) return text(ADDRESS);
        if (id == FIRMWARE) return text(VERSION);
        if (id == SAVE) return new byte[] {(byte) 0xAA};
        if (id >= NETWORKS && id <= NETWORKS_END) {
            int i = id - NETWORKS;
            // An unused slot reports a non-negative level, which the app skips
            if (i >= networks.length) return new byte[] {0, 0};
            byte[] ssid = text(networks[i][0]);
            byte[] value = new byte[ssid.length + 1];
            value[0] = (byte) Integer.parseInt(networks[i][2]);
            System.arraycopy(ssid, 0, value, 1, ssid.length);
            return value;
        }
        return new byte[0];
    }

    /** A GATT write of data to the characteristic (uuid text). */
    public static void bleWrite(String uuid, byte[] data) {
        if (Stubs.delegated(GatewayDevice.class)) { Stubs.callRoot(GatewayDevice.class, "bleWrite", uuid, data); return; }
        int id = Integer.parseInt(uuid.substring(4, 8), 16);
        switch (id) {
            case SSID: config.put("ssid", string(data, 0)); break;
            case PASSWORD: config.put("password", string(data, 0)); break;
            case GEOLOC: config.put("geoloc", string(data, 0)); break;
            case MODEL: config.put("model", string(data, 0)); break;
            case RECORDS: record(data); break;
            case SAVE: if (data.length > 0 && data[0] == 0x7B) configured(); break;
            default: break;
        }
    }

    /** One record of the multiplexed characteristic: [tag][text][0]. */
    private static void record(byte[] data) {
        int tag = data[0] & 0xFF;
        String text = string(data, 1);
        if (tag == 0) config.put("thing", text);
        else if (tag == 1) config.put("endpoint", text);
        else if (tag >= 100) key.computeIfAbsent(tag - 100, i -> new StringBuilder()).append(text);
        else if (tag >= 50) certificate.computeIfAbsent(tag - 50, i -> new StringBuilder()).append(text);
    }

    private static void http(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Http.query(ex);
        switch (path) {
            case "/scan_results.txt": {
                StringBuilder body = new StringBuilder();
                for (int i = 0; i < networks.length; i++) {
                    int type = "OPEN".equals(networks[i][1]) ? 0 : 3;
                    body.append(i).append(';').append(networks[i][0]).append(';').append(type).append(';')
                            .append(networks[i][1]).append(';').append(networks[i][2]).append('|');
                }
                Http.send(ex, 200, "text/plain", body.toString());
                return;
            }
            case "/configure": {
                String pc = q.getOrDefault("pc", "");
                if (pc.equals("JOTTOVERSION")) { Http.send(ex, 200, "text/plain", VERSION); return; }
                if (pc.equals("SETLOCATION")) config.put("geoloc", q.getOrDefault("pv", ""));
                else if (pc.equals("MOD")) config.put("model", q.getOrDefault("pv", ""));
                else { Http.send(ex, 400, "text/plain", ""); return; }
                Http.send(ex, 200, "text/plain", "1");
                return;
            }
            case "/config/upgrade_chunk.html": {
                Map<Integer, StringBuilder> file = "key".equals(q.get("file")) ? key : certificate;
                file.put(Integer.parseInt(q.getOrDefault("offset", "0")), new StringBuilder(Http.body(ex)));
                Http.send(ex, 200, "text/plain", "1");
                return;
            }
            case "/connect": {
                config.put("ssid", q.getOrDefault("as0", ""));
                config.put("password", q.getOrDefault("ap0", ""));
                config.put("thing", q.getOrDefault("an0", ""));
                config.put("endpoint", q.getOrDefault("ah0", ""));
                Http.send(ex, 200, "text/plain", "1");
                configured();
                return;
            }
            default:
                Http.send(ex, 404, "text/plain", "");
        }
    }

    /** Joins the cloud with the certificate and key it holds, and reports 2 s later and every 5 s. */
    private static synchronized void configured() {
        String thing = config.get("thing");
        if (reporting != null) reporting.cancel(false);
        if (thing == null) return;                       // set up before: its cloud identity is not kept here
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(join(certificate).getBytes(StandardCharsets.US_ASCII)));
            RSAPrivateKey pk = RSAPrivateKey.getInstance(Base64.getMimeDecoder().decode(join(key).replaceAll("-----[A-Z ]+-----", "")));
            if (!"ACTIVE".equals(IotControlStub.certificateStatus(IotControlStub.certificateId(cert)))
                    || !pk.getModulus().equals(((RSAPublicKey) cert.getPublicKey()).getModulus())) {
                throw new IllegalArgumentException("certificate not active or key not its own");
            }
        } catch (Exception e) {
            System.err.println("[gateway] stays offline: " + e);
            return;
        }
        reporting = online.scheduleAtFixedRate(() -> IotDataStub.update(thing, report()), 2, 5, TimeUnit.SECONDS);
    }

    private static String join(Map<Integer, StringBuilder> parts) {
        StringBuilder all = new StringBuilder();
        parts.values().forEach(all::append);
        return all.toString();
    }

    private static byte[] text(String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        byte[] z = new byte[b.length + 1];
        System.arraycopy(b, 0, z, 0, b.length);
        return z;
    }

    /** The text from offset up to the first zero byte. */
    private static String string(byte[] data, int offset) {
        int end = offset;
        while (end < data.length && data[end] != 0) end++;
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }
}
