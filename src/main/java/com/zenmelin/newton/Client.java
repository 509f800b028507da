/*
 * Reads the app's manifest meta-data into a Client: the package name as identifier, the secret,
 * the sender id, and a server host chosen between the production and sandbox values in
 * BuildConfig. getClientInfo is the only place these fields are set, and the getters only read
 * them afterwards.
 */
package com.zenmelin.newton;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

public class Client {
    public static final String TAG = "Client";
    private static final String NEWTON_IS_SANDBOX_KEY = "newton_is_sandbox";
    public static final String NEWTON_SECRET_KEY = "newton_secret";
    private static final String NEWTON_SENDER_ID_KEY = "newton_sender_id";
    private String identifier;
    private String deviceSecret;
    public String sender_id;
    private String endpoint;


    /**
     * This method retrieves meta data in the manifest.
     * <ul>
     * <li>Sender ID</li>
     * <li>Secret</li>
     * </ul>
     * It raises an Exception if these two meta data values are not valid.
     */
    public static Client getClientInfo(Context context) throws Exception {
        Client client = new Client();
        Log.i(TAG, context.getPackageName());
        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
        // With no meta-data block at all, the helper throws here, so the reads below never run
        // against a null bundle.
        if (ai.metaData == null) {
            throwMetaDataException();
        }
        client.identifier = context.getPackageName();
        client.deviceSecret = ai.metaData.getString(NEWTON_SECRET_KEY);
        client.sender_id = ai.metaData.getString(NEWTON_SENDER_ID_KEY);
        // A missing or empty secret or sender id is rejected with the same message, so any Client
        // returned here has both values.
        if (TextUtils.isEmpty(client.deviceSecret) || TextUtils.isEmpty(client.sender_id)) {
            throwMetaDataException();
        }

        // Bundle.getBoolean yields false for an absent key, so an app that does not declare the
        // flag uses the production host.
        boolean is_sandbox = ai.metaData.getBoolean(NEWTON_IS_SANDBOX_KEY);

        Log.i(TAG, "buildType: " + BuildConfig.BUILD_TYPE);
        Log.i(TAG, "is_sandbox from meta: " + is_sandbox);

        Log.i(TAG, "Production: " + BuildConfig.NEWTON_ENDPOINT_PRODUCTION);
        Log.i(TAG, "Sandbox: " + BuildConfig.NEWTON_ENDPOINT_SANDBOX);

        client.endpoint = BuildConfig.NEWTON_ENDPOINT_PRODUCTION;
        if (is_sandbox) {
            client.endpoint = BuildConfig.NEWTON_ENDPOINT_SANDBOX;
        }
        Log.i(TAG, "Endpoint: " + client.endpoint);

        return client;
    }

    /**
     * It never returns; it always throws, which gives both checks above one shared setup message.
     */
    private static Client throwMetaDataException() throws Exception {
        throw new Exception("Please add " + NEWTON_SECRET_KEY + " and " + NEWTON_SENDER_ID_KEY + " to manifest");
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getDeviceSecret() {
        return deviceSecret;
    }
}
