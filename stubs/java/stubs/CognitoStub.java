// Stands in for: the Cognito user pool (cognito-idp.eu-west-1.amazonaws.com, AWS JSON 1.1,
// X-Amz-Target AWSCognitoIdentityProviderService.*): sign-up with an e-mailed code, confirmation,
// sign-in by SRP-6a that checks the password, token refresh, user details, forgot password, global
// sign-out. Codes "sent by e-mail" are read by a run with confirmationCode / passwordResetCode.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps users, pending SRP challenges and issued tokens in static in-memory maps shared by every
 * request, so they last only as long as the process. Each operation looks up a user by lower-cased
 * name or by token, then checks a code or the SRP password claim. On sign-in it issues id and
 * access tokens, plus a refresh token after a password login; GlobalSignOut drops all three kinds
 * for a user.
 */
public final class CognitoStub {
    public static final String HOST = "cognito-idp.eu-west-1.amazonaws.com";

    private static final class User {
        final String username;
        final String sub = UUID.randomUUID().toString();
        final Map<String, String> attributes = new LinkedHashMap<>();
        volatile String password;
        volatile boolean confirmed;
        volatile String confirmationCode;
        volatile String resetCode;

        User(String username) {
            this.username = username;
        }
    }

    /** A PASSWORD_VERIFIER challenge under way, found again by its secret block. */
    private static final class Challenge {
        final User user;
        final BigInteger a, b, bigB, salt, v;
        final long created = System.currentTimeMillis();

        Challenge(User user, BigInteger a, BigInteger b, BigInteger bigB, BigInteger salt, BigInteger v) {
            this.user = user;
            this.a = a;
            this.b = b;
            this.bigB = bigB;
            this.salt = salt;
            this.v = v;
        }
    }

    private static final Map<String, User> users = new ConcurrentHashMap<>();          // by lower-case name
    private static final Map<String, Challenge> challenges = new ConcurrentHashMap<>(); // by secret block
    private static final Map<String, User> accessTokens = new ConcurrentHashMap<>();
    private static final Map<String, User> idTokens = new ConcurrentHashMap<>();
    private static final Map<String, User> refreshTokens = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    /** The pool id the app's CognitoUserPool was made with: SRP mixes the part after its "_" into the password's verifier. */
    private static final String userPoolId = System.getProperty("stubs.userPoolId", "<USER_POOL_ID>");
    /** Lifetime of the id and access tokens it issues. */
    private static final long tokenSeconds = Long.getLong("stubs.tokenSeconds", 3600);

    private CognitoStub() { }

    static void register() {
        Stubs.handleTarget("AWSCognitoIdentityProviderService", new AwsJsonService("application/x-amz-json-1.1")
                .on("SignUp", CognitoStub::signUp)
                .on("ConfirmSignUp", CognitoStub::confirmSignUp)
                .on("ResendConfirmationCode", CognitoStub::resendConfirmationCode)
                .on("InitiateAuth", CognitoStub::initiateAuth)
                .on("RespondToAuthChallenge", CognitoStub::respondToAuthChallenge)
                .on("GetUser", CognitoStub::getUser)
                .on("ForgotPassword", CognitoStub::forgotPassword)
                .on("ConfirmForgotPassword", CognitoStub::confirmForgotPassword)
                .on("GlobalSignOut", CognitoStub::globalSignOut));
    }

    // --- what a run or test reads and sets ---

    /** The last sign-up confirmation code e-mailed to {@code username}, or null. */
    public static String confirmationCode(String username) {
        if (Stubs.delegated(CognitoStub.class)) return (String) Stubs.callRoot(CognitoStub.class, "confirmationCode", username);
        User u = users.get(key(username));
        return u == null ? null : u.confirmationCode;
    }

    /** The last forgot-password code e-mailed to {@code username}, or null. */
    public static String passwordResetCode(String username) {
        if (Stubs.delegated(CognitoStub.class)) return (String) Stubs.callRoot(CognitoStub.class, "passwordResetCode", username);
        User u = users.get(key(username));
        return u == null ? null : u.resetCode;
    }

    /** A user already signed up and confirmed, as if made through the app. */
    public static void addConfirmedUser(String username, String password, String email, String givenName) {
        if (Stubs.delegated(CognitoStub.class)) {
            Stubs.callRoot(CognitoStub.class, "addConfirmedUser", username, password, email, givenName);
            return;
        }
        User u = new User(username);
        u.password = password;
        u.confirmed = true;
        if (email != null) u.attributes.put("email", email);
        if (givenName != null) u.attributes.put("given_name", givenName);
        users.put(key(username), u);
    }

    /** The sub of a live id token this pool issued, or null (used by the identity pool stand-in). */
    public static String idTokenSub(String idToken) {
        if (Stubs.delegated(CognitoStub.class)) return (String) Stubs.callRoot(CognitoStub.class, "idTokenSub", idToken);
        User u = idTokens.get(idToken);
        if (u == null) return null;
        JsonObject claims = claims(idToken);
        return claims != null && claims.get("exp").getAsLong() * 1000 > System.currentTimeMillis() ? u.sub : null;
    }

    // --- operations ---

    private static JsonObject signUp(JsonObject req) throws AwsError {
        // ClientId is never checked in any operation here, and neither is a SECRET_HASH, which a
        // real pool requires for an app client that has a secret.
        String username = need(req, "Username");
        String password = need(req, "Password");
        if (users.containsKey(key(username))) throw new AwsError("UsernameExistsException", "User already exists");
        // Only the length is checked here, whereas a real user pool applies its whole configured
        // password policy, character classes included.
        if (password.length() < 8) {
            throw new AwsError("InvalidPasswordException", "Password did not conform with policy: Password not long enough");
        }
        User u = new User(username);
        u.password = password;
        if (req.has("UserAttributes")) {
            for (JsonElement e : req.getAsJsonArray("UserAttributes")) {
                JsonObject a = e.getAsJsonObject();
                u.attributes.put(AwsJsonService.str(a, "Name"), AwsJsonService.str(a, "Value"));
            }
        }
        u.confirmationCode = code();
        users.put(key(username), u);
        JsonObject res = new JsonObject();
        res.addProperty("UserConfirmed", false);
        res.addProperty("UserSub", u.sub);
        res.add("CodeDeliveryDetails", delivery(u));
        return res;
    }

    private static JsonObject confirmSignUp(JsonObject req) throws AwsError {
        User u = user(req, "Username/client id combination not found.");
        if (u.confirmed) throw new AwsError("NotAuthorizedException", "User cannot be confirmed. Current status is CONFIRMED");
        // Codes here never expire, unlike a real pool's confirmation and reset codes, which lapse
        // after a set time.
        if (!need(req, "ConfirmationCode").equals(u.confirmationCode)) {
            throw new AwsError("CodeMismatchException", "Invalid verification code provided, please try again.");
        }
        u.confirmed = true;
        u.confirmationCode = null;
        return new JsonObject();
    }

    private static JsonObject resendConfirmationCode(JsonObject req) throws AwsError {
        User u = user(req, "Username/client id combination not found.");
        if (u.confirmed) throw new AwsError("InvalidParameterException", "User is already confirmed.");
        u.confirmationCode = code();
        JsonObject res = new JsonObject();
        res.add("CodeDeliveryDetails", delivery(u));
        return res;
    }

    private static JsonObject initiateAuth(JsonObject req) throws AwsError {
        String flow = need(req, "AuthFlow");
        JsonObject params = req.has("AuthParameters") ? req.getAsJsonObject("AuthParameters") : new JsonObject();
        if ("REFRESH_TOKEN_AUTH".equals(flow) || "REFRESH_TOKEN".equals(flow)) {
            User u = refreshTokens.get(String.valueOf(AwsJsonService.str(params, "REFRESH_TOKEN")));
            if (u == null) throw new AwsError("NotAuthorizedException", "Invalid Refresh Token");
            JsonObject res = new JsonObject();
            res.add("AuthenticationResult", tokens(u, false, AwsJsonService.str(req, "ClientId")));
            res.add("ChallengeParameters", new JsonObject());
            return res;
        }
        // Only USER_SRP_AUTH and the refresh flows are served; USER_PASSWORD_AUTH, custom auth and
        // other flows get InvalidParameterException, where a real pool serves them when the app
        // client enables them.
        if (!"USER_SRP_AUTH".equals(flow)) throw new AwsError("InvalidParameterException", "Unsupported auth flow " + flow);
        String username = AwsJsonService.str(params, "USERNAME");
        String srpA = AwsJsonService.str(params, "SRP_A");
        if (username == null || srpA == null) throw new AwsError("InvalidParameterException", "Missing required parameter SRP_A");
        User u = users.get(key(username));
        if (u == null) throw new AwsError("UserNotFoundException", "User does not exist.");
        BigInteger bigA = new BigInteger(srpA, 16);
        if (bigA.mod(Srp.N).signum() == 0) throw new AwsError("InvalidParameterException", "Invalid SRP_A");
        BigInteger salt = new BigInteger(1, bytes(16));
        BigInteger v = Srp.verifier(poolName(), u.username, u.password, salt);
        BigInteger b, bigB;
        do {
            b = new BigInteger(1, bytes(128)).mod(Srp.N);
            bigB = Srp.K.multiply(v).add(Srp.G.modPow(b, Srp.N)).mod(Srp.N);
        } while (bigB.signum() == 0);
        String secretBlock = Base64.getEncoder().encodeToString(bytes(64));
        challenges.put(secretBlock, new Challenge(u, bigA, b, bigB, salt, v));
        JsonObject cp = new JsonObject();
        cp.addProperty("SALT", salt.toString(16));
        cp.addProperty("SRP_B", bigB.toString(16));
        cp.addProperty("SECRET_BLOCK", secretBlock);
        cp.addProperty("USER_ID_FOR_SRP", u.username);
        cp.addProperty("USERNAME", u.username);
        JsonObject res = new JsonObject();
        res.addProperty("ChallengeName", "PASSWORD_VERIFIER");
        res.add("ChallengeParameters", cp);
        return res;
    }

    private static JsonObject respondToAuthChallenge(JsonObject req) throws AwsError {
        if (!"PASSWORD_VERIFIER".equals(AwsJsonService.str(req, "ChallengeName"))) {
            throw new AwsError("InvalidParameterException", "Unsupported challenge " + AwsJsonService.str(req, "ChallengeName"));
        }
        JsonObject r = req.has("ChallengeResponses") ? req.getAsJsonObject("ChallengeResponses") : new JsonObject();
        String secretBlock = AwsJsonService.str(r, "PASSWORD_CLAIM_SECRET_BLOCK");
        Challenge c = secretBlock == null ? null : challenges.remove(secretBlock);
        if (c == null || System.currentTimeMillis() - c.created > 300_000) {
            throw new AwsError("NotAuthorizedException", "Invalid session for the user, session is expired.");
        }
        String timestamp = String.valueOf(AwsJsonService.str(r, "TIMESTAMP"));
        String signature = String.valueOf(AwsJsonService.str(r, "PASSWORD_CLAIM_SIGNATURE"));
        byte[] key = Srp.sessionKey(c.a, c.b, c.bigB, c.v);
        String expected = Base64.getEncoder().encodeToString(
                Srp.claim(key, poolName(), c.user.username, Base64.getDecoder().decode(secretBlock), timestamp));
        if (!MessageDigest.isEqual(utf8(expected), utf8(signature)) || !recent(timestamp)) {
            throw new AwsError("NotAuthorizedException", "Incorrect username or password.");
        }
        if (!c.user.confirmed) throw new AwsError("UserNotConfirmedException", "User is not confirmed.");
        JsonObject res = new JsonObject();
        res.add("AuthenticationResult", tokens(c.user, true, AwsJsonService.str(req, "ClientId")));
        res.add("ChallengeParameters", new JsonObject());
        return res;
    }

    private static JsonObject getUser(JsonObject req) throws AwsError {
        User u = byAccessToken(req);
        JsonArray attrs = new JsonArray();
        Map<String, String> all = new LinkedHashMap<>();
        all.put("sub", u.sub);
        all.putAll(u.attributes);
        if (u.attributes.containsKey("email")) all.put("email_verified", String.valueOf(u.confirmed));
        all.forEach((n, v) -> {
            JsonObject a = new JsonObject();
            a.addProperty("Name", n);
            a.addProperty("Value", v);
            attrs.add(a);
        });
        JsonObject res = new JsonObject();
        res.addProperty("Username", u.username);
        res.add("UserAttributes", attrs);
        res.add("MFAOptions", new JsonArray());
        return res;
    }

    private static JsonObject forgotPassword(JsonObject req) throws AwsError {
        User u = user(req, "Username/client id combination not found.");
        if (u.attributes.get("email") == null) {
            throw new AwsError("InvalidParameterException",
                    "Cannot reset password for the user as there is no registered/verified email or phone_number");
        }
        u.resetCode = code();
        JsonObject res = new JsonObject();
        res.add("CodeDeliveryDetails", delivery(u));
        return res;
    }

    private static JsonObject confirmForgotPassword(JsonObject req) throws AwsError {
        User u = user(req, "Username/client id combination not found.");
        String password = need(req, "Password");
        if (u.resetCode == null || !u.resetCode.equals(need(req, "ConfirmationCode"))) {
            throw new AwsError("CodeMismatchException", "Invalid verification code provided, please try again.");
        }
        if (password.length() < 8) {
            throw new AwsError("InvalidPasswordException", "Password does not conform to policy: Password not long enough");
        }
        u.password = password;
        u.resetCode = null;
        return new JsonObject();
    }

    private static JsonObject globalSignOut(JsonObject req) throws AwsError {
        User u = byAccessToken(req);
        accessTokens.values().removeIf(x -> x == u);
        idTokens.values().removeIf(x -> x == u);
        refreshTokens.values().removeIf(x -> x == u);
        return new JsonObject();
    }

    // --- helpers ---

    private static JsonObject tokens(User u, boolean withRefresh, String clientId) {
        long now = System.currentTimeMillis() / 1000;
        String iss = "https://" + HOST + "/" + userPoolId;
        String jti = UUID.randomUUID().toString();
        JsonObject id = new JsonObject();
        id.addProperty("sub", u.sub);
        id.addProperty("email_verified", u.confirmed);
        id.addProperty("iss", iss);
        id.addProperty("cognito:username", u.username);
        id.addProperty("aud", clientId);
        id.addProperty("event_id", jti);
        id.addProperty("token_use", "id");
        id.addProperty("auth_time", now);
        id.addProperty("nbf", now);
        id.addProperty("exp", now + tokenSeconds);
        id.addProperty("iat", now);
        u.attributes.forEach(id::addProperty);
        JsonObject access = new JsonObject();
        access.addProperty("sub", u.sub);
        access.addProperty("event_id", jti);
        access.addProperty("token_use", "access");
        access.addProperty("scope", "aws.cognito.signin.user.admin");
        access.addProperty("auth_time", now);
        access.addProperty("iss", iss);
        access.addProperty("exp", now + tokenSeconds);
        access.addProperty("iat", now);
        access.addProperty("jti", UUID.randomUUID().toString());
        access.addProperty("client_id", clientId);
        access.addProperty("username", u.username);
        String idToken = jwt(id);
        String accessToken = jwt(access);
        idTokens.put(idToken, u);
        accessTokens.put(accessToken, u);
        JsonObject res = new JsonObject();
        res.addProperty("AccessToken", accessToken);
        res.addProperty("ExpiresIn", tokenSeconds);
        res.addProperty("IdToken", idToken);
        res.addProperty("TokenType", "Bearer");
        if (withRefresh) {
            // Refresh tokens here are two random base64url parts that never expire, not the
            // encrypted, time-limited token a real pool issues.
            String refresh = b64url(bytes(48)) + "." + b64url(bytes(48));
            refreshTokens.put(refresh, u);
            res.addProperty("RefreshToken", refresh);
        }
        return res;
    }

    /** A JWT as the SDK parses it; its signature is random (nothing here verifies it). */
    private static String jwt(JsonObject claims) {
        return b64url(utf8("{\"kid\":\"stub\",\"alg\":\"RS256\"}")) + "." + b64url(utf8(claims.toString()))
                + "." + b64url(bytes(64));
    }

    private static JsonObject claims(String jwt) {
        String[] p = jwt.split("\\.");
        if (p.length != 3) return null;
        return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static User byAccessToken(JsonObject req) throws AwsError {
        String token = need(req, "AccessToken");
        User u = accessTokens.get(token);
        if (u == null) throw new AwsError("NotAuthorizedException", "Access Token has been revoked");
        if (claims(token).get("exp").getAsLong() * 1000 < System.currentTimeMillis()) {
            throw new AwsError("NotAuthorizedException", "Access Token has expired");
        }
        return u;
    }

    private static User user(JsonObject req, String notFound) throws AwsError {
        User u = users.get(key(need(req, "Username")));
        if (u == null) throw new AwsError("UserNotFoundException", notFound);
        return u;
    }

    private static JsonObject delivery(User u) {
        String email = u.attributes.getOrDefault("email", u.username);
        JsonObject d = new JsonObject();
        d.addProperty("Destination", email.charAt(0) + "***" + email.substring(Math.max(email.indexOf('@'), 0)));
        d.addProperty("DeliveryMedium", "EMAIL");
        d.addProperty("AttributeName", "email");
        return d;
    }

    private static boolean recent(String timestamp) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return Math.abs(f.parse(timestamp).getTime() - System.currentTimeMillis()) < 300_000;
        } catch (ParseException e) {
            return false;
        }
    }

    private static String need(JsonObject req, String name) throws AwsError {
        String v = AwsJsonService.str(req, name);
        if (v == null) throw new AwsError("InvalidParameterException", "Missing required parameter " + name);
        return v;
    }

    private static String poolName() {
        String id = userPoolId;
        return id.contains("_") ? id.split("_", 2)[1] : id;
    }

    private static String key(String username) {
        return username.toLowerCase(Locale.ROOT);
    }

    private static String code() {
        return String.format("%06d", random.nextInt(1_000_000));
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String b64url(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** The server side of Cognito's SRP-6a (3072-bit group, SHA-256, HKDF "Caldera Derived Key"). */
    static final class Srp {
        static final BigInteger N = new BigInteger(
                "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF"
                + "9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386"
                + "BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D2"
                + "3DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C1"
                + "80E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8A"
                + "AAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0"
                + "933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615"
                + "D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16);
        static final BigInteger G = BigInteger.valueOf(2);
        static final BigInteger K = new BigInteger(1, sha256(N.toByteArray(), G.toByteArray()));

        /** v = g^x, x = H(salt | H(poolName | userId | ":" | password)). */
        static BigInteger verifier(String poolName, String userId, String password, BigInteger salt) {
            byte[] inner = sha256(utf8(poolName), utf8(userId), utf8(":"), utf8(password));
            BigInteger x = new BigInteger(1, sha256(salt.toByteArray(), inner));
            return G.modPow(x, N);
        }

        /** S = (A * v^u)^b with u = H(A | B); the key is HKDF(S, salt u, "Caldera Derived Key"), 16 bytes. */
        static byte[] sessionKey(BigInteger bigA, BigInteger b, BigInteger bigB, BigInteger v) {
            BigInteger u = new BigInteger(1, sha256(bigA.toByteArray(), bigB.toByteArray()));
            BigInteger s = bigA.multiply(v.modPow(u, N)).modPow(b, N);
            byte[] prk = hmac(u.toByteArray(), s.toByteArray());
            byte[] okm = hmac(prk, utf8("Caldera Derived Key"), new byte[] {1});
            return java.util.Arrays.copyOf(okm, 16);
        }

        /** The password claim: HMAC(key, poolName | userId | secretBlock | timestamp). */
        static byte[] claim(byte[] key, String poolName, String userId, byte[] secretBlock, String timestamp) {
            return hmac(key, utf8(poolName), utf8(userId), secretBlock, utf8(timestamp));
        }

        static byte[] sha256(byte[]... parts) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                for (byte[] p : parts) md.update(p);
                return md.digest();
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        static byte[] hmac(byte[] key, byte[]... parts) {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(key, "HmacSHA256"));
                for (byte[] p : parts) mac.update(p);
                return mac.doFinal();
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
