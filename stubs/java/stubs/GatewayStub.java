// Stands in for: the gateway behind a thing's shadow and its thermostats (UD1..UD3). It reports a
// realistic first shadow (seed), answers the app's desired updates the way the device does (a union
// block's settable fields and its mode are taken over, "" asks for a republish, "-" removes the
// thermostat, other keys are copied) and pushes device-side changes (a new ambient temperature...).
// Block layouts: union UDx (>= 63 bytes, little-endian, temperatures in tenths of a degree), chrono
// UDx_C (112 bytes) and UDVER (50 bytes), as IotMessageParser decodes them.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GatewayStub {
    /** Union block bytes the app writes and the thermostat takes over (temperatures, settings, away). */
    private static final int[] SETTABLE = {2, 3, 8, 9, 13, 20, 26, 27, 38, 39, 48, 49, 50, 51, 52, 53, 54, 56, 57, 58, 59, 60, 62};
    private static final String[] MODES = {"OFF", "HEATING", "SUMMER", "WINTER", "COOLING"};
    /** thing -> desired updates that asked it to republish */
    private static final Map<String, Integer> republishes = new ConcurrentHashMap<>();

    private GatewayStub() { }

    /**
     * Reports a first shadow for {@code thing}: UD1 a thermostat in WINTER mode (ambient 20.5, set
     * 21.0, outside 8.5, burner on), a weekly schedule, UD2/UD3 empty, UDVER model 700 near Milan.
     */
    public static void seed(String thing) {
        if (Stubs.delegated(GatewayStub.class)) { Stubs.callRoot(GatewayStub.class, "seed", thing); return; }
        ByteBuffer u = le(100);
        u.putShort(0, (short) 205).putShort(2, (short) 210).putShort(4, (short) 85).putShort(6, (short) 200);
        u.put(8, (byte) 1).put(9, (byte) 1).put(12, (byte) 2).put(15, (byte) 3).put(19, (byte) 0x10).put(20, (byte) 45);
        u.put(22, (byte) 0x01).put(23, (byte) 0x10).putShort(26, (short) 160).putShort(38, (short) 450);
        u.put(40, (byte) 25).put(41, (byte) 80).put(42, (byte) 35).put(43, (byte) 60).put(44, (byte) 7).put(45, (byte) 2);
        u.putShort(48, (short) 450).putShort(50, (short) 350).put(52, (byte) 25).put(53, (byte) -5).put(55, (byte) 10);
        u.putShort(56, (short) 300).put(60, (byte) 8);
        for (int i = 68; i <= 82; i++) u.put(i, (byte) 0xFF);
        flame(u.array());

        ByteBuffer c = le(112);
        byte[] week = {2, 1, 1, 1, 1, 1, 2};                     // Sunday first
        for (int d = 0; d < 7; d++) c.put(d, week[d]);
        int[][][] presets = {
            {{24, 32, 210}, {32, 68, 170}, {68, 88, 205}, {88, 92, 180}},      // working day
            {{28, 40, 210}, {40, 60, 200}, {60, 88, 210}, {88, 92, 180}},      // weekend
            {{24, 92, 200}, {92, 92, 200}, {92, 92, 200}, {92, 92, 200}},      // one range: the others empty at 23:00
            {{24, 92, 190}, {92, 92, 190}, {92, 92, 190}, {92, 92, 190}}};
        for (int p = 0; p < 4; p++) {
            for (int s = 0; s < 4; s++) {
                int at = 16 * (p + 1) + 4 * s;
                c.put(at, (byte) presets[p][s][0]).put(at + 1, (byte) presets[p][s][1]).putShort(at + 2, (short) presets[p][s][2]);
            }
        }

        ByteBuffer v = le(50);
        v.putShort(10, (short) 700).putFloat(16, 45.4642f).putFloat(20, 9.19f);

        JsonObject reported = new JsonObject();
        reported.addProperty("UD1", b64(u.array()));
        reported.addProperty("UD1_C", b64(c.array()));
        reported.addProperty("UD2", "");
        reported.addProperty("UD3", "");
        reported.addProperty("UDVER", b64(v.array()));
        publish(thing, reported);
    }

    /**
     * Reports a change from the device side, e.g. {"UD1":{"ambient":23.5}}. A union key (UD1..UD3)
     * may hold an object of fields changed in its current block: ambient, set, external (degrees),
     * mode (OFF, HEATING, SUMMER, WINTER, COOLING or 0..4), alarm (code), flame (true/false), away
     * (0 off, 1 manual, 2 location), active (true/false: the active mode that offers remote
     * assistance); any other value is reported as given. An object for an empty slot is a new
     * thermostat there.
     */
    public static void report(String thing, String json) {
        if (Stubs.delegated(GatewayStub.class)) { Stubs.callRoot(GatewayStub.class, "report", thing, json); return; }
        JsonObject change = JsonParser.parseString(json).getAsJsonObject();
        JsonObject current = IotDataStub.reported(thing);
        JsonObject schedules = new JsonObject();
        for (Map.Entry<String, JsonElement> e : change.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            String was = current.has(e.getKey()) ? current.get(e.getKey()).getAsString() : "";
            byte[] b = Base64.getMimeDecoder().decode(was);
            if (b.length == 0) {                                 // a thermostat joins the free slot, schedule blank
                b = new byte[100];
                schedules.addProperty(e.getKey() + "_C", b64(new byte[112]));
            }
            ByteBuffer u = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            JsonObject f = e.getValue().getAsJsonObject();
            if (f.has("ambient")) u.putShort(0, tenths(f, "ambient"));
            if (f.has("set")) u.putShort(2, tenths(f, "set"));
            if (f.has("external")) u.putShort(4, tenths(f, "external"));
            if (f.has("mode")) u.put(15, mode(f.get("mode").getAsString()));
            if (f.has("alarm")) u.putShort(16, f.get("alarm").getAsShort());
            if (f.has("away")) b[19] = (byte) (b[19] & 0x9F | (f.get("away").getAsInt() & 3) << 5);
            if (f.has("active")) b[18] = (byte) (f.get("active").getAsBoolean() ? b[18] | 0x40 : b[18] & ~0x40);
            if (f.has("flame")) b[22] = (byte) (f.get("flame").getAsBoolean() ? b[22] | 0x40 : b[22] & ~0x40);
            else flame(b);
            change.addProperty(e.getKey(), b64(b));
        }
        schedules.entrySet().forEach(e -> change.add(e.getKey(), e.getValue()));
        publish(thing, change);
    }

    /** One line per thermostat of {@code thing}: temperatures, mode, burner, away mode, phones out of range (bits), alarm. */
    public static String summary(String thing) {
        if (Stubs.delegated(GatewayStub.class)) return (String) Stubs.callRoot(GatewayStub.class, "summary", thing);
        JsonObject reported = IotDataStub.reported(thing);
        StringBuilder out = new StringBuilder();
        for (String key : new String[] {"UD1", "UD2", "UD3"}) {
            String v = reported.has(key) && reported.get(key).isJsonPrimitive() ? reported.get(key).getAsString() : "";
            byte[] b = Base64.getMimeDecoder().decode(v);
            if (b.length < 63) continue;
            ByteBuffer u = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            out.append(String.format("  %s ambient %.1f set %.1f external %.1f mode %s flame %s away %d phones out %d alarm %d%n", key,
                    (u.getShort(0) & 0xFFFF) / 10.0, (u.getShort(2) & 0xFFFF) / 10.0, u.getShort(4) / 10.0,
                    b[15] >= 0 && b[15] < MODES.length ? MODES[b[15]] : String.valueOf(b[15]),
                    (b[22] & 0x40) != 0 ? "on" : "off", b[19] >> 5 & 3, b[59] & 3, u.getShort(16) & 0xFFFF));
        }
        return out.toString();
    }

    /** How many desired updates have asked {@code thing} to republish ("" for a key) and been answered. */
    public static int republishes(String thing) {
        if (Stubs.delegated(GatewayStub.class)) return (Integer) Stubs.callRoot(GatewayStub.class, "republishes", thing);
        return republishes.getOrDefault(thing, 0);
    }

    private static void publish(String thing, JsonObject reported) {
        JsonObject state = new JsonObject();
        state.add("reported", reported);
        IotDataStub.update(thing, state);
    }

    /** The device's answer to the app's desired update: the resulting values, reported. */
    static void desired(String thing, JsonObject desired) {
        JsonObject current = IotDataStub.reported(thing);
        JsonObject out = new JsonObject();
        boolean republish = false;
        for (Map.Entry<String, JsonElement> e : desired.entrySet()) {
            String key = e.getKey();
            JsonElement v = e.getValue();
            if (v.isJsonNull()) continue;
            String s = v.isJsonPrimitive() ? v.getAsString() : null;
            if ("".equals(s)) {                                  // republish what the device has
                republish = true;
                if (current.has(key)) out.add(key, current.get(key));
            } else if ("-".equals(s)) {                          // thermostat removed
                out.addProperty(key, "");
            } else if (key.matches("UD[1-3]") && s != null && current.has(key)) {
                out.addProperty(key, union(current.get(key).getAsString(), s));
            } else {
                out.add(key, v);
            }
        }
        // each answer carries the version block too: the app keeps a UDx with its UDx_C as the whole shadow
        if (out.size() > 0 && !out.has("UDVER") && current.has("UDVER")) out.add("UDVER", current.get("UDVER"));
        if (republish) republishes.merge(thing, 1, Integer::sum);
        if (out.size() > 0) publish(thing, out);
    }

    /** The thermostat's block after the app wrote {@code written} over {@code had}. */
    private static String union(String had, String written) {
        byte[] w = Base64.getMimeDecoder().decode(written);
        byte[] b = Base64.getMimeDecoder().decode(had);
        if (b.length < 63 || w.length < 63) return written;
        for (int i : SETTABLE) b[i] = w[i];
        int mode = w[15] & 0xFF;
        b[15] = (byte) (mode >= 0xFB ? 0xFF - mode : mode);      // the app writes 0xFF - mode
        b[19] = (byte) (b[19] & 0x9F | w[19] & 0x60);            // away mode bits
        b[22] = (byte) (b[22] & ~0x03 | w[22] & 0x03);           // docking (chrono) bits
        flame(b);
        return b64(b);
    }

    /** The burner (byte 22 bit 6) is on when heating (HEATING/WINTER) and the set point is above ambient. */
    private static void flame(byte[] b) {
        ByteBuffer u = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        boolean heating = (b[15] == 1 || b[15] == 3) && (u.getShort(2) & 0xFFFF) > (u.getShort(0) & 0xFFFF);
        b[22] = (byte) (heating ? b[22] | 0x40 : b[22] & ~0x40);
    }

    private static byte mode(String m) {
        for (int i = 0; i < MODES.length; i++) if (MODES[i].equalsIgnoreCase(m) || String.valueOf(i).equals(m)) return (byte) i;
        throw new IllegalArgumentException("mode is one of OFF, HEATING, SUMMER, WINTER, COOLING");
    }

    private static short tenths(JsonObject f, String name) {
        return (short) Math.round(f.get(name).getAsDouble() * 10);
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }
}
