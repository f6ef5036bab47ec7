// Stands in for: the AWS IoT message broker (MQTT 3.1.1 over TLS on iot-endpoint.example:8883, client
// certificates). The broker is Moquette; this file starts it beside the HTTPS stand-ins with the stand-ins' server key,
// accepts a client only with an ACTIVE certificate that the IoT control plane stand-in issued (signed by
// stubs/tls/ca.p12), and publishes what the shadow stand-in sends. It tells a test which topics a client is
// subscribed to (a device's change is published once; a test waits for the app's subscription first).
package stubs;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.IdentityCipherSuiteFilter;
import io.netty.handler.ssl.JdkSslContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class MqttStub {
    /** Port of the broker (AWS IoT's 8883), -Dstubs.mqttPort to change. */
    public static final int PORT = Integer.getInteger("stubs.mqttPort", 8883);
    private static Server broker;
    /** topic filter -> ids of the connected clients subscribed to it */
    private static final Map<String, Set<String>> subscribers = new ConcurrentHashMap<>();

    private MqttStub() { }

    static void start() throws IOException, java.security.GeneralSecurityException {
        SSLContext ssl = Stubs.serverSslContext(new TrustManager[] {new IssuedCertificates()});
        Properties p = new Properties();
        p.setProperty("host", Stubs.ADDRESS);
        p.setProperty("port", "disabled");
        p.setProperty("websocket_port", "disabled");
        p.setProperty("ssl_port", String.valueOf(PORT));
        p.setProperty("need_client_auth", "true");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.epoll", "false");
        Server s = new Server();
        s.startServer(new MemoryConfig(p), List.of(new Subscriptions()),
                () -> new JdkSslContext(ssl, false, null, IdentityCipherSuiteFilter.INSTANCE, null,
                        ClientAuth.REQUIRE, null, false),
                (clientId, username, password) -> true, new PermitAllAuthorizatorPolicy());
        broker = s;
    }

    /** Publishes {@code payload} (UTF-8) on {@code topic} to the subscribed clients, QoS 0. */
    public static void publish(String topic, String payload) {
        if (Stubs.delegated(MqttStub.class)) { Stubs.callRoot(MqttStub.class, "publish", topic, payload); return; }
        if (broker == null) return;
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                .qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8)))
                .build(), "aws-iot");
    }

    /** Whether a connected client is subscribed to {@code topic} (a filter exactly as it subscribed). */
    public static boolean subscribed(String topic) {
        if (Stubs.delegated(MqttStub.class)) return (Boolean) Stubs.callRoot(MqttStub.class, "subscribed", topic);
        return !subscribers.getOrDefault(topic, Set.of()).isEmpty();
    }

    /** Keeps {@link #subscribers} as clients subscribe, unsubscribe and go. */
    private static final class Subscriptions extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "stubs-subscriptions";
        }

        @Override
        public void onSubscribe(InterceptSubscribeMessage m) {
            subscribers.computeIfAbsent(m.getTopicFilter(), t -> ConcurrentHashMap.newKeySet()).add(m.getClientID());
        }

        @Override
        public void onUnsubscribe(InterceptUnsubscribeMessage m) {
            subscribers.getOrDefault(m.getTopicFilter(), Set.of()).remove(m.getClientID());
        }

        @Override
        public void onDisconnect(InterceptDisconnectMessage m) {
            subscribers.values().forEach(ids -> ids.remove(m.getClientID()));
        }

        @Override
        public void onConnectionLost(InterceptConnectionLostMessage m) {
            subscribers.values().forEach(ids -> ids.remove(m.getClientID()));
        }

        @Override
        public void onSessionLoopError(Throwable error) {
        }
    }

    /** Trusts a client certificate that chains to the stand-ins' CA and that the IoT stand-in holds ACTIVE. */
    private static final class IssuedCertificates implements X509TrustManager {
        private final X509Certificate ca;

        IssuedCertificates() throws IOException, java.security.GeneralSecurityException {
            ca = (X509Certificate) Stubs.keyStore("ca.p12").getCertificate("ca");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0) throw new CertificateException("no client certificate");
            try {
                chain[0].checkValidity();
                chain[0].verify(ca.getPublicKey());
            } catch (java.security.GeneralSecurityException e) {
                throw new CertificateException("not signed by the stand-ins' CA", e);
            }
            if (!"ACTIVE".equals(IotControlStub.certificateStatus(IotControlStub.certificateId(chain[0])))) {
                throw new CertificateException("certificate is not ACTIVE in AWS IoT");
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("server certificates are not checked here");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[] {ca};
        }
    }
}
