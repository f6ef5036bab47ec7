// Stands in for: the gateway device being set up, in configuration mode. It lists the Wi-Fi networks it
// sees and takes its configuration (location, boiler model, certificate and key, thing name, IoT endpoint,
// Wi-Fi network and password) either over Bluetooth LE (GatewayBleShadows hands it each GATT read and write)
// or over its access point's HTTP (a plain HTTP server on 127.0.0.1 that the app reaches through the
// setting provisioning.baseUrl, instead of the device's 192.168.0.1). Once configured it would join the
// Wi-Fi network and the cloud: it tells the listeners given to whenConfigured, which publish its first
// shadow message (firstShadow) through the IoT stand-ins.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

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
    private static final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    private GatewayDevice() { }

    /** Starts the access point's HTTP stand-in and points the app's setting at it. */
    public static synchronized void register() {
        if (Stubs.delegated(GatewayDevice.class)) { Stubs.callRoot(GatewayDevice.class, "register"); return; }
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 0);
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
        System.setProperty("provisioning.baseUrl", "http://127.0.0.1:" + HTTP_PORT + "/");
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

    /** Forgets the last configuration (a device back in configuration mode). */
    public static void reset() {
        if (Stubs.delegated(GatewayDevice.class)) { Stubs.callRoot(GatewayDevice.class, "reset"); return; }
        config.clear();
        certificate.clear();
        key.clear();
    }

    /** Called with the thing name each time the device has been configured. */
    public static void whenConfigured(Consumer<String> listener) {
        if (Stubs.delegated(GatewayDevice.class)) { Stubs.callRoot(GatewayDevice.class, "whenConfigured", listener); return; }
        listeners.add(listener);
    }

    /** The device's first shadow message: thermostats UD1 and UD2 and its version record, MAC first. */
    public static String firstShadow() {
        byte[] ver = new byte[8];
        String[] mac = ADDRESS.split(":");
        for (int i = 0; i < mac.length; i++) ver[i] = (byte) Integer.parseInt(mac[i], 16);
        ver[6] = 2;
        ver[7] = 1;
        String b64 = Base64.getEncoder().encodeToString(ver);
        return "{\"state\":{\"reported\":{\"UD1\":\"" + b64 + "\",\"UD2\":\"" + b64 + "\",\"UDVER\":\"" + b64 + "\"}}}";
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

    private static void configured() {
        String thing = config.get("thing");
        for (Consumer<String> listener : new ArrayList<>(listeners)) listener.accept(thing);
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
