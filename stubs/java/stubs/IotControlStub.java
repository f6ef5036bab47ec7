// Stands in for: the AWS IoT control plane (iot.eu-west-1.amazonaws.com, REST JSON): CreateKeysAndCertificate
// (a new RSA key pair and an X.509 certificate signed by the stand-ins' CA, stubs/tls/ca.p12),
// UpdateCertificate, DeleteCertificate, AttachPrincipalPolicy, AttachPolicy, CreateThing, DeleteThing.
// The status of the certificates it issued is kept for the MQTT stand-in to check.
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IotControlStub {
    public static final String HOST = "iot.eu-west-1.amazonaws.com";
    private static final String ARN = "arn:aws:iot:eu-west-1:123456789012:";
    /** Policies that exist in the stood-in account (-Dstubs.iotPolicies, comma-separated). */
    private static final Set<String> policies = Set.of(System.getProperty("stubs.iotPolicies", "test_policy").split(","));

    private static final Map<String, String> certificateStatus = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> things = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private IotControlStub() { }

    static void register() {
        Stubs.handle(HOST, IotControlStub::handle);
    }

    // --- what the MQTT stand-in and the gateway read ---

    /** ACTIVE, INACTIVE, REVOKED... of an issued certificate, or null if unknown or deleted. */
    public static String certificateStatus(String certificateId) {
        if (Stubs.delegated(IotControlStub.class)) return (String) Stubs.callRoot(IotControlStub.class, "certificateStatus", certificateId);
        return certificateStatus.get(certificateId);
    }

    /** The id AWS IoT gives a certificate: the SHA-256 of its DER, in hex. */
    public static String certificateId(X509Certificate cert) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- REST ---

    private static final Pattern KEYS = Pattern.compile("/keys-and-certificate");
    private static final Pattern CERT = Pattern.compile("/certificates/([^/]+)");
    private static final Pattern PRINCIPAL_POLICY = Pattern.compile("/principal-policies/([^/]+)");
    private static final Pattern TARGET_POLICY = Pattern.compile("/target-policies/([^/]+)");
    private static final Pattern THING = Pattern.compile("/things/([^/]+)");

    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Http.query(ex);
        String body = Http.body(ex);
        JsonObject req = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        Matcher m;
        try {
            JsonObject res;
            if (method.equals("POST") && KEYS.matcher(path).matches()) {
                res = createKeysAndCertificate("true".equals(q.get("setAsActive")));
            } else if (method.equals("PUT") && (m = CERT.matcher(path)).matches()) {
                res = updateCertificate(m.group(1), q.get("newStatus"));
            } else if (method.equals("DELETE") && (m = CERT.matcher(path)).matches()) {
                res = deleteCertificate(m.group(1));
            } else if (method.equals("PUT") && (m = PRINCIPAL_POLICY.matcher(path)).matches()) {
                res = attach(m.group(1), ex.getRequestHeaders().getFirst("x-amzn-iot-principal"));
            } else if (method.equals("PUT") && (m = TARGET_POLICY.matcher(path)).matches()) {
                res = attach(m.group(1), AwsJsonService.str(req, "target"));
            } else if (method.equals("POST") && (m = THING.matcher(path)).matches()) {
                res = createThing(m.group(1));
            } else if (method.equals("DELETE") && (m = THING.matcher(path)).matches()) {
                things.remove(m.group(1));
                res = new JsonObject();
            } else {
                throw new AwsError(404, "UnknownOperationException", "stand-in has no " + method + " " + path);
            }
            Http.send(ex, 200, "application/json", res.toString());
        } catch (AwsError e) {
            JsonObject err = new JsonObject();
            err.addProperty("__type", e.type);         // the SDK reads the type here: it finds no
            err.addProperty("message", e.getMessage()); // x-amzn-ErrorType after the server's re-casing
            ex.getResponseHeaders().set("x-amzn-ErrorType", e.type);
            Http.send(ex, e.status, "application/json", err.toString());
        }
    }

    private static JsonObject createKeysAndCertificate(boolean active) throws IOException {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048, random);
            KeyPair pair = gen.generateKeyPair();
            X509Certificate cert = issue(pair);
            String id = certificateId(cert);
            certificateStatus.put(id, active ? "ACTIVE" : "INACTIVE");
            JsonObject keys = new JsonObject();
            keys.addProperty("PublicKey", pem("PUBLIC KEY", pair.getPublic().getEncoded()));
            byte[] pkcs1 = PrivateKeyInfo.getInstance(pair.getPrivate().getEncoded()).parsePrivateKey()
                    .toASN1Primitive().getEncoded();
            keys.addProperty("PrivateKey", pem("RSA PRIVATE KEY", pkcs1));
            JsonObject res = new JsonObject();
            res.addProperty("certificateArn", ARN + "cert/" + id);
            res.addProperty("certificateId", id);
            res.addProperty("certificatePem", pem("CERTIFICATE", cert.getEncoded()));
            res.add("keyPair", keys);
            return res;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** A client certificate for {@code pair}, signed by the CA in stubs/tls/ca.p12, valid 50 years. */
    private static X509Certificate issue(KeyPair pair) throws IOException, java.security.GeneralSecurityException {
        KeyStore caStore = Stubs.keyStore("ca.p12");
        PrivateKey caKey = (PrivateKey) caStore.getKey("ca", Stubs.TLS_PASSWORD.toCharArray());
        X509Certificate caCert = (X509Certificate) caStore.getCertificate("ca");
        AlgorithmIdentifier sha256Rsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        long now = System.currentTimeMillis();
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(new BigInteger(127, random)));
        tbs.setSignature(sha256Rsa);
        tbs.setIssuer(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()));
        tbs.setStartDate(new Time(new Date(now - 60_000)));
        tbs.setEndDate(new Time(new Date(now + 50L * 365 * 24 * 3600 * 1000)));
        tbs.setSubject(new X500Name("CN=AWS IoT Certificate"));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        tbs.setExtensions(new Extensions(new Extension(Extension.basicConstraints, true,
                new BasicConstraints(false).getEncoded())));
        TBSCertificate t = tbs.generateTBSCertificate();
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(caKey);
        sig.update(t.getEncoded());
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(t);
        v.add(sha256Rsa);
        v.add(new DERBitString(sig.sign()));
        byte[] der = new DERSequence(v).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /**
     * Any newStatus text is stored as given, unlike AWS IoT, which accepts only its certificate
     * status values such as ACTIVE, INACTIVE or REVOKED.
     */
    private static JsonObject updateCertificate(String id, String status) throws AwsError {
        if (!certificateStatus.containsKey(id)) throw notFound("certificate", id);
        if (status == null) throw new AwsError("InvalidRequestException", "newStatus is required");
        certificateStatus.put(id, status);
        return new JsonObject();
    }

    private static JsonObject deleteCertificate(String id) throws AwsError {
        String status = certificateStatus.get(id);
        if (status == null) throw notFound("certificate", id);
        if (status.equals("ACTIVE")) {
            throw new AwsError(409, "CertificateStateException", "Certificate must be deactivated (not ACTIVE) before deletion.");
        }
        certificateStatus.remove(id);
        return new JsonObject();
    }

    /**
     * Unlike AWS IoT, attaching records nothing: it only checks that a principal is given, that
     * the policy is in the configured set and, for a certificate ARN, that the certificate was
     * issued here, so no later call can see or depend on the attachment.
     */
    private static JsonObject attach(String policy, String principal) throws AwsError {
        if (principal == null || principal.isEmpty()) throw new AwsError("InvalidRequestException", "principal/target is required");
        if (!policies.contains(policy)) throw notFound("policy", policy);
        if (principal.startsWith(ARN + "cert/") && !certificateStatus.containsKey(principal.substring((ARN + "cert/").length()))) {
            throw notFound("certificate", principal);
        }
        return new JsonObject();
    }

    private static JsonObject createThing(String name) {
        return things.computeIfAbsent(name, n -> {
            JsonObject t = new JsonObject();
            t.addProperty("thingName", n);
            t.addProperty("thingArn", ARN + "thing/" + n);
            t.addProperty("thingId", UUID.randomUUID().toString());
            return t;
        }).deepCopy();
    }

    private static AwsError notFound(String what, String name) {
        return new AwsError(404, "ResourceNotFoundException", "The " + what + " " + name + " does not exist");
    }

    private static String pem(String type, byte[] der) {
        String b64 = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der);
        return "-----BEGIN " + type + "-----\n" + b64 + "\n-----END " + type + "-----\n";
    }
}
