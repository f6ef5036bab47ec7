// Stands in for: the phone's push messaging client (the platform's token service). The app asks
// com.raltetec.service.PushClient for its token; Stubs.start() names this class in the setting
// raltetec.pushClient. Each sender gets one token per JVM (one phone).
package stubs;

import com.raltetec.service.PushClient;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PushStub implements PushClient {
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    static void register() {
        System.setProperty(PushClient.SETTING, PushStub.class.getName());
    }

    @Override
    public String getToken(String senderId) {
        return token(senderId);
    }

    /** The token of this phone for {@code senderId}, made on first use. */
    public static String token(String senderId) {
        if (Stubs.delegated(PushStub.class)) return (String) Stubs.callRoot(PushStub.class, "token", senderId);
        return tokens.computeIfAbsent(senderId, s -> "push-" + UUID.randomUUID());
    }
}
