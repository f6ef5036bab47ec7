/*
 * Wraps the app's calls to AWS: Cognito sign-in state, IoT things, certificates and shadows, the
 * DynamoDB device and statistics tables, SNS push endpoints and one MQTT connection. All state is
 * static. init must run first with a Context. setCurrSession then builds the credentials provider
 * and every service client from the signed-in id token. getClientCertificate must load or create
 * the keystore before connectMqtt or reconnectMqtt can connect. Most network operations run on a
 * new thread and report through a Callback or ShadowUpdateCallback; many call themselves again on
 * failure while the shared timeoutNumber is below 3, and handleExceptions sends the user back to
 * the splash screen on NotAuthorizedException. Device rows live in myDevices, and the latest
 * shadow of each slot of each thing is cached in raltetecShadows, fed both by getShadow and by
 * MQTT messages.
 */
package com.raltetec.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;
import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.model.NotAuthorizedException;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeAction;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.iot.AWSIotClient;
import com.amazonaws.services.iot.model.AttachPolicyRequest;
import com.amazonaws.services.iot.model.AttachPrincipalPolicyRequest;
import com.amazonaws.services.iot.model.CertificateStatus;
import com.amazonaws.services.iot.model.CreateKeysAndCertificateRequest;
import com.amazonaws.services.iot.model.CreateKeysAndCertificateResult;
import com.amazonaws.services.iot.model.CreateThingRequest;
import com.amazonaws.services.iot.model.CreateThingResult;
import com.amazonaws.services.iot.model.DeleteCertificateRequest;
import com.amazonaws.services.iot.model.DeleteThingRequest;
import com.amazonaws.services.iot.model.UpdateCertificateRequest;
import com.amazonaws.services.iotdata.AWSIotDataClient;
import com.amazonaws.services.iotdata.model.GetThingShadowRequest;
import com.amazonaws.services.iotdata.model.GetThingShadowResult;
import com.amazonaws.services.iotdata.model.UpdateThingShadowRequest;
import com.amazonaws.services.iotdata.model.UpdateThingShadowResult;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.raltetec.BuildConfig;
import com.raltetec.R;
import com.raltetec.app.SplashScreenActivity;
import com.raltetec.models.AnalyticsItem;
import com.raltetec.models.DeviceData;
import com.raltetec.models.DeviceStatistic;
import com.raltetec.utility.PreferenceHelper;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Every field and method is static, so all callers in the process share one signed-in user, one
 * set of AWS clients, one device list and one MQTT connection.
 */
public class CognitoProvider {
    /**
     * Tag used by most log calls here; TAG below is used only by the error log in saveDeviceData.
     */
    static final String LOG_TAG = "com.raltetec.util.CognitoProvider";
    private static final String TAG = "CognitoProvider";

    // === Edit the values below to match your AWS Cognito User Pool ===
    private static final String userPoolId = "<USER_POOL_ID>";
    /**
     * App client id and, on the next line, client secret; both go with userPoolId and
     * cognitoRegion into the CognitoUserPool that init builds.
     */
    private static final String clientId = "<APP_CLIENT_ID>";
    private static final String clientSecret = "<APP_CLIENT_SECRET>";

    // === Edit the variable below to choose regions
    private static final Regions cognitoRegion = Regions.fromName("eu-west-1");

    /**
     * IoT policy name. attachPrincipalPolicyToUser attaches it to the Cognito identity, and
     * getClientCertificate and createDeviceCertificate attach it to each certificate they create.
     */
    private static final String AWS_IOT_POLICY_NAME = "test_policy";

    private static CognitoProvider instance;
    /**
     * Built by init and set to null by clearAll, which calls init again straight away, so it is
     * rebuilt with the last Context.
     */
    private static CognitoUserPool userPool;

    /**
     * Control-plane IoT client for things, certificates and policies. It stays null until
     * setCurrSession has run, so every method that uses it needs a session first.
     */
    private static AWSIotClient mIotAndroidClient;
    /**
     * Created by the first connectMqtt or reconnectMqtt call. clearAll disconnects it and drops
     * it, so the next connect builds a fresh manager.
     */
    private static AWSIotMqttManager mqttManager;

    /**
     * Last Context passed to init. Worker threads use it for connectivity checks and string
     * resources, and handleExceptions uses it to start the splash screen.
     */
    private static Context ctx;

    /**
     * Used both as the MQTT broker host and as the endpoint of the shadow REST client. The MQTT
     * manager reads the region from the host name, so it keeps the account endpoint's form.
     */
    private static final String customerSpecificEndpoint = "iot-endpoint-ats.iot.eu-west-1.amazonaws.com";

    /**
     * Keystore alias for this phone's own client certificate; getClientCertificate loads and saves
     * under it.
     */
    private static final String CERTIFICATE_ID = "default";
    /**
     * File name of the keystore inside the app's files directory. The next line is the password
     * the keystore helper uses to open it.
     */
    private static final String KEYSTORE_NAME = "iot_keystore";
    private static final String KEYSTORE_PASSWORD = "password";

    /**
     * Set by setCurrSession and cleared by clearAll.
     */
    private static CognitoUserSession currSession;
    /**
     * Username set by setUser. getDeviceData queries the device table by it, and createSnsEndpoint
     * stores it as the endpoint's custom user data.
     */
    private static String user;

    // UI Handlers
    private static MqttNotificationCallback notificationCallback;

    /**
     * Built by setCurrSession from the id token. Every AWS client below signs its requests with
     * it, and logout clears its cached credentials.
     */
    private static CognitoCachingCredentialsProvider credentialsProvider;
    private static AmazonDynamoDBClient ddbClient;
    /**
     * Object mapper over ddbClient, used for load, save, delete and query on the DeviceData and
     * DeviceStatistic types.
     */
    private static DynamoDBMapper mapper;
    private static CognitoUserDetails userDetails;

    private static AWSIotDataClient iotDataClient;
    private static AmazonSNSClient snsClient;

    /**
     * Client key store passed to the MQTT connect. It stays null until getClientCertificate loads
     * or creates it, and goes back to null when certificate creation fails.
     */
    private static KeyStore clientKeyStore = null;
    private static String certificateId;

    /**
     * Set on every getClientCertificate call. The path is the app's files directory, and the other
     * fields copy the constants above.
     */
    private static String keystorePath;
    private static String keystoreName;
    private static String keystorePassword;

    /**
     * ANDROID_ID read in init, used as the MQTT client id whenever a manager is created.
     */
    private static String androidId;

    /**
     * Retry counter shared by all operations. A failing call that retries increments it and starts
     * again while it is below 3, and a success resets it to 0. Because it is shared, failures in
     * one operation count against the others: two failed getShadow calls leave one retry for a
     * following updateShadow.
     */
    private static int timeoutNumber = 0;

    /**
     * Replaced wholesale by getDeviceData, clearAll and saveDeviceData, and changed in place from
     * background threads. Code that iterates it may see it swapped meanwhile; a copy-on-write list
     * lets each loop run over the entries it started with while saves replace them.
     */
    public static List<DeviceData> myDevices = new CopyOnWriteArrayList<>();
    /**
     * Shadow cache keyed "<thing>::::<slot>". placeShadow and updateShadowString fill it;
     * getShadowString and checkAllShadowsLoaded read it. clearAll leaves it and raltetecTime in
     * place.
     */
    public static Map<String, String> raltetecShadows = Collections.synchronizedMap(new HashMap<>());
    /**
     * Time in milliseconds at which placeShadow last parsed a shadow for each thing name.
     */
    public static Map<String, Long> raltetecTime = Collections.synchronizedMap(new HashMap<>());

    /**
     * Set true on the Connected status and false on ConnectionLost.
     */
    private static boolean mqttConnected = false;

    /**
     * Extra thing name set by reconnectMqtt. It is subscribed on every Connected status in
     * addition to the things in myDevices, and connectMqtt leaves it unchanged.
     */
    private static String newThingId = null;

    // One time initialization of the singleton and the Cognito user pool.
    public static void init(Context ctx) {

        // ctx and androidId are replaced on every call. Pool and instance are only created when
        // missing.
        CognitoProvider.ctx = ctx;

        // the device id is used as the MQTT client id
        androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (instance == null || userPool == null) {
            if (instance == null) {
                instance = new CognitoProvider();
            }

            if (userPool == null) {
                // The pool keeps the Context of the call that built it. Later init calls with
                // another Context do not rebuild it until clearAll nulls it.
                userPool = new CognitoUserPool(ctx,userPoolId, clientId, clientSecret, cognitoRegion);
            }
        }
    }

    /**
     * Returns the pool built by init; logout reads the current user from it.
     */
    public static CognitoUserPool getPool() {
        return userPool;
    }

    /**
     * Identity pool from which setCurrSession obtains AWS credentials in exchange for the user
     * pool id token.
     */
    private static final String cognitoPoolId = "<IDENTITY_POOL_ID>";

    /**
     * Must run after a successful sign-in and before any other AWS call here, because it creates
     * the credentials provider and every service client. Calling it again replaces them all with
     * new instances bound to the new session.
     */
    public static void setCurrSession(Context context, CognitoUserSession currSession) {
        CognitoProvider.currSession = currSession;

        // Login provider key in the cognito-idp.<region>.amazonaws.com/<pool id> form. The region
        // is written out and matches cognitoRegion.
        String idp = "cognito-idp.eu-west-1.amazonaws.com/" +userPoolId;

        String idToken = currSession.getIdToken().getJWTToken();

        // create credentials from the user pool id token
        credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                cognitoPoolId,
                cognitoRegion);

        Map<String, String> loginsMap = new HashMap<>();
        loginsMap.put(idp, idToken);

        // Mapping the provider key to the id token makes the provider fetch credentials for the
        // signed-in user's identity.
        credentialsProvider.setLogins(loginsMap);

        mIotAndroidClient= new AWSIotClient(credentialsProvider);
        mIotAndroidClient.setRegion(Region.getRegion(cognitoRegion));

        iotDataClient = new AWSIotDataClient(credentialsProvider);
        iotDataClient.setRegion(Region.getRegion(cognitoRegion));
        // Shadow requests go to the account's IoT endpoint instead of the default endpoint the
        // region alone would give.
        iotDataClient.setEndpoint(customerSpecificEndpoint);

        ddbClient = new AmazonDynamoDBClient(credentialsProvider);
        ddbClient.setRegion(Region.getRegion(cognitoRegion));
        // mapper wraps ddbClient, so both use the same credentials; saveDeviceData mixes mapper
        // calls with a raw updateItem on the client.
        mapper = new DynamoDBMapper(ddbClient);

        snsClient = new AmazonSNSClient(credentialsProvider);
        snsClient.setRegion(Region.getRegion(cognitoRegion));
    }

    /**
     * Registers the push token as an SNS platform endpoint, saves the returned ARN, and appends it
     * to every device's snsArn list. Runs on a new thread and fails at once when no network is
     * active. Only exceptions whose text contains "timeout" are retried, up to the shared limit.
     * Other errors go to callback.failure, except NotAuthorizedException, where neither callback
     * method runs.
     */
    public static void createSnsEndpoint(final String token, final Context ctx, final Callback callback) {
        new Thread(() -> {
            if (!isConnected(ctx)) {
                callback.failure(ctx.getString(R.string.no_connection));
                return;
            }
            try {
                CreatePlatformEndpointRequest endpointRequest = new CreatePlatformEndpointRequest();
                endpointRequest.setCustomUserData(user);
                endpointRequest.setToken(token);
                endpointRequest.setPlatformApplicationArn("<SNS_PLATFORM_APPLICATION_ARN>");
                final CreatePlatformEndpointResult endpointResult = snsClient.createPlatformEndpoint(endpointRequest);

                // Stored under "SNS_ENDPOINT_ARN" in the private "Raltetec" preferences.
                SharedPreferences sharedPref = ctx.getSharedPreferences("Raltetec", Context.MODE_PRIVATE);
                sharedPref.edit().putString(PreferenceHelper.PREF_SNS_ENDPOINT, endpointResult.getEndpointArn()).apply();

                String snsArn;
                // Example: a device with snsArn "A" and a new endpoint ARN "B" ends up with "A,B";
                // a null or empty list becomes just "B". Each save runs on its own thread, so
                // success below fires without waiting for them.
                for (DeviceData devData : myDevices) {
                    snsArn = devData.getSnsArn();
                    if (snsArn == null || "".equals(snsArn)) {
                        snsArn = endpointResult.getEndpointArn();
                    } else {
                        snsArn += "," + endpointResult.getEndpointArn();
                    }
                    devData.setSnsArn(snsArn);
                    updateDeviceWithSnsArn(devData);
                }
                timeoutNumber = 0;
                callback.success(null);
            } catch (final Exception e) {
                String errorMessage = e.toString();
                Log.e(LOG_TAG, e.toString(), e);
                if (handleExceptions(e)) {
                    if (errorMessage.contains("timeout") && timeoutNumber < 3) {
                        ++timeoutNumber;
                        createSnsEndpoint(token, ctx, callback);
                    } else {
                        callback.failure(e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Writes the new snsArn list for one device. A failure starts another save while the shared
     * counter is below 3.
     */
    private static void updateDeviceWithSnsArn(final DeviceData devData) {
        // The save's success is ignored. Once the shared counter reaches 3, a failure is dropped
        // with no report.
        saveDeviceData(devData, new Callback() {
            @Override
            public void success(final Object data) { }

            @Override
            public void failure(final String error) {
                if (timeoutNumber < 3) {
                    ++timeoutNumber;
                    updateDeviceWithSnsArn(devData);
                }
            }
        });
    }

    /**
     * Receives MQTT events. message gets each payload from a thing's update/accepted topic, with a
     * flag saying whether it carried a reported state. failure gets an empty thing name and the
     * error text once connect or subscribe retries run out.
     */
    public interface MqttNotificationCallback {
        void message(String thingName, String message, boolean reported);
        void failure(String thingName, String message);
    }

    /**
     * Attaches the IoT policy to the Cognito identity id of the current credentials, so
     * setCurrSession must have run. Like createSnsEndpoint, it retries only exceptions whose text
     * contains "timeout".
     */
    public static void attachPrincipalPolicyToUser(final Callback callback) {
        new Thread(() -> {
            if (!isConnected(ctx)) {
                callback.failure(ctx.getString(R.string.no_connection));
                return;
            }
            try {
                AttachPolicyRequest attachPolicyRequest = new AttachPolicyRequest()
                        .withPolicyName(AWS_IOT_POLICY_NAME)
                        .withTarget(credentialsProvider.getIdentityId());
                mIotAndroidClient.attachPolicy(attachPolicyRequest);
                timeoutNumber = 0;
                callback.success(null);
            } catch (final Exception e) {
                String errorMessage = e.toString();
                Log.e(LOG_TAG, e.toString(), e);
                if (handleExceptions(e)) {
                    if (errorMessage.contains("timeout") && timeoutNumber < 3) {
                        ++timeoutNumber;
                        attachPrincipalPolicyToUser(callback);
                    } else {
                        callback.failure(e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Result channel for the threaded operations. Most calls arrive on a worker thread; only
     * getClientCertificate's keystore hit calls success on the caller's thread. UI updates
     * therefore need a switch to the main thread.
     */
    public interface Callback {
        void success(Object data);
        void failure(String error);
    }

    public static CognitoUserSession getCurrSession() {
        return currSession;
    }

    public static void setUserDetails(CognitoUserDetails details) {
        userDetails = details;
    }

    public static CognitoUserDetails getUserDetails() {
        return userDetails;
    }

    /**
     * Signs the user out globally through the pool's current user; on success it clears cached
     * credentials and calls clearAll. A failure, whether reported through onFailure or thrown,
     * restarts logout while the shared counter is below 3. After that nothing is reported and
     * clearAll is not called.
     */
    public static void logout() {
        new Thread(() -> {
            try {
                CognitoProvider.getPool().getCurrentUser().globalSignOut(new GenericHandler() {
                    @Override
                    public void onSuccess() {
                        // clearCredentials drops the cached AWS credentials, and clear also drops
                        // the cached identity id.
                        credentialsProvider.clearCredentials();
                        credentialsProvider.clear();
                        CognitoProvider.clearAll();
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        if (timeoutNumber < 3) {
                            ++timeoutNumber;
                            CognitoProvider.logout();
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception occurred when logging out.", e);
                Log.e(LOG_TAG, e.toString(), e);

                if (timeoutNumber < 3) {
                    ++timeoutNumber;
                    CognitoProvider.logout();
                }
            }
        }).start();
    }

    // reset cognito provider data to call login activity once again
    public static void clearAll() {
        userPool = null;
        instance = null;
        user = null;
        currSession = null;
        // A new list is assigned instead of clearing the old one, so loops still running over the
        // old list finish over its entries.
        myDevices = new CopyOnWriteArrayList<>();
        // The old connection is closed before the manager reference is dropped; the next
        // connectMqtt builds a new manager.
        disconnectMqtt();
        mqttManager = null;
        // Rebuilds the user pool and instance with the last Context for the next sign-in. The
        // service clients and credentialsProvider are left as they are here.
        init(ctx);
    }

    public static String getCurrUser() {
        return user;
    }

    public static void setUser(String user) {
        CognitoProvider.user = user;
    }

    /**
     * Loads the client certificate from the keystore.
     * If that keystore or alias is not present, it creates a new key and certificate in AWS IoT,
     * stores them in the keystore and attaches the IoT policy to the certificate.
     */
    public static void getClientCertificate(Context ctx, Callback callback) {

        // Alias, file and password are fixed, so every call looks for the same keystore in the
        // app's files directory.
        keystorePath = ctx.getFilesDir().getPath();
        keystoreName = KEYSTORE_NAME;
        keystorePassword = KEYSTORE_PASSWORD;
        certificateId = CERTIFICATE_ID;

        // To load cert/key from keystore on filesystem
        try {
            // When the keystore and alias exist, success is called on the caller's thread and the
            // creation path below is skipped. A missing file or alias, or an error while loading,
            // only logs and falls through.
            if (AWSIotKeystoreHelper.isKeystorePresent(keystorePath, keystoreName)) {
                if (AWSIotKeystoreHelper.keystoreContainsAlias(certificateId, keystorePath,
                    keystoreName, keystorePassword)) {
                    Log.i(LOG_TAG, "Certificate " + certificateId + " found in keystore - using for MQTT.");
                    // load keystore from file into memory to pass on connection
                    clientKeyStore = AWSIotKeystoreHelper.getIotKeystore(certificateId,
                        keystorePath, keystoreName, keystorePassword);
                    callback.success(null);
                } else {
                    Log.i(LOG_TAG, "Key/cert " + certificateId + " not found in keystore.");
                }
            } else {
                Log.i(LOG_TAG, "Keystore " + keystorePath + "/" + keystoreName + " not found.");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "An error occurred retrieving cert/key from keystore.", e);
        }

        // The creation path runs only while no key store is held, counting one loaded by an
        // earlier call.
        if (clientKeyStore == null) {
            Log.i(LOG_TAG, "Cert/key was not found in keystore - creating new key and certificate.");

            new Thread(() -> {
                if (!isConnected(ctx)) {
                    callback.failure(ctx.getString(R.string.no_connection));
                    return;
                }
                try {
                    // Create a new private key and certificate. This call
                    // creates both on the server and returns them to the
                    // device.
                    CreateKeysAndCertificateRequest createKeysAndCertificateRequest = new CreateKeysAndCertificateRequest();
                    // The new certificate is created active so it can be used for the MQTT
                    // connection straight away.
                    createKeysAndCertificateRequest.setSetAsActive(true);
                    final CreateKeysAndCertificateResult createKeysAndCertificateResult = mIotAndroidClient.createKeysAndCertificate(createKeysAndCertificateRequest);
                    Log.i(LOG_TAG, "Cert ID: " + createKeysAndCertificateResult.getCertificateId() + " created.");

                    // store in keystore for use in MQTT client
                    // saved as alias "default" so a new certificate isn't
                    // generated each run of this application
                    AWSIotKeystoreHelper.saveCertificateAndPrivateKey(certificateId,
                            createKeysAndCertificateResult.getCertificatePem(),
                            createKeysAndCertificateResult.getKeyPair().getPrivateKey(),
                            keystorePath, keystoreName, keystorePassword);

                    // load keystore from file into memory to pass on
                    // connection
                    clientKeyStore = AWSIotKeystoreHelper.getIotKeystore(certificateId,
                            keystorePath, keystoreName, keystorePassword);

                    // Attach a policy to the newly created certificate.
                    // This flow assumes the policy was already created in
                    // AWS IoT and we are now just attaching it to the
                    // certificate.
                    AttachPrincipalPolicyRequest policyAttachRequest = new AttachPrincipalPolicyRequest();
                    policyAttachRequest.setPolicyName(AWS_IOT_POLICY_NAME);
                    policyAttachRequest.setPrincipal(createKeysAndCertificateResult.getCertificateArn());
                    // The policy is attached after the keystore was saved, so a failure here also
                    // removes the saved keystore in the catch below.
                    mIotAndroidClient.attachPrincipalPolicy(policyAttachRequest);
                    timeoutNumber = 0;
                    callback.success(null);
                } catch (final Exception e) {
                    Log.e(LOG_TAG,
                            "Exception occurred when generating new private key and certificate.",
                            e);
                    Log.e(LOG_TAG, e.toString(), e);

                    String errorMessage = e.toString();

                    // delete stored certificate
                    File file = new File(keystorePath, keystoreName);
                    if (file.exists()) file.delete();
                    clientKeyStore = null;

                    if (handleExceptions(e)) {
                        if (timeoutNumber < 3) {
                            ++timeoutNumber;
                            getClientCertificate(ctx, callback);
                        } else {
                            callback.failure(errorMessage);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Creates an IoT thing with the given name on a new thread and passes the CreateThingResult to
     * success. Any exception other than NotAuthorizedException is retried up to the shared limit,
     * whatever its text.
     */
    public static void createThing(final String thingName, final Callback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isConnected(ctx)) {
                    callback.failure(ctx.getString(R.string.no_connection));
                    return;
                }
                try {
                    CreateThingRequest createThingRequest = new CreateThingRequest();
                    createThingRequest.setThingName(thingName);
                    CreateThingResult createThingResult = mIotAndroidClient.createThing(createThingRequest);
                    timeoutNumber = 0;
                    callback.success(createThingResult);
                } catch (final Exception e) {
                    Log.e(LOG_TAG, e.toString(), e);
                    String errorMessage = e.toString();
                    if (handleExceptions(e)) {
                        if (timeoutNumber < 3) {
                            ++timeoutNumber;
                            createThing(thingName, callback);
                        } else {
                            callback.failure(errorMessage);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Creates an active key pair and certificate, attaches the IoT policy to it, and hands the
     * whole CreateKeysAndCertificateResult to success without storing it. This method does not
     * call handleExceptions, so NotAuthorizedException is retried like any other error before
     * failure is called.
     */
    public static void createDeviceCertificate(final Callback callback) {
        new Thread(() -> {
            if (!isConnected(ctx)) {
                callback.failure(ctx.getString(R.string.no_connection));
                return;
            }
            try {
                // Create a new private key and certificate. This call
                // creates both on the server and returns them to the
                // device.
                CreateKeysAndCertificateRequest createKeysAndCertificateRequest = new CreateKeysAndCertificateRequest();
                createKeysAndCertificateRequest.setSetAsActive(true);
                final CreateKeysAndCertificateResult createKeysAndCertificateResult =
                        mIotAndroidClient.createKeysAndCertificate(createKeysAndCertificateRequest);
                Log.i(LOG_TAG, "Cert ID: " +
                        createKeysAndCertificateResult.getCertificateId() +
                        " created.");

                AttachPrincipalPolicyRequest policyAttachRequest = new AttachPrincipalPolicyRequest();
                policyAttachRequest.setPolicyName(AWS_IOT_POLICY_NAME);
                policyAttachRequest.setPrincipal(createKeysAndCertificateResult
                        .getCertificateArn());
                mIotAndroidClient.attachPrincipalPolicy(policyAttachRequest);
                timeoutNumber = 0;

                callback.success(createKeysAndCertificateResult);

            } catch (final Exception e) {
                Log.e(LOG_TAG, "Exception occurred when generating new private key and certificate.", e);
                Log.e(LOG_TAG, e.toString(), e);
                String errorMessage = e.toString();

                if (timeoutNumber < 3) {
                    ++timeoutNumber;
                    createDeviceCertificate(callback);
                } else {
                    callback.failure(errorMessage);
                }
            }
        }).start();
    }

    /**
     * Runs on the caller's thread and blocks it for the request. A failure is retried by recursion
     * on the same thread while the shared counter is below 3, and is otherwise dropped without any
     * report.
     */
    public static void deleteDeviceCertificate(String certificateId) {
        try {
            DeleteCertificateRequest deleteCertificateRequest = new DeleteCertificateRequest();
            deleteCertificateRequest.setCertificateId(certificateId);
            mIotAndroidClient.deleteCertificate(deleteCertificateRequest);
            timeoutNumber = 0;

        } catch (final Exception e) {
            Log.e(LOG_TAG, "Exception occurred when generating new private key and certificate.", e);
            Log.e(LOG_TAG, e.toString(), e);

            if (timeoutNumber < 3) {
                ++timeoutNumber;
                deleteDeviceCertificate(certificateId);
            }
        }
    }

    /**
     * Sets the certificate's status to REVOKED, with the same blocking and retry behaviour as
     * deleteDeviceCertificate.
     */
    public static void deactivateDeviceCertificate(String certificateId) {
        try {
            UpdateCertificateRequest updateCertificateRequest = new UpdateCertificateRequest();
            updateCertificateRequest.setCertificateId(certificateId);
            updateCertificateRequest.setNewStatus(CertificateStatus.REVOKED);
            mIotAndroidClient.updateCertificate(updateCertificateRequest);
            timeoutNumber = 0;

        } catch (final Exception e) {
            Log.e(LOG_TAG, "Exception occurred when generating new private key and certificate.", e);
            Log.e(LOG_TAG, e.toString(), e);

            if (timeoutNumber < 3) {
                ++timeoutNumber;
                deactivateDeviceCertificate(certificateId);
            }
        }
    }

    /**
     * On a new thread, deletes the thing, then revokes and deletes its certificate in that order.
     * The two certificate helpers catch their own errors, so only a failed thing deletion reaches
     * the catch here, and it restarts the whole sequence. No callback reports the outcome.
     */
    public static void deleteThing(String thingName, String certificateId) {
        new Thread(() -> {
            try {
                DeleteThingRequest deleteThingRequest = new DeleteThingRequest();
                deleteThingRequest.setThingName(thingName);
                mIotAndroidClient.deleteThing(deleteThingRequest);

                deactivateDeviceCertificate(certificateId);
                deleteDeviceCertificate(certificateId);

                timeoutNumber = 0;

            } catch (final Exception e) {
                Log.e(LOG_TAG, "Exception occurred when generating new private key and certificate.", e);
                Log.e(LOG_TAG, e.toString(), e);

                if (timeoutNumber < 3) {
                    ++timeoutNumber;
                    deleteThing(thingName, certificateId);
                }
            }
        }).start();
    }

    /**
     * Inserts or updates one device row in the user_devices table and mirrors it into myDevices.
     * An existing item gets an UpdateItem that writes only the fields that are non-null in
     * devData, plus status when the account status is not None, so null fields keep their stored
     * values. A new item is written whole by the mapper. success receives devData itself. Errors
     * are not retried, and NotAuthorizedException gets no callback.
     */
    public static void saveDeviceData(DeviceData devData, Callback callback) {
        new Thread(() -> {
            if (!isConnected(ctx)) {
                callback.failure(ctx.getString(R.string.no_connection));
                return;
            }
            // we assume it's insert but to be sure check it first
            try {
                DeviceData storedDevice = mapper.load(DeviceData.class, devData.getThingId());
                if (storedDevice != null) {
                    // The key holds only thingId, the same hash key mapper.load used above.
                    HashMap<String, AttributeValue> key = new HashMap<>();
                    key.put("thingId", new AttributeValue().withS(devData.getThingId()));

                    UpdateItemRequest updateItemRequest =
                            new UpdateItemRequest()
                                    .withTableName("user_devices")
                                    .withKey(key);

                    if (devData.getDeviceName1() != null) {
                        updateItemRequest.addAttributeUpdatesEntry(
                                "device1",
                                new AttributeValueUpdate()
                                        .withValue(new AttributeValue().withS(devData.getDeviceName1()))
                                        .withAction(AttributeAction.PUT));
                        storedDevice.setDeviceName1(devData.getDeviceName1());
                    }
                    if (devData.getDeviceName2() != null) {
                        updateItemRequest.addAttributeUpdatesEntry(
                                "device2",
                                new AttributeValueUpdate()
                                        .withValue(new AttributeValue().withS(devData.getDeviceName2()))
                                        .withAction(AttributeAction.PUT));
                        storedDevice.setDeviceName2(devData.getDeviceName2());
                    }
                    if (devData.getDeviceName3() != null) {
                        updateItemRequest.addAttributeUpdatesEntry(
                                "device3",
                                new AttributeValueUpdate()
                                        .withValue(new AttributeValue().withS(devData.getDeviceName3()))
                                        .withAction(AttributeAction.PUT));
                        storedDevice.setDeviceName3(devData.getDeviceName3());
                    }
                    if (devData.getWifiAp() != null) {
                        updateItemRequest.addAttributeUpdatesEntry(
                                "wifiAp",
                                new AttributeValueUpdate()
                                        .withValue(new AttributeValue().withS(devData.getWifiAp()))
                                        .withAction(AttributeAction.PUT));
                        storedDevice.setWifiAp(devData.getWifiAp());
                    }
                    if (devData.getGatewayVersion() != null) {
                        updateItemRequest.addAttributeUpdatesEntry(
                                "gatewayVersion",
                                new AttributeValueUpdate()
                                        .withValue(new AttributeValue().withS(devData.getGatewayVersion()))
                                        .withAction(AttributeAction.PUT));
                        storedDevice.setGatewayVersion(devData.getGatewayVersion());
                    }
                    if (devData.getSnsArn() != null) {
                        updateItemRequest.addAttributeUpdatesEntry(
                                "snsArn",
                                new AttributeValueUpdate()
                                        .withValue(new AttributeValue().withS(devData.getSnsArn()))
                                        .withAction(AttributeAction.PUT));
                        storedDevice.setSnsArn(devData.getSnsArn());
                    }
                    // The gate and the local copy use getAccountStatus, while the attribute
                    // written is the numeric getStatus value; None means the stored status stays
                    // as it is.
                    if (devData.getAccountStatus() != DeviceData.AccountStatus.None) {
                        updateItemRequest.addAttributeUpdatesEntry(
                                "status",
                                new AttributeValueUpdate()
                                        .withValue(new AttributeValue().withN(devData.getStatus().toString()))
                                        .withAction(AttributeAction.PUT));
                        storedDevice.setAccountStatus(devData.getAccountStatus());
                    }
                    // storedDevice now holds the stored item plus the fields just written, and that merged
                    // copy goes into myDevices.
                    ddbClient.updateItem(updateItemRequest);
                } else {
                    mapper.save(devData);
                    storedDevice = devData;
                }
                // update slot with new device
                if (myDevices == null || myDevices.size() == 0) {
                    myDevices = new CopyOnWriteArrayList<>();
                    myDevices.add(devData);
                } else {
                    DeviceData myDevice = null;
                    // Scans every entry; if several share the thingId, only the last one found is
                    // removed.
                    for (DeviceData dd : myDevices) {
                        if (dd.getThingId().equals(devData.getThingId())) {
                            myDevice = dd;
                        }
                    }
                    if (myDevice != null) {
                        myDevices.remove(myDevice);
                    }
                    myDevices.add(storedDevice);
                }
                callback.success(devData);
            } catch (final Exception e) {
                Log.e(TAG, "run: error mapping to DynamoDb", e);
                if (handleExceptions(e)) {
                    callback.failure(e.toString());
                }
            }
        }).start();
    }

    /**
     * Deletes the device row loaded by thingId and removes its entry from myDevices. A thingId
     * with no stored item deletes nothing and still reports success.
     */
    public static void deleteGateway(
            final DeviceData devData,
            final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isConnected(ctx)) {
                    callback.failure(ctx.getString(R.string.no_connection));
                    return;
                }
                try {
                    DeviceData storedDevice = mapper.load(DeviceData.class, devData.getThingId());
                    if (storedDevice != null) {
                        mapper.delete(storedDevice);
                        // remove the device from the local list
                        if (myDevices != null || myDevices.size() != 0) {
                            DeviceData myDevice = null;
                            for (DeviceData dd : myDevices) {
                                if (dd.getThingId().equals(devData.getThingId())) {
                                    myDevice = dd;
                                }
                            }
                            if (myDevice != null) {
                                myDevices.remove(myDevice);
                            }
                        }
                    }
                    callback.success(null);
                } catch (final Exception e) {
                    if (handleExceptions(e)) {
                        callback.failure(e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Clears the name of one slot ("UD1", "UD2" or "UD3"). Any other code saves the item
     * unchanged. A missing item leaves storedDevice null and the call fails.
     */
    public static void deleteRaltetec(
            final DeviceData devData,
            final String deviceCode,
            final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isConnected(ctx)) {
                    callback.failure(ctx.getString(R.string.no_connection));
                    return;
                }
                try {
                    DeviceData storedDevice = mapper.load(DeviceData.class, devData.getThingId());
                    if ("UD1".equals(deviceCode)) {
                        storedDevice.setDeviceName1(null);
                    } else if ("UD2".equals(deviceCode)) {
                        storedDevice.setDeviceName2(null);
                    } else if ("UD3".equals(deviceCode)) {
                        storedDevice.setDeviceName3(null);
                    }

                    // Writes the loaded item back with the chosen slot name now null, then swaps
                    // the loaded copy into myDevices.
                    mapper.save(storedDevice);
                    // update slot with new device
                    if (myDevices != null || myDevices.size() != 0) {
                        DeviceData myDevice = null;
                        for (DeviceData dd : myDevices) {
                            if (dd.getThingId().equals(devData.getThingId())) {
                                myDevice = dd;
                            }
                        }
                        if (myDevice != null) {
                            myDevices.remove(myDevice);
                        }
                        myDevices.add(storedDevice);
                    }
                    callback.success(null);
                } catch (final Exception e) {
                    if (handleExceptions(e)) {
                        callback.failure(e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Sums activeDeviceNum over myDevices; returns 0 when the list is null or empty.
     */
    public static int getActiveDeviceNum() {
        int num = 0;
        if (myDevices != null && myDevices.size() > 0) {
            for (DeviceData dd : myDevices) {
                num += dd.activeDeviceNum();
            }
        }
        return num;
    }

    /**
     * Loads every device row whose username matches the current user through the username-index
     * index and replaces myDevices with them. The index query is eventually consistent, so a save
     * made just before may not appear yet. addAll walks every result page before success gets the
     * new list.
     */
    public static void getDeviceData(final Callback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (!isConnected(ctx)) {
                    callback.failure(ctx.getString(R.string.no_connection));
                    return;
                }

                try {
                    DeviceData deviceDataQuery = new DeviceData();
                    // Only the username is set on the probe object, as the hash key of the index.
                    deviceDataQuery.setUsername(user);

                    DynamoDBQueryExpression<DeviceData> queryExpression = new DynamoDBQueryExpression()
                            .withIndexName("username-index")
                            .withHashKeyValues(deviceDataQuery)
                            .withConsistentRead(false);

                    PaginatedQueryList<DeviceData> result = mapper.query(DeviceData.class, queryExpression);
                    myDevices = new CopyOnWriteArrayList<>();
                    myDevices.addAll(result);
                    timeoutNumber = 0;
                    callback.success(myDevices);
                } catch (final Exception e) {
                    String errorMessage = e.toString();
                    if (handleExceptions(e)) {
                        if (timeoutNumber < 3) {
                            ++timeoutNumber;
                            getDeviceData(callback);
                        } else {
                            callback.failure(errorMessage);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Fetches one slot's statistics for a thing between time_start and time_end, inclusive at both
     * ends, and keeps at most one sample per 10 minutes. It then passes the bucketed AnalyticsItem
     * list from handleLoadingItems to success. timeFlag 0 means one bucket per hour of a day; any
     * other value means one bucket per day. Errors are retried up to the shared limit;
     * NotAuthorizedException gets no callback.
     */
    public static void loadStatisticalData(Context ctx, final Callback callback, final String deviceId,
                                           final String slot, final long time_start, final long time_end, final int timeFlag) {
        new Thread(() -> {
            if (!isConnected(ctx)) {
                callback.failure(ctx.getString(R.string.no_connection));
                return;
            }
            Log.i("start time", deviceId + "");
            try {
                DeviceStatistic mainQuery = new DeviceStatistic();
                mainQuery.setThingId(deviceId);

                // after start (not used in the query)
                Condition timeCondition1 = new Condition()
                        .withComparisonOperator(ComparisonOperator.GT.toString())
                        .withAttributeValueList(new AttributeValue().withN(time_start + ""));

                // time bound: between start and end
                Condition timeCondition = new Condition()
                        .withComparisonOperator(ComparisonOperator.BETWEEN.toString())
                        .withAttributeValueList(new AttributeValue().withN(time_start + ""),
                                new AttributeValue().withN(time_end + ""));

                // not used in the query
                Condition deviceCondition = new Condition()
                        .withComparisonOperator(ComparisonOperator.EQ.toString())
                        .withAttributeValueList(new AttributeValue().withS(deviceId));

                Condition slotCondition = new Condition()
                        .withComparisonOperator(ComparisonOperator.EQ.toString())
                        .withAttributeValueList(new AttributeValue().withS(slot));

                // Queries the thingANDtime index with thingId as hash key and time as range key.
                // withLimit caps each page at 1000 items read, and the deviceCode filter is
                // applied after that limit. Iterating the PaginatedQueryList loads the later
                // pages.
                DynamoDBQueryExpression<DeviceStatistic> statQuery = new DynamoDBQueryExpression<DeviceStatistic>()
                        .withIndexName("thingANDtime")
                        .withHashKeyValues(mainQuery)
                        .withRangeKeyCondition("time", timeCondition)
                        .withLimit(1000)
                        .withConsistentRead(false);

                // add filter to query
                statQuery.withQueryFilterEntry("deviceCode", slotCondition);

                PaginatedQueryList<DeviceStatistic> statList = mapper.query(
                        DeviceStatistic.class, statQuery);

                // Copying loads every page into a plain list, which Collections.sort needs because
                // the paginated list does not support modification.
                List<DeviceStatistic> sortedStats = new ArrayList<>();
                for (DeviceStatistic stat : statList)
                    sortedStats.add(stat);

                // sort the fields by time
                Collections.sort(sortedStats, new Comparator<DeviceStatistic>() {
                    @Override
                    public int compare(DeviceStatistic arg0, DeviceStatistic arg1) {
                        return Long.valueOf(arg0.getTime()).compareTo(arg1.getTime());
                    }
                });
                Map<String, Long> timeStamps = new HashMap<>();
                List<DeviceStatistic> finalStats = new ArrayList<>();
                long maxTime = 0;
                // The thinning relies on ascending order: each sample is compared with the last
                // one kept for its key. Example with minutes 0, 4, 10, 15, 21: it keeps 0 (no
                // entry yet), drops 4 (0+10 > 4), keeps 10, drops 15, and keeps 21 (10+10 <= 21).
                // The 10-minute gap is in milliseconds, the unit later handed to Timestamp.
                for (DeviceStatistic stat : sortedStats) {
                    // The key joins thing and slot; because the query fixes both, the samples here
                    // share one key.
                    String key = stat.getThingId() + stat.getDeviceCode();
                    long currentTimestamp = stat.getTime();

                    if (currentTimestamp >= maxTime) {
                        maxTime = currentTimestamp;
                    }

                    try {
                        // keep at most one sample every 10 minutes per device
                        long latestValue = (timeStamps.get(key) == null) ? 0 : timeStamps.get(key);
                        if (latestValue == 0 || (latestValue + (1000L * 60 * 10) <= currentTimestamp)) {
                            timeStamps.put(key, currentTimestamp);
                            finalStats.add(stat);
                        }
                    } catch (Exception err) {
                        Log.i("errorrrr2", err + "");
                        callback.failure(err.toString());
                    }
                }
                // time_start and time_end only shape the buckets; the samples already lie inside
                // the range.
                List<AnalyticsItem> items = handleLoadingItems(time_start, time_end, timeFlag, finalStats);
                callback.success(items);
            } catch (Exception e) {
                e.printStackTrace();
                String errorMessage = e.toString();
                Log.i("errorrrr", e + "");
                if (handleExceptions(e)) {
                    if (timeoutNumber < 3) {
                        ++timeoutNumber;
                        loadStatisticalData(ctx, callback, deviceId, slot, time_start, time_end, timeFlag);
                    } else {
                        callback.failure(errorMessage);
                    }
                }
            }
        }).start();
    }

    /**
     * Turns samples into chart rows. loadMapStructure first creates one empty bucket per hour or
     * per day. Each sample is then parsed, with a comma read as a decimal point so "21,5" becomes
     * 21.5, and added to its bucket. Empty buckets become placeholder rows from
     * populateEmptyParts. In filled buckets, each row's relay status is replaced by the bucket's
     * share of non-zero relay samples. The rows are finally sorted by AnalyticsItem.getTime.
     */
    private static List<AnalyticsItem> handleLoadingItems(long new_start, long new_end, int timeFlag, List<DeviceStatistic> finalStats) {
        List<AnalyticsItem> result = new ArrayList<>();
        Map<String, List<AnalyticsItem>> internalMap = loadMapStructure(new_start, new_end, timeFlag);

        AnalyticsItem item;
        int rleItems = 0;

        float tempExt = 0;
        float tempAmb = 0;
        float tempSet = 0;
        int rleStatus = 0;
        long time = 0;
        int humidity = 0;

        SimpleDateFormat keyFormat;
        SimpleDateFormat displayFormat;
        String simplifiedTime;
        String timeToDisplay;
        // Both formats use the device's default time zone. Example: a sample at 14:37 on 5 March
        // gets key "14:00" and label "14:37" when timeFlag is 0, otherwise key "05/03" and label
        // "05/03 14:37".
        if (timeFlag == 0) {
            keyFormat = new SimpleDateFormat("HH");
            displayFormat = new SimpleDateFormat("HH:mm");
        } else {
            keyFormat = new SimpleDateFormat("dd/MM");
            displayFormat = new SimpleDateFormat("dd/MM HH:mm");
        }

        for (DeviceStatistic stat : finalStats) {
            tempExt = Float.parseFloat(stat.getTempExt().replace(",", "."));
            tempAmb = Float.parseFloat(stat.getTempAmbient().replace(",", "."));
            tempSet = Float.parseFloat(stat.getTempSet().replace(",", "."));
            humidity = stat.getInternalHumidity();
            time = stat.getTime();
            rleStatus = stat.getLedStatus();
            Timestamp t = new Timestamp(time);
            if (timeFlag == 0) {
                simplifiedTime = keyFormat.format(t) + ":00";
                timeToDisplay = displayFormat.format(t);
            } else {
                simplifiedTime = keyFormat.format(t);
                timeToDisplay = displayFormat.format(t);
            }
            item = new AnalyticsItem(simplifiedTime, timeToDisplay, tempAmb, tempExt, tempSet, rleStatus, humidity);
            List<AnalyticsItem> internalArray = internalMap.get(simplifiedTime);
            internalArray.add(item);
        }

        for (String key : internalMap.keySet()) {
            List<AnalyticsItem> internalList = internalMap.get(key);
            if (internalList.size() == 0) {
                // Fill the internal map with default values
                internalList = populateEmptyParts(timeFlag, key);
            } else {
                // percentage of samples with the relay active
                rleItems = 0;
                for (AnalyticsItem ai : internalList) {
                    if (ai.getRleStatus() != 0) rleItems++;

                }
                // Integer percentage, rounded down: 2 active samples out of 6 give 2*100/6 = 33.
                // Every row in the bucket carries that value afterwards.
                int res = rleItems * 100 / internalList.size();
                for (AnalyticsItem ai : internalList) {
                    ai.setRleStatus(res);
                }
            }
            result.addAll(internalList);
        }
        // sort the resulting map
        Collections.sort(result, new Comparator<AnalyticsItem>() {
            @Override
            public int compare(AnalyticsItem arg0, AnalyticsItem arg1) {
                return arg0.getTime().compareTo(arg1.getTime());
            }
        });
        return result;
    }

    /**
     * Builds placeholder rows for a bucket with no samples: -100 for the three temperatures, 0 for
     * the relay and -1 for humidity. The hourly key "14:00" yields six rows labelled 14:00 to
     * 14:50. A daily key "05/03" yields 144 rows labelled "05/03 00:00" to "05/03 23:50", one per
     * 10 minutes, the same spacing loadStatisticalData keeps.
     */
    private static List<AnalyticsItem> populateEmptyParts(int timeFlag, String key) {
        List<AnalyticsItem> items = new ArrayList<>();
        if (timeFlag == 0) {
            for (int i = 0; i < 6; i++) {
                // Replacing ":00" touches only the minutes, because the two-digit hour holds no
                // colon: for i = 3, "14:00" becomes "14:30".
                String timeInside = key.replace(":00", ":" + String.format("%02d", i * 10));
                items.add(new AnalyticsItem(key, timeInside, -100, -100, -100, 0, -1));
            }
        } else {
            for (int j = 0; j < 24; j++) {
                String internalKey = String.format("%02d", j) + ":00";
                for (int i = 0; i < 6; i++) {
                    String timeInside = key + " " + internalKey.replace(":00", ":" + String.format("%02d", i * 10));
                    items.add(new AnalyticsItem(key, timeInside, -100, -100, -100, 0, -1));
                }
            }
        }

        return items;
    }

    /**
     * Creates the empty buckets, reading dates in the device's default time zone. timeFlag 0 gives
     * the 24 keys "00:00" to "23:00". Otherwise the day of month of start and end decides. If the
     * start day is larger, the range crosses a month end and seven consecutive days from new_start
     * are used, such as 29/03 to 04/04. If not, each day from start to end gets a key with the
     * start's month, such as 05/03 to 11/03.
     */
    private static Map<String, List<AnalyticsItem>> loadMapStructure(long new_start, long new_end, int timeFlag) {
        Map<String, List<AnalyticsItem>> result = new HashMap<>();

        if (timeFlag == 0) {
            for (int i = 0; i < 24; i++) {
                List<AnalyticsItem> bucket = new ArrayList<>();
                result.put(String.format("%02d", i) + ":00", bucket);
            }
        } else {
            SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM:dd");
            SimpleDateFormat keyFormat = new SimpleDateFormat("dd/MM");

            String monthDay = monthDayFormat.format(new Timestamp(new_start));
            String month = monthDay.split(":")[0];
            int startDay = Integer.parseInt(monthDay.split(":")[1]);
            monthDay = monthDayFormat.format(new Timestamp(new_end));
            int endDay = Integer.parseInt(monthDay.split(":")[1]);
            if (startDay > endDay) {
                for (int i = 0; i < 7; i++) {
                    List<AnalyticsItem> bucket = new ArrayList<>();
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(new_start);
                    // Adding to DAY_OF_WEEK moves the date by whole days and rolls over into the
                    // next month, which day numbers alone could not do.
                    c.add(Calendar.DAY_OF_WEEK, i);
                    result.put(keyFormat.format(c.getTime()), bucket);
                }
            } else {
                for (int i = startDay; i <= endDay; i++) {
                    List<AnalyticsItem> bucket = new ArrayList<>();
                    result.put(String.format("%02d", i) + "/" + month, bucket);
                }
            }
        }
        return result;
    }

    /**
     * Fetches a thing's full shadow document through the REST data client, caches it per slot with
     * placeShadow, then passes the raw JSON to message. Errors other than NotAuthorizedException
     * are retried up to the shared limit.
     */
    public static void getShadow(final String thingName, final ShadowUpdateCallback shadowUpdateCallback) {

        new Thread(() -> {

            if (!isConnected(ctx)) {
                shadowUpdateCallback.failure(ctx.getString(R.string.no_connection));
                return;
            }

            try {
                GetThingShadowRequest getThingShadowRequest = new GetThingShadowRequest().withThingName(thingName);
                GetThingShadowResult result = iotDataClient.getThingShadow(getThingShadowRequest);

                // remaining() sizes the array to the unread payload bytes, which are then decoded
                // with the platform default charset.
                byte[] byteArray = new byte[result.getPayload().remaining()];
                result.getPayload().get(byteArray);

                String shadowState = new String(byteArray);
                timeoutNumber = 0;

                placeShadow(shadowState, thingName);

                // An exception thrown by the callback is swallowed here, so it cannot reach the
                // outer catch and start a second fetch.
                try {
                    shadowUpdateCallback.message(shadowState);
                } catch (Exception err) {
                    err.toString();
                }
            } catch (final Exception e) {
                Log.e(LOG_TAG, "Exception occurred when getting shadow.", e);
                Log.e(LOG_TAG, e.toString(), e);
                if (handleExceptions(e)) {
                    String errorMessage = e.toString();
                    if (timeoutNumber < 3) {
                        ++timeoutNumber;
                        getShadow(thingName, shadowUpdateCallback);
                    } else {
                        shadowUpdateCallback.failure(errorMessage);
                    }
                }
            }
        }).start();
    }

    /**
     * True when getGatewayUpdateTime returns 0: the newest slot timestamp is at most 30 minutes
     * old, or no slot timestamp or metadata could be read.
     */
    public static boolean checkIfGatewayIsOnline(String shadowState) {
        long time = getGatewayUpdateTime(shadowState);
        return time == 0;
    }

    /**
     * Reads metadata.reported.UD1/UD2/UD3.timestamp in seconds and keeps the largest. It returns
     * that time in milliseconds only when it is more than 30 minutes old, otherwise 0. Example: a
     * newest timestamp 40 minutes ago returns its millisecond value, and one 10 minutes ago
     * returns 0. A parse error returns 0 because time is only set after all reads succeed.
     */
    public static long getGatewayUpdateTime(String shadowState) {
        long time = 0;
        try {
            JSONObject shadowJSON = new JSONObject(shadowState);
            shadowJSON = shadowJSON.getJSONObject("metadata");
            shadowJSON = shadowJSON.getJSONObject("reported");
            int newestTimestamp = 0;
            if (shadowJSON.has("UD1")) {
                JSONObject deviceJSON = shadowJSON.getJSONObject("UD1");
                newestTimestamp = deviceJSON.getInt("timestamp");
            }

            if (shadowJSON.has("UD2")) {
                JSONObject deviceJSON = shadowJSON.getJSONObject("UD2");
                int slotTimestamp = deviceJSON.getInt("timestamp");
                if (slotTimestamp > newestTimestamp) {
                    newestTimestamp = slotTimestamp;
                }
            }

            if (shadowJSON.has("UD3")) {
                JSONObject deviceJSON = shadowJSON.getJSONObject("UD3");
                int slotTimestamp = deviceJSON.getInt("timestamp");
                if (slotTimestamp > newestTimestamp) {
                    newestTimestamp = slotTimestamp;
                }
            }
            if (newestTimestamp != 0) {
                // The 1000L literal makes the product a long, so seconds near the int limit do not
                // overflow when turned into milliseconds.
                time = newestTimestamp * 1000L;
                // here check if it's not updated for more than half an hour
                if ((System.currentTimeMillis() - time) > TimeUnit.MINUTES.toMillis(30)) {
                    // the device is not online
                } else {
                    time = 0;
                }
            }
        } catch (Exception e) {
            e.toString();
        }
        return time;
    }

    /**
     * Caches the latest known shadow for each device slot (UD1, UD2, UD3) of a thing in
     * raltetecShadows under "<thingName>::::<slot>". A full update replaces the cached copy with the
     * whole incoming shadowState. A partial update is merged into the cached copy. A partial
     * update is dropped when nothing is cached yet for that slot.
     */
    private static synchronized void placeShadow(String shadowState, String thingName) {
        try {
            String slotValue1 = "";
            String slotShadow1 = shadowState;

            JSONObject shadowJSON = new JSONObject(shadowState);
            // A message without state.reported throws here, and the catch then skips the whole
            // update, including the raltetecTime stamp.
            shadowJSON = shadowJSON.getJSONObject("state");
            shadowJSON = shadowJSON.getJSONObject("reported");

            // Slot 1 has four cases. UD1 with UD1_C is a full shadow, and slotShadow1 keeps the
            // whole message. UD1 alone or UD1_C alone is written into the reported section of the
            // cached copy. Neither key but UDVER copies the version into the cached copy and takes
            // the slot value from it. With no cached copy, or none of these keys, slotValue1 stays
            // "".
            if (shadowJSON.has("UD1") && shadowJSON.has("UD1_C")) {
                // shadow fully updated
                slotValue1 = shadowJSON.getString("UD1");
            } else if (shadowJSON.has("UD1") && !shadowJSON.has("UD1_C")) {
                // partial updated ud1
                String cachedShadow = raltetecShadows.get(thingName + "::::" + "UD1");
                if (cachedShadow != null) {
                    slotValue1 = shadowJSON.getString("UD1");
                    JSONObject masterJson = new JSONObject(cachedShadow);
                    JSONObject stateJson = masterJson.getJSONObject("state");
                    JSONObject cachedReported = stateJson.getJSONObject("reported");

                    cachedReported.put("UD1", shadowJSON.getString("UD1"));

                    stateJson.put("reported", cachedReported);
                    masterJson.put("state", stateJson);
                    // toString(0) followed by removing line breaks stores the merged shadow as one
                    // line.
                    slotShadow1 = masterJson.toString(0).replace("\n", "");
                }
            } else if (!shadowJSON.has("UD1") && shadowJSON.has("UD1_C")) {
                // partial updated ud1
                String cachedShadow = raltetecShadows.get(thingName + "::::" + "UD1");
                if (cachedShadow != null) {
                    slotValue1 = shadowJSON.getString("UD1_C");
                    JSONObject masterJson = new JSONObject(cachedShadow);
                    JSONObject stateJson = masterJson.getJSONObject("state");
                    JSONObject cachedReported = stateJson.getJSONObject("reported");

                    cachedReported.put("UD1_C", shadowJSON.getString("UD1_C"));

                    stateJson.put("reported", cachedReported);
                    masterJson.put("state", stateJson);
                    slotShadow1 = masterJson.toString(0).replace("\n", "");
                }
            } else if (!shadowJSON.has("UD1") && shadowJSON.has("UDVER")) {
                String cachedShadow = raltetecShadows.get(thingName + "::::" + "UD1");
                if (cachedShadow != null) {
                    JSONObject masterJson = new JSONObject(cachedShadow);
                    JSONObject stateJson = masterJson.getJSONObject("state");
                    JSONObject cachedReported = stateJson.getJSONObject("reported");
                    // If the cached copy has no "UD1", getString throws. The outer catch then
                    // skips every put below, including the raltetecTime stamp.
                    slotValue1 = cachedReported.getString("UD1");
                    cachedReported.put("UDVER", shadowJSON.getString("UDVER"));
                    stateJson.put("reported", cachedReported);
                    masterJson.put("state", stateJson);
                    slotShadow1 = masterJson.toString(0).replace("\n", "");
                }

            }


            String slotValue2 = "";
            String slotShadow2 = shadowState;
            if (shadowJSON.has("UD2") && shadowJSON.has("UD2_C")) {
                // shadow fully updated
                slotValue2 = shadowJSON.getString("UD2");
            } else if (shadowJSON.has("UD2") && !shadowJSON.has("UD2_C")) {
                // partial updated ud2
                String cachedShadow = raltetecShadows.get(thingName + "::::" + "UD2");
                if (cachedShadow != null) {
                    slotValue2 = shadowJSON.getString("UD2");
                    JSONObject masterJson = new JSONObject(cachedShadow);
                    JSONObject stateJson = masterJson.getJSONObject("state");
                    JSONObject cachedReported = stateJson.getJSONObject("reported");
                    cachedReported.put("UD2", shadowJSON.getString("UD2"));
                    stateJson.put("reported", cachedReported);
                    masterJson.put("state", stateJson);
                    slotShadow2 = masterJson.toString(0).replace("\n", "");
                }
            } else if (shadowJSON.has("UD2") || !shadowJSON.has("UD2_C")) {
                if (!shadowJSON.has("UD2") && shadowJSON.has("UDVER")) {
                    String cachedShadow = raltetecShadows.get(thingName + "::::" + "UD2");
                    if (cachedShadow != null) {
                        JSONObject masterJson = new JSONObject(cachedShadow);
                        JSONObject stateJson = masterJson.getJSONObject("state");
                        JSONObject cachedReported = stateJson.getJSONObject("reported");
                        slotValue2 = cachedReported.getString("UD2");
                        cachedReported.put("UDVER", shadowJSON.getString("UDVER"));
                        stateJson.put("reported", cachedReported);
                        masterJson.put("state", stateJson);
                        slotShadow2 = masterJson.toString(0).replace("\n", "");
                    }

                }
            } else {
                // partial updated ud2
                String cachedShadow = raltetecShadows.get(thingName + "::::" + "UD2");
                if (cachedShadow != null) {
                    slotValue2 = shadowJSON.getString("UD2_C");
                    JSONObject masterJson = new JSONObject(cachedShadow);
                    JSONObject stateJson = masterJson.getJSONObject("state");
                    JSONObject cachedReported = stateJson.getJSONObject("reported");
                    cachedReported.put("UD2_C", shadowJSON.getString("UD2_C"));
                    stateJson.put("reported", cachedReported);
                    masterJson.put("state", stateJson);
                    slotShadow2 = masterJson.toString(0).replace("\n", "");
                }
            }


            String slotValue3 = "";
            String slotShadow3 = shadowState;
            if (shadowJSON.has("UD3") && shadowJSON.has("UD3_C")) {
                // shadow fully updated
                slotValue3 = shadowJSON.getString("UD3");
            } else if (shadowJSON.has("UD3") && !shadowJSON.has("UD3_C")) {
                // partial updated ud3
                String cachedShadow = raltetecShadows.get(thingName + "::::" + "UD3");
                if (cachedShadow != null) {
                    slotValue3 = shadowJSON.getString("UD3");
                    JSONObject masterJson = new JSONObject(cachedShadow);
                    JSONObject stateJson = masterJson.getJSONObject("state");
                    JSONObject cachedReported = stateJson.getJSONObject("reported");
                    cachedReported.put("UD3", shadowJSON.getString("UD3"));
                    stateJson.put("reported", cachedReported);
                    masterJson.put("state", stateJson);
                    slotShadow3 = masterJson.toString(0).replace("\n", "");
                }

            } else if (shadowJSON.has("UD3") || !shadowJSON.has("UD3_C")) {
                if (!shadowJSON.has("UD3") && shadowJSON.has("UDVER")) {
                    String cachedShadow = raltetecShadows.get(thingName + "::::" + "UD3");
                    if (cachedShadow != null) {
                        JSONObject masterJson = new JSONObject(cachedShadow);
                        JSONObject stateJson = masterJson.getJSONObject("state");
                        JSONObject cachedReported = stateJson.getJSONObject("reported");
                        slotValue3 = cachedReported.getString("UD3");
                        cachedReported.put("UDVER", shadowJSON.getString("UDVER"));
                        stateJson.put("reported", cachedReported);
                        masterJson.put("state", stateJson);
                        slotShadow3 = masterJson.toString(0).replace("\n", "");
                    }
                }
            } else {
                // partial updated ud3
                String cachedShadow = raltetecShadows.get(thingName + "::::" + "UD3");
                if (cachedShadow != null) {
                    slotValue3 = shadowJSON.getString("UD3_C");
                    JSONObject masterJson = new JSONObject(cachedShadow);
                    JSONObject stateJson = masterJson.getJSONObject("state");
                    JSONObject cachedReported = stateJson.getJSONObject("reported");
                    cachedReported.put("UD3_C", shadowJSON.getString("UD3_C"));
                    stateJson.put("reported", cachedReported);
                    masterJson.put("state", stateJson);
                    slotShadow3 = masterJson.toString(0).replace("\n", "");
                }

            }


            // store the updated state of each device slot
            if (!"".equals(slotValue1)) {
                // slotValue1 stays "" when no branch produced a value, which leaves the
                // cached slot unchanged. A slot whose reported value is itself "" is also not
                // stored.
                raltetecShadows.put(thingName + "::::" + "UD1", slotShadow1);
            }

            if (!"".equals(slotValue2)) {
                raltetecShadows.put(thingName + "::::" + "UD2", slotShadow2);
            }

            if (!"".equals(slotValue3)) {
                raltetecShadows.put(thingName + "::::" + "UD3", slotShadow3);
            }

            // Stamped whenever parsing got this far, even when no slot was stored.
            raltetecTime.put(thingName, System.currentTimeMillis());
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Returns the cached shadow JSON for one slot, or null when none is cached; the update check
     * is the same presence test as hasShadowString.
     */
    public static String getShadowString(String thingId, String product) {
        String text = null;
        if (isShadowStringUpdated(thingId, product)) {
            text = raltetecShadows.get(thingId + "::::" + product);
        }
        return text;
    }

    /**
     * Overwrites the slot's cached shadow directly, without the merge rules of placeShadow.
     */
    public static void updateShadowString(String thingId, String product, String shadowString) {
        raltetecShadows.put(thingId + "::::" + product, shadowString);
    }

    public static boolean hasShadowString(String thingId, String product) {
        return hasShadowStringWithKey(thingId + "::::" + product);
    }

    public static boolean isShadowStringUpdated(String thingId, String product) {
        return hasShadowStringWithKey(thingId + "::::" + product);
    }

    public static boolean hasShadowStringWithKey(String key) {
        return raltetecShadows.get(key) != null;
    }

    // returns false when the session is no longer authorized and the app was sent back to the splash screen
    private static boolean handleExceptions(Exception e) {
        // Callers treat false as final: they neither retry nor call their callback.
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Context that is not an
        // Activity.
        if (e instanceof NotAuthorizedException) {
            clearAll();

            Intent startNewActivity = new Intent(ctx, SplashScreenActivity.class);
            startNewActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(startNewActivity);
            return false;
        }
        return true;
    }

    /**
     * Result channel for shadow get and update; message receives the shadow JSON returned by the
     * service.
     */
    public interface ShadowUpdateCallback {
        void message(String message);
        void failure(String error);
    }

    /**
     * Sends text as the shadow update document and passes the returned document to message. The
     * local cache changes only if an update/accepted message with a reported state later arrives
     * on a subscribed topic. Errors other than NotAuthorizedException are retried with the same
     * text up to the shared limit.
     */
    public static void updateShadow(final String thingName, final String text, final ShadowUpdateCallback shadowUpdateCallback) {
        new Thread(() -> {
            if (!isConnected(ctx)) {
                shadowUpdateCallback.failure(ctx.getString(R.string.no_connection));
                return;
            }

            try {
                UpdateThingShadowRequest updateThingShadowRequest  = new UpdateThingShadowRequest();
                updateThingShadowRequest.setThingName(thingName);
                // getBytes encodes with the platform default charset.
                updateThingShadowRequest.setPayload(ByteBuffer.wrap(text.getBytes()));

                UpdateThingShadowResult result  = iotDataClient.updateThingShadow(updateThingShadowRequest);
                byte[] byteArray = new byte[result.getPayload().remaining()];
                result.getPayload().get(byteArray);

                String shadowState = new String(byteArray);
                timeoutNumber = 0;
                shadowUpdateCallback.message(shadowState);
            } catch (final Exception e) {
                Timber.e(e, "Exception occurred when getting shadow.");
                Timber.e(e, e.toString());
                String errorMessage = e.toString();
                if (handleExceptions(e)) {
                    if (timeoutNumber < 3) {
                        ++timeoutNumber;
                        updateShadow(thingName, text, shadowUpdateCallback);
                    } else {
                        shadowUpdateCallback.failure(errorMessage);
                    }
                }
            }
        }).start();
    }

    /**
     * Writes empty desired values for slot keys. Example for deviceCode "UD2": the document is
     * {"state":{"desired":{"UD2":"","UD2_C":""}}}. For UD1 it also adds productCode and
     * productCode_C when productCode is set, and any other code covers all three slots.
     * updateShadow sends it to the matching thing, or to every device when thingId is null.
     * Results and JSON errors are discarded, and nothing is sent while myDevices is empty.
     */
    public static void forceDeviceToUpdateShadow(String thingId, String deviceCode, String productCode) {
        if (myDevices != null && myDevices.size() > 0) {
            JSONObject jsonRoot;
            JSONObject jsonState;
            JSONObject jsonDesired;
            try {
                jsonRoot = new JSONObject();
                jsonState = new JSONObject();
                jsonDesired = new JSONObject();
                if ("UD1".equals(deviceCode)) {
                    jsonDesired.put("UD1", "");
                    jsonDesired.put("UD1_C", "");
                    if (productCode != null) {
                        jsonDesired.put(productCode, "");
                        jsonDesired.put(productCode + "_C", "");
                    }
                } else if ("UD2".equals(deviceCode)) {
                    jsonDesired.put("UD2", "");
                    jsonDesired.put("UD2_C", "");
                } else if ("UD3".equals(deviceCode)) {
                    jsonDesired.put("UD3", "");
                    jsonDesired.put("UD3_C", "");
                } else {
                    jsonDesired.put("UD1", "");
                    jsonDesired.put("UD1_C", "");
                    jsonDesired.put("UD2", "");
                    jsonDesired.put("UD2_C", "");
                    jsonDesired.put("UD3", "");
                    jsonDesired.put("UD3_C", "");

                }
                jsonState.put("desired", jsonDesired);
                jsonRoot.put("state", jsonState);
                String json = jsonRoot.toString(0).replace("\n", "");
                for (DeviceData device : myDevices) {

                    // a null thingId sends the request to all devices
                    if (thingId == null || thingId.equals(device.getThingId())) {
                        ShadowUpdateCallback shadowUpdateCallback = new ShadowUpdateCallback() {
                            @Override
                            public void message(String message) {
                            }
                            @Override
                            public void failure(String message) {
                            }
                        };
                        updateShadow(device.getThingId(), json, shadowUpdateCallback);
                    }
                }
            }
            catch (JSONException jsonEx) {
            }
        }
    }

    /**
     * Works like connectMqtt but also records thingId, so that thing is subscribed on connect
     * whether or not it is in myDevices. An existing manager is disconnected and connected again
     * with the current keystore, on the caller's thread.
     */
    public static void reconnectMqtt(final MqttNotificationCallback notificationUiInterface, String thingId) {
        setNotificationCallback(notificationUiInterface);
        newThingId = thingId;
        if (mqttManager == null) {

            // Requires the keystore from getClientCertificate, since establishConnection passes
            // clientKeyStore to connect.
            mqttManager = new AWSIotMqttManager(androidId, customerSpecificEndpoint);

            // Set keepalive to 10 seconds.  Will recognize disconnects more quickly but will also send
            // MQTT pings every 10 seconds.
            mqttManager.setKeepAlive(10);

            // IoT Endpoint AutoReconnect set to true
            mqttManager.setAutoReconnect(true);
            establishConnection();
        } else {
            // Login with current certificates to attach with current thing name
            mqttManager.disconnect();
            establishConnection();
        }
    }

    /**
     * Sets the UI callback and connects, creating and configuring the manager on first use. Later
     * calls drop the current connection and connect again, and the next Connected status
     * subscribes all known things once more.
     */
    public static void connectMqtt(final MqttNotificationCallback notificationUiInterface) {
        setNotificationCallback(notificationUiInterface);
        if (mqttManager == null) {
            mqttManager = new AWSIotMqttManager(androidId, customerSpecificEndpoint);

            // Set keepalive to 10 seconds.  Will recognize disconnects more quickly but will also send
            // MQTT pings every 10 seconds.
            mqttManager.setKeepAlive(10);

            // IoT Endpoint AutoReconnect set to true
            mqttManager.setAutoReconnect(true);
            establishConnection();
        } else {
            // Login with current certificates to attach with current thing name
            mqttManager.disconnect();
            establishConnection();
        }
    }

    // Function to set the notification callback in case some function wants an arrayList update
    public static void setNotificationCallback(MqttNotificationCallback cb) {
        notificationCallback = cb;
    }

    /**
     * Does nothing when no manager exists yet; the manager itself is kept for a later connect.
     */
    public static void disconnectMqtt() {
        if (mqttManager != null) {
            mqttManager.disconnect();
        }
    }

    // true when a shadow is cached for every named device slot
    public static boolean checkAllShadowsLoaded() {
        // Example: a device with names in slots 1 and 3 needs cached keys for UD1 and UD3, and a
        // missing UD2 entry does not matter. A null or empty device list returns true.
        if (myDevices != null && myDevices.size() > 0) {
            for (DeviceData dev : myDevices) {
                if (dev.getDeviceName1() != null) {
                    if ((raltetecShadows.get(dev.getThingId() + "::::" + "UD1") == null)) {
                        return false;
                    }
                }
                if (dev.getDeviceName2() != null) {
                    if ((raltetecShadows.get(dev.getThingId() + "::::" + "UD2") == null)) {
                        return false;
                    }
                }

                if (dev.getDeviceName3() != null) {
                    if ((raltetecShadows.get(dev.getThingId() + "::::" + "UD3") == null)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Connects with clientKeyStore and reacts to status changes. Each Connected status resets the
     * counter and subscribes the update/accepted topic of every device in myDevices and of
     * newThingId. Only exceptions thrown by connect itself reach the catch, which retries up to
     * the shared limit and then reports through notificationCallback.
     */
    private static void establishConnection() {
        try {
            mqttManager.connect(clientKeyStore, (status, throwable) -> {
                Log.d(LOG_TAG, "Status = " + String.valueOf(status));
                if (status == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connecting) {
                    Log.e(LOG_TAG, "Connecting.");
                } else if (status == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected) {
                    Log.e(LOG_TAG, "Connected.");
                    timeoutNumber = 0;
                    mqttConnected = true;

                    // myDevices is read when Connected arrives, so devices loaded later are not
                    // subscribed until the next Connected status or an explicit subscribeTopic
                    // call.
                    if (myDevices != null && myDevices.size() > 0) {
                        for (DeviceData devData : myDevices) {
                            subscribeTopic(devData.getThingId());
                        }
                    }
                    if (newThingId != null) {
                        subscribeTopic(newThingId);
                    }
                } else if (status == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Reconnecting) {
                    if (throwable != null) {
                        Log.e(LOG_TAG, "Connection error.", throwable);
                    }
                } else if (status == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost) {
                    if (throwable != null) {
                        Log.e(LOG_TAG, "Connection error.", throwable);
                    }
                    // Only the flag changes on connection loss; reconnecting is left to the auto
                    // reconnect set when the manager was created.
                    mqttConnected = false;
                } else {
                    Log.e(LOG_TAG, "else data.");
                }
            });
        } catch (final Exception e) {
            Log.e(LOG_TAG, "Connection error.", e);

            String errorMessage = e.toString();

            if (handleExceptions(e)) {
                if (timeoutNumber < 3) {
                    ++timeoutNumber;
                    establishConnection();
                } else {
                    if (notificationCallback != null) {
                        notificationCallback.failure("", errorMessage);
                    }
                }
            }
        }
    }


    /**
     * Subscribes with QoS 0 to the thing's shadow update/accepted topic; the topic argument is the
     * thing name. Each message is decoded as UTF-8 and cached with placeShadow when its state has
     * a reported section. It is always passed to notificationCallback with that flag. A message
     * that is not JSON or has no state is logged and counted as not reported.
     */
    public static void subscribeTopic(final String topic) {
        try {
            final String iotTopic = "$aws/things/" + topic + "/shadow/update/accepted";
            mqttManager.subscribeToTopic(iotTopic, AWSIotMqttQos.QOS0,
                (topicName, data) -> {
                    String message = new String(data, StandardCharsets.UTF_8);
                    Log.d(LOG_TAG, "Message arrived:");
                    Log.d(LOG_TAG, "   Topic: " + topicName);
                    Log.d(LOG_TAG, " Message: " + message);
                    boolean reported = false;
                    try {
                        JSONObject tempJson = new JSONObject(message);
                        tempJson = tempJson.getJSONObject("state");
                        if (tempJson.has("reported")) {
                            reported = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (reported) {
                        placeShadow(message, topic);
                    }
                    if (notificationCallback != null) {
                        notificationCallback.message(topic, message, reported);
                    }
                });
            // Reset once the subscribe request is made; errors thrown by the subscription call are
            // retried up to the shared limit.
            timeoutNumber = 0;
        } catch (final Exception e) {
            Log.e(LOG_TAG, "Subscription error.", e);

            String errorMessage = e.toString();

            if (handleExceptions(e)) {
                if (timeoutNumber < 3) {
                    ++timeoutNumber;
                    subscribeTopic(topic);
                } else {
                    if (notificationCallback != null) {
                        notificationCallback.failure("", errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the system reports an active, connected network. The DNS lookup
     * blocks the calling thread until it resolves or fails; every caller here runs it on a worker
     * thread.
     */
    private static boolean isConnected(Context ctx) {
        ConnectivityManager cm =
            (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected) {
            try {
                // the lookup result does not change the returned value
                InetAddress.getByName("google.com").equals("");
            } catch (final Exception e) {
            }
        }
        return isConnected;
    }

    /**
     * Gets the phone's push token on a new thread, keeps it under "GCM_TOKEN" beside the SNS
     * endpoint ARN and hands it to createSnsEndpoint, whose callback gets the outcome.
     */
    public static void getGcmToken(final Callback callback, final Context context) {
        new Thread(() -> {
            final String token;
            try {
                token = InstanceID.getInstance(context).getToken(BuildConfig.GCM_SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            } catch (final Exception e) {
                Log.e(LOG_TAG, e.toString(), e);
                callback.failure(e.toString());
                return;
            }
            // The token is saved before the endpoint is created, so it is kept even when
            // createSnsEndpoint fails.
            context.getSharedPreferences("Raltetec", Context.MODE_PRIVATE).edit().putString(PreferenceHelper.PREF_GCM_TOKEN, token).apply();
            createSnsEndpoint(token, context, callback);
        }).start();
    }

    /**
     * Linear search of myDevices for the first entry with that thingId; returns null when none
     * matches.
     */
    public static DeviceData fromThingName(String thingName) {
        for (DeviceData myDev : myDevices) {
            if (myDev.getThingId().equals(thingName)) return  myDev;
        }
        return null;
    }
}
