// Stands in for: the Cognito identity pool (cognito-identity.eu-west-1.amazonaws.com, AWS JSON 1.1,
// X-Amz-Target AWSCognitoIdentityService.GetId / GetCredentialsForIdentity): one identity id per signed-in
// user of the user pool stand-in (one per call without a login), and temporary AWS credentials for it.
package stubs;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CognitoIdentityStub {
    public static final String HOST = "cognito-identity.eu-west-1.amazonaws.com";
    private static final Map<String, String> identityBySub = new ConcurrentHashMap<>();
    /** identity id -> the user pool sub it belongs to ("" for an unauthenticated identity) */
    private static final Map<String, String> subByIdentity = new ConcurrentHashMap<>();

    private CognitoIdentityStub() { }

    static void register() {
        Stubs.handleTarget("AWSCognitoIdentityService", new AwsJsonService("application/x-amz-json-1.1")
                .on("GetId", CognitoIdentityStub::getId)
                .on("GetCredentialsForIdentity", CognitoIdentityStub::getCredentialsForIdentity));
    }

    private static JsonObject getId(JsonObject req) throws AwsError {
        String sub = loginSub(req);
        String id = sub == null ? newIdentity("") : identityBySub.computeIfAbsent(sub, CognitoIdentityStub::newIdentity);
        JsonObject res = new JsonObject();
        res.addProperty("IdentityId", id);
        return res;
    }

    private static JsonObject getCredentialsForIdentity(JsonObject req) throws AwsError {
        String id = AwsJsonService.str(req, "IdentityId");
        String owner = id == null ? null : subByIdentity.get(id);
        if (owner == null) throw new AwsError("ResourceNotFoundException", "Identity '" + id + "' not found.");
        String sub = loginSub(req);
        if (!owner.isEmpty() && sub == null) {
            throw new AwsError("NotAuthorizedException", "Unauthenticated access is not supported for this identity pool.");
        }
        if (sub != null && owner.isEmpty()) {            // a login links an unauthenticated identity
            subByIdentity.put(id, sub);
            identityBySub.putIfAbsent(sub, id);
        } else if (sub != null && !sub.equals(owner)) {
            throw new AwsError("NotAuthorizedException", "Logins don't match.");
        }
        JsonObject c = new JsonObject();
        c.addProperty("AccessKeyId", "ASIASTUB" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase());
        c.addProperty("SecretKey", UUID.randomUUID().toString().replace("-", ""));
        c.addProperty("SessionToken", UUID.randomUUID() + "/" + id);
        c.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
        JsonObject res = new JsonObject();
        res.addProperty("IdentityId", id);
        res.add("Credentials", c);
        return res;
    }

    private static String newIdentity(String sub) {
        String id = "eu-west-1:" + UUID.randomUUID();
        subByIdentity.put(id, sub);
        return id;
    }

    /** The sub of the user pool id token in Logins, null without one; a stale token is refused. */
    private static String loginSub(JsonObject req) throws AwsError {
        if (!req.has("Logins") || req.getAsJsonObject("Logins").size() == 0) return null;
        for (Map.Entry<String, com.google.gson.JsonElement> e : req.getAsJsonObject("Logins").entrySet()) {
            if (e.getKey().startsWith(CognitoStub.HOST + "/")) {
                String sub = CognitoStub.idTokenSub(e.getValue().getAsString());
                if (sub == null) throw new AwsError("NotAuthorizedException", "Invalid login token. Token expired or revoked.");
                return sub;
            }
        }
        throw new AwsError("NotAuthorizedException", "Invalid login token. Unknown provider.");
    }
}
