// Stands in for: Google Play services' GCM client library (com.google.android.gms:play-services-gcm), as
// far as the app uses it: the scope of a GCM token (see ../iid/InstanceID.java).
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    /** The scope of a token by which a sender reaches the app through GCM. */
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
