package com.raltetec;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.alvolia.immergas";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "immergas";

  public static final int VERSION_CODE = 38;

  public static final String VERSION_NAME = "1.8.5.038";

  public static final String API_BASE_URL = "https://api.service.example/WebServices/Service.php";

  public static final String API_PASS = "YOUR_API_PASSWORD";

  public static final String API_USER = "YOUR_API_USER";

  public static final String AWS_CLIENT_ID = "YOUR_AWS_CLIENT_ID";

  public static final String AWS_CLIENT_SECRET = "YOUR_AWS_CLIENT_SECRET";

  public static final String COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID";

  public static final String COGNITO_REGION = "eu-west-1";

  public static final String CUSTOMER_SPECIFIC_ENDPOINT = "iot-endpoint.example";

  public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

  public static final boolean IS_FONDITAL = false;

  public static final boolean IS_IMMERGAS = true;

  public static final String SNS_ENDPOINT = "YOUR_SNS_PLATFORM_APPLICATION_ARN";

  public static final String USER_POOL_ID = "YOUR_USER_POOL_ID";
}
