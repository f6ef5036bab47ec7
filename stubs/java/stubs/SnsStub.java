// Stands in for: Amazon SNS (sns.eu-west-1.amazonaws.com, AWS Query protocol: a form POST with Action=...,
// an XML reply): CreatePlatformEndpoint, which gives one endpoint ARN per platform application and
// push token (the same ARN again for the same token, as SNS does).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SnsStub {
    public static final String HOST = "sns.eu-west-1.amazonaws.com";
    private static final String NS = "http://sns.amazonaws.com/doc/2010-03-31/";
    /** endpoint ARN -> its request (Token, CustomUserData, PlatformApplicationArn) */
    private static final Map<String, Map<String, String>> endpoints = new ConcurrentHashMap<>();

    private SnsStub() { }

    static void register() {
        Stubs.handle(HOST, SnsStub::handle);
    }

    /** The push endpoints created so far: ARN -> "Token", "CustomUserData", "PlatformApplicationArn". */
    public static Map<String, Map<String, String>> endpoints() {
        if (Stubs.delegated(SnsStub.class)) {
            @SuppressWarnings("unchecked")
            Map<String, Map<String, String>> m = (Map<String, Map<String, String>>) Stubs.callRoot(SnsStub.class, "endpoints");
            return m;
        }
        return Map.copyOf(endpoints);
    }

    private static void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : Http.body(ex).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) form.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        String action = form.getOrDefault("Action", "");
        String requestId = UUID.randomUUID().toString();
        if (!action.equals("CreatePlatformEndpoint")) {
            error(ex, 400, "InvalidAction", "The action " + action + " is not valid for this endpoint.", requestId);
            return;
        }
        String app = form.get("PlatformApplicationArn");
        String token = form.get("Token");
        if (app == null || token == null || token.isEmpty()) {
            error(ex, 400, "InvalidParameter", "Invalid parameter: PlatformApplicationArn and Token are required", requestId);
            return;
        }
        String arn = null;
        // SNS also returns an existing ARN, but it answers InvalidParameter when the same token
        // comes back with different CustomUserData or attributes; this stub matches on token and
        // application only and never refuses.
        for (Map.Entry<String, Map<String, String>> e : endpoints.entrySet()) {
            if (token.equals(e.getValue().get("Token")) && app.equals(e.getValue().get("PlatformApplicationArn"))) arn = e.getKey();
        }
        if (arn == null) {
            // SNS builds the ARN from the platform and name of the platform application, while
            // this stub always uses the fixed account and the path GCM/app, whatever
            // PlatformApplicationArn names.
            arn = "arn:aws:sns:eu-west-1:123456789012:endpoint/GCM/app/" + UUID.randomUUID();
            Map<String, String> e = new LinkedHashMap<>();
            e.put("Token", token);
            e.put("CustomUserData", form.getOrDefault("CustomUserData", ""));
            e.put("PlatformApplicationArn", app);
            endpoints.put(arn, Map.copyOf(e));
        }
        Http.send(ex, 200, "text/xml", "<CreatePlatformEndpointResponse xmlns=\"" + NS + "\"><CreatePlatformEndpointResult>"
                + "<EndpointArn>" + arn + "</EndpointArn></CreatePlatformEndpointResult>"
                + "<ResponseMetadata><RequestId>" + requestId + "</RequestId></ResponseMetadata></CreatePlatformEndpointResponse>");
    }

    private static void error(HttpExchange ex, int status, String code, String message, String requestId) throws IOException {
        Http.send(ex, status, "text/xml", "<ErrorResponse xmlns=\"" + NS + "\"><Error><Type>Sender</Type><Code>" + code
                + "</Code><Message>" + message + "</Message></Error><RequestId>" + requestId + "</RequestId></ErrorResponse>");
    }
}
