// Stands in for: the AWS IoT data plane's classic device shadows (iot-endpoint.example, or the
// AWS-shaped iot-endpoint-ats.iot.eu-west-1.amazonaws.com that the MQTT client can parse; REST:
// GET / POST / DELETE /things/{thing}/shadow). An update merges state.desired / state.reported (a null
// removes a key or a whole section), stamps metadata, bumps the version and, as AWS IoT does, publishes
// the accepted document on $aws/things/{thing}/shadow/update/accepted (MqttStub). After a desired
// update the gateway behind the thing answers (GatewayStub), a second later.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IotDataStub {
    public static final String HOST = "iot-endpoint.example";
    /** The same endpoint in the form AWS gives it (AWSIotMqttManager reads the region from it). */
    public static final String ATS_HOST = "iot-endpoint-ats.iot.eu-west-1.amazonaws.com";
    private static final Pattern SHADOW = Pattern.compile("/things/([^/]+)/shadow");
    /** thing -> {"state":{...},"metadata":{...},"version":n} */
    private static final Map<String, JsonObject> shadows = new ConcurrentHashMap<>();

    /** How long the gateway takes to answer a desired update (-Dstubs.deviceAnswerMillis). */
    private static final long ANSWER_MILLIS = Long.getLong("stubs.deviceAnswerMillis", 1000);
    private static final ScheduledExecutorService DEVICES = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stubs-gateways");
        t.setDaemon(true);
        return t;
    });

    private IotDataStub() { }

    static void register() {
        Stubs.handle(HOST, IotDataStub::handle);
        Stubs.handle(ATS_HOST, IotDataStub::handle);
    }

    /** The shadow document of {@code thing} as GetThingShadow returns it, or null if it has none. */
    public static String shadow(String thing) {
        if (Stubs.delegated(IotDataStub.class)) return (String) Stubs.callRoot(IotDataStub.class, "shadow", thing);
        synchronized (shadows) {
            JsonObject doc = shadows.get(thing);
            if (doc == null) return null;
            JsonObject out = doc.deepCopy();
            out.addProperty("timestamp", now());
            return out.toString();
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String body = Http.body(ex);
        Matcher m = SHADOW.matcher(ex.getRequestURI().getPath());
        JsonObject desired = null;
        String thing = null;
        try {
            if (!m.matches()) throw new AwsError(404, "UnknownOperationException", "stand-in has no " + ex.getRequestURI().getPath());
            thing = m.group(1);
            String res;
            switch (ex.getRequestMethod()) {
                case "GET":
                    res = shadow(thing);
                    if (res == null) throw notFound(thing);
                    break;
                case "POST": {
                    JsonElement req = body.isBlank() ? null : JsonParser.parseString(body);
                    if (req == null || !req.isJsonObject() || !req.getAsJsonObject().has("state")
                            || !req.getAsJsonObject().get("state").isJsonObject()) {
                        throw new AwsError("InvalidRequestException", "Missing required node: state");
                    }
                    JsonObject state = req.getAsJsonObject().getAsJsonObject("state");
                    JsonObject accepted = update(thing, state);
                    if (req.getAsJsonObject().has("clientToken")) accepted.add("clientToken", req.getAsJsonObject().get("clientToken"));
                    if (state.has("desired") && state.get("desired").isJsonObject()) desired = state.getAsJsonObject("desired");
                    res = accepted.toString();
                    break;
                }
                case "DELETE": {
                    JsonObject doc = shadows.remove(thing);
                    if (doc == null) throw notFound(thing);
                    JsonObject r = new JsonObject();
                    r.add("version", doc.get("version"));
                    r.addProperty("timestamp", now());
                    res = r.toString();
                    break;
                }
                default:
                    throw new AwsError(405, "MethodNotAllowedException", ex.getRequestMethod());
            }
            Http.send(ex, 200, "application/json", res);
        } catch (AwsError e) {
            JsonObject err = new JsonObject();
            err.addProperty("__type", e.type);
            err.addProperty("message", e.getMessage());
            ex.getResponseHeaders().set("x-amzn-ErrorType", e.type);
            Http.send(ex, e.status, "application/json", err.toString());
        }
        if (desired != null) {                  // the device answers a moment after the reply, as one at home does
            String t = thing;
            JsonObject d = desired;
            DEVICES.schedule(() -> GatewayStub.desired(t, d), ANSWER_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Applies {@code state} ({"desired":{...}} and/or {"reported":{...}}) to the shadow of {@code thing},
     * publishes the accepted document and returns it.
     */
    static JsonObject update(String thing, JsonObject state) {
        synchronized (shadows) {
            long now = now();
            JsonObject doc = shadows.computeIfAbsent(thing, t -> {
                JsonObject d = new JsonObject();
                d.add("state", new JsonObject());
                d.add("metadata", new JsonObject());
                d.addProperty("version", 0);
                return d;
            });
            JsonObject meta = new JsonObject();
            for (String section : new String[] {"desired", "reported"}) {
                if (!state.has(section)) continue;
                JsonObject st = doc.getAsJsonObject("state");
                JsonObject md = doc.getAsJsonObject("metadata");
                if (!state.get(section).isJsonObject()) {
                    st.remove(section);
                    md.remove(section);
                    continue;
                }
                if (!st.has(section)) st.add(section, new JsonObject());
                if (!md.has(section)) md.add(section, new JsonObject());
                JsonObject changed = new JsonObject();
                merge(st.getAsJsonObject(section), md.getAsJsonObject(section), state.getAsJsonObject(section), changed, now);
                meta.add(section, changed);
            }
            long version = doc.get("version").getAsLong() + 1;
            doc.addProperty("version", version);
            JsonObject accepted = new JsonObject();
            accepted.add("state", state.deepCopy());
            accepted.add("metadata", meta);
            accepted.addProperty("version", version);
            accepted.addProperty("timestamp", now);
            MqttStub.publish("$aws/things/" + thing + "/shadow/update/accepted", accepted.toString());
            return accepted;
        }
    }

    private static void merge(JsonObject into, JsonObject metaInto, JsonObject change, JsonObject metaChange, long now) {
        for (Map.Entry<String, JsonElement> e : change.entrySet()) {
            String k = e.getKey();
            JsonElement v = e.getValue();
            if (v.isJsonNull()) {
                into.remove(k);
                metaInto.remove(k);
                metaChange.add(k, stamp(v, now));
            } else if (v.isJsonObject() && into.has(k) && into.get(k).isJsonObject()) {
                if (!metaInto.has(k) || !metaInto.get(k).isJsonObject()) metaInto.add(k, new JsonObject());
                JsonObject sub = new JsonObject();
                merge(into.getAsJsonObject(k), metaInto.getAsJsonObject(k), v.getAsJsonObject(), sub, now);
                metaChange.add(k, sub);
            } else {
                into.add(k, v.deepCopy());
                metaInto.add(k, stamp(v, now));
                metaChange.add(k, stamp(v, now));
            }
        }
    }

    /** Metadata of a value: {"timestamp":now}, or the same for each member of an object. */
    private static JsonObject stamp(JsonElement v, long now) {
        JsonObject m = new JsonObject();
        if (v.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet()) m.add(e.getKey(), stamp(e.getValue(), now));
        } else {
            m.addProperty("timestamp", now);
        }
        return m;
    }

    /** The reported state of {@code thing} (a copy), or an empty object. */
    static JsonObject reported(String thing) {
        synchronized (shadows) {
            JsonObject doc = shadows.get(thing);
            JsonObject st = doc == null ? null : doc.getAsJsonObject("state");
            return st != null && st.has("reported") ? st.getAsJsonObject("reported").deepCopy() : new JsonObject();
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static AwsError notFound(String thing) {
        return new AwsError(404, "ResourceNotFoundException", "No shadow exists with name: '" + thing + "'");
    }
}
