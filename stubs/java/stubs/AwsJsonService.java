// Stands in for: the AWS JSON protocol (1.0 / 1.1) front of a service: X-Amz-Target "Service.Operation",
// a JSON body in, a JSON body or an error ({"__type", "message"}) out.
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AwsJsonService implements HttpHandler {
    /** One operation: the request's JSON in, the result's JSON out. */
    public interface Operation {
        JsonObject call(JsonObject request) throws AwsError;
    }

    private final String contentType;
    private final Map<String, Operation> operations = new ConcurrentHashMap<>();

    /** @param contentType "application/x-amz-json-1.1" or "application/x-amz-json-1.0" */
    public AwsJsonService(String contentType) {
        this.contentType = contentType;
    }

    public AwsJsonService on(String operation, Operation op) {
        operations.put(operation, op);
        return this;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
        String name = target == null ? "" : target.substring(target.indexOf('.') + 1);
        Operation op = operations.get(name);
        String text = Http.body(ex);
        try {
            if (op == null) throw new AwsError("UnknownOperationException", "stand-in has no operation " + target);
            JsonObject req = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            JsonObject res = op.call(req);
            Http.send(ex, 200, contentType, res == null ? "{}" : res.toString());
        } catch (AwsError e) {
            JsonObject err = new JsonObject();
            err.addProperty("__type", e.type);
            err.addProperty("message", e.getMessage());
            ex.getResponseHeaders().set("x-amzn-ErrorType", e.type);
            Http.send(ex, e.status, contentType, err.toString());
        }
    }

    /** The string member {@code name} of {@code o}, or null. */
    public static String str(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }
}
