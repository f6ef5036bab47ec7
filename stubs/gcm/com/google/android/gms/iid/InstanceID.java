// Stands in for: Google Play services' GCM client library (com.google.android.gms:play-services-gcm,
// which no registry here serves), as far as the app uses it: InstanceID, the app's identity on this
// phone, and the push token it gets for a sender (InstanceID.getInstance(Context), getToken). A token is
// made on first use and kept, one per sender and scope for each phone (the app's Application: under
// Robolectric each test starts a new one). build/android.sh compiles this folder with the Android libraries.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class InstanceID {
    /** application context (the phone's app) -> its instance */
    private static final Map<Context, InstanceID> instances = new WeakHashMap<>();
    /** sender and scope -> token */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private InstanceID() { }

    /** The instance of the app that {@code context} belongs to. */
    public static synchronized InstanceID getInstance(Context context) {
        return instances.computeIfAbsent(context.getApplicationContext(), c -> new InstanceID());
    }

    /** The token by which {@code authorizedEntity} (a sender id) reaches this app for {@code scope}. */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        return tokens.computeIfAbsent(authorizedEntity + "\n" + scope, k -> "push-" + UUID.randomUUID());
    }
}
