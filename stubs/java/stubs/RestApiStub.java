// Stands in for: the maker's REST API (BuildConfig.API_BASE_URL on host api.service.example) that
// ImmergasService calls. Every call is a form POST with ACTION, USER, PASS and BUILD; data comes from
// stubs/rest/ (boiler models, anomaly table, manual), registrations are kept in memory.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RestApiStub {
    public static final String HOST = "api.service.example";
    /** The credentials the app's BuildConfig carries. */
    static final String USER = "YOUR_API_USER";
    static final String PASS = "YOUR_API_PASSWORD";
    /** Form field -> record key of a registration (the keys of the app's UserData). */
    private static final List<String> RECORD_FIELDS = List.of("GJRAS1", "GJRAS2", "GJNTEC", "GJCAP", "GJCDNA",
            "GJPROV", "GJEMAI", "GJENT1", "GJENT2", "GJCMAT", "GJTIDI", "GJMAAD", "GJVGAT", "GJVTH1", "GJVTH2", "GJVTH3");
    private static final List<String> REQUIRED = List.of("GJCMAT", "SERIALCHECK", "THINGNAME", "GJRAS1", "GJRAS2",
            "GJNTEC", "GJCAP", "GJCDNA", "GJPROV", "GJEMAI");

    /** Registrations by thing name. */
    private static final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();

    private RestApiStub() { }

    static void register() {
        Stubs.handle(HOST, RestApiStub::handle);
    }

    /** The check code of a serial number, by this stand-in's rule: the weighted sum of its characters modulo 97. */
    public static String checkCode(String serial) {
        int sum = 0;
        String s = serial.toUpperCase();
        for (int i = 0; i < s.length(); i++) sum += (i + 1) * s.charAt(i);
        return String.format("%02d", sum % 97);
    }

    /** The registration kept for {@code thingName}, or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> registration(String thingName) {
        if (Stubs.delegated(RestApiStub.class)) return (Map<String, String>) Stubs.callRoot(RestApiStub.class, "registration", thingName);
        Map<String, String> r = registrations.get(thingName);
        return r == null ? null : new LinkedHashMap<>(r);
    }

    /** Keeps a registration for {@code thingName}, as a phone would have sent it before. */
    public static void addRegistration(String thingName, String serial) {
        if (Stubs.delegated(RestApiStub.class)) { Stubs.callRoot(RestApiStub.class, "addRegistration", thingName, serial); return; }
        Map<String, String> r = new LinkedHashMap<>();
        r.put("GJCMAT", serial);
        registrations.put(thingName, r);
    }

    private static void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            Http.send(ex, 405, "text/plain", "");
            return;
        }
        Map<String, String> form = form(Http.body(ex));
        if (!USER.equals(form.get("USER")) || !PASS.equals(form.get("PASS"))) {
            Http.send(ex, 401, "text/plain", "");
            return;
        }
        if (form.getOrDefault("BUILD", "").isEmpty()) {
            Http.send(ex, 400, "text/plain", "");
            return;
        }
        switch (form.getOrDefault("ACTION", "")) {
            case "BOILER_MODELS": file(ex, "boiler-models.json", "application/json"); break;
            case "ANOMALIES": file(ex, "anomalies.json", "application/json"); break;
            case "MANUAL": file(ex, "manual.pdf", "application/pdf"); break;
            case "CHECK_SERIAL": message(ex, checkSerial(form), null); break;
            case "SEND_USER_DATA": sendUserData(ex, form); break;
            case "WIPE_USER_DATA": wipe(ex, form.getOrDefault("THINGNAME", "")); break;
            default: message(ex, "ERR-99=azione sconosciuta (WF000).", null);
        }
    }

    /** Null when the serial and its check code match, else the refusal. */
    private static String checkSerial(Map<String, String> form) {
        String serial = form.getOrDefault("GJCMAT", "");
        if (!serial.matches("[A-Za-z0-9]{6,20}")) return "ERR-02=matricola non valida (WF010).";
        if (!checkCode(serial).equals(form.getOrDefault("SERIALCHECK", ""))) return "ERR-03=codice di controllo errato (WF011).";
        return null;
    }

    private static void sendUserData(HttpExchange ex, Map<String, String> form) throws IOException {
        for (String field : REQUIRED) {
            if (form.getOrDefault(field, "").trim().isEmpty()) {
                message(ex, "ERR-01=campo obbligatorio mancante " + field + " (WF001).", null);
                return;
            }
        }
        String refusal = checkSerial(form);
        if (refusal == null && !form.get("GJEMAI").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            refusal = "ERR-04=indirizzo e-mail non valido (WF012).";
        }
        String thing = form.get("THINGNAME");
        for (Map.Entry<String, Map<String, String>> e : registrations.entrySet()) {
            if (refusal == null && !e.getKey().equals(thing) && form.get("GJCMAT").equalsIgnoreCase(e.getValue().get("GJCMAT"))) {
                refusal = "ERR-05=matricola gia registrata (WF031).";
            }
        }
        if (refusal != null) {
            message(ex, refusal, null);
            return;
        }
        Map<String, String> record = new LinkedHashMap<>();
        for (String key : RECORD_FIELDS) record.put(key, form.getOrDefault(key, ""));
        record.put("USERNAME", "");
        registrations.put(thing, record);
        message(ex, null, record);
    }

    private static void wipe(HttpExchange ex, String thing) throws IOException {
        Map<String, String> removed = registrations.remove(thing);
        if (removed == null) message(ex, "ERR-08=thing name inesistente (WF024).", null);
        else message(ex, null, removed);
    }

    /** {"msgtext": "OK" or the refusal, "records": the record if any}. */
    private static void message(HttpExchange ex, String refusal, Map<String, String> record) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("msgtext", refusal == null ? "OK" : refusal);
        if (record != null) o.add("records", new Gson().toJsonTree(record));
        Http.send(ex, 200, "application/json", o.toString());
    }

    private static void file(HttpExchange ex, String name, String type) throws IOException {
        byte[] bytes = Files.readAllBytes(Stubs.dir().resolve("rest").resolve(name));
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        if (body.isEmpty()) return form;
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return form;
    }
}
