/*
 * Runs the push registration flow through one lazily created instance. start checks Google Play
 * services, then either reuses a registration id stored in private preferences, if it was saved
 * under the current app version code, or starts a RegisterAsyncTask with this instance as its
 * handler. onSuccess stores the id with the version code and sends it, along with the user and
 * device info, to the server. The other static entry points use the same instance, its Client and
 * the stored id to tag users and to report received and opened pushes.
 */
package com.zenmelin.newton;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenmelin.newton.http.RegisterAsyncTask;
import com.zenmelin.newton.http.handler.RegisterAsyncTaskHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Used as a proxy to call Newton API
 *
 */
public class Newton implements RegisterAsyncTaskHandler {

    private static final String TAG = "NewtonSession";
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static final String PROPERTY_REG_ID = "RegistrationId";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private static String regId;

    /**
     * The instance keeps the Context of its first caller, and later calls with other contexts
     * still use that first one.
     */
    private static Newton instance;

    private Context context;
    private final UserInfo userInfo;

    private Client client;

    private Newton(Context context) {
        this.context = context;
        userInfo = new UserInfo();
        try {
            // When the manifest meta-data is missing, the error is only printed and client stays
            // null.
            client = Client.getClientInfo(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Newton getInstance(Context context) {
        if (instance == null) {
            instance = new Newton(context);
        }
        return instance;
    }

    /**
     * Starts Newton and registers the user.
     * @param context
     */
    public static void start(Context context) {
        Newton newton = Newton.getInstance(context);
        try {
            // When Play services are missing or need user action, start stops after printing the
            // error and no registration happens.
            Newton.checkPlayService(context);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        regId = newton.getRegistrationId();

        // An empty id covers two cases decided by getRegistrationId: no id was ever stored, or it
        // was stored under another app version.
        if (TextUtils.isEmpty(regId)) {
            Log.i(TAG, "registrationId is empty");
            newton.registerInBackground();
        } else {
            Log.e(TAG, "registrationId found");
            // A stored id skips the registration round trip but still goes through onSuccess, so
            // the sign-up is sent again on every start.
            newton.onSuccess(regId);
        }
    }

    public static void changeUser(Context context, String userId) {
        // Sets the user on the shared instance, then restarts so that the sign-up carries the new
        // user id.
        getInstance(context).userInfo.setUserId(userId);
        Newton.start(context);
    }

    /**
     * Checks if Google Play Service is available.
     * @param context
     * @throws Exception
     */
    public static void checkPlayService(Context context) throws Exception {
        Newton newton = Newton.getInstance(context);
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(newton.context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                throw new Exception("Recorable Error");
            } else {
                Log.i(TAG, "This device is not supported.");
                throw new Exception("Device not supported");
            }
        }
    }

    public static void tagUser(Context context, String key, String value) {
        String userUUID = Newton.getInstance(context).userInfo.getUserId();
        // Tagging is skipped silently until a user id has been set, for example through
        // changeUser.
        if(userUUID != null) {
            NewtonApi.tagUser(Newton.getInstance(context).client, userUUID, key, value);
        }
    }

    public static void untagUser(Context context, String key) {
        String userUUID = Newton.getInstance(context).userInfo.getUserId();
        if(userUUID != null) {
            NewtonApi.removeTagUser(Newton.getInstance(context).client, userUUID, key);
        }
    }

    public static void receivePush(Context context, String pushId) {
        Newton newton = Newton.getInstance(context);
        // The id is empty when none is stored or the app version changed, and it is passed on
        // unchanged.
        String regId = newton.getRegistrationId();
        NewtonApi.receivePush(newton.client, regId, pushId);
    }

    public static void openPush(Context context, String pushId) {
        Newton newton = Newton.getInstance(context);
        String regId = newton.getRegistrationId();
        NewtonApi.openPush(newton.client, regId, pushId);
    }

    public String getVersionString() {
        return String.format("%s %s %s", BuildConfig.VERSION_NAME, autorevision.VCS_SHORT_HASH, autorevision.VCS_DATE);
    }

    @Override
    public void onSuccess(String registrationId) {
        Log.i(TAG, "onSuccess");
        // The id is stored first, so later receivePush and openPush calls read this same id from
        // preferences.
        storeRegistrationId(registrationId);
        NewtonApi.sendRegistrationToken(client, registrationId, userInfo, DeviceInfo.getAll(context));
    }

    @Override
    public void onFail() {
        Log.w(TAG, "registration failed");
    }

    private String getRegistrationId() {
        final SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (TextUtils.isEmpty(registrationId)) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        // When no version was saved, the MIN_VALUE default is compared instead. For example, an id
        // saved under version code 112 is ignored once the app reports 113, so start registers
        // again.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private void registerInBackground() {
        Log.i(TAG, "registerInBackground ...");
        RegisterAsyncTask registerAsyncTask = new RegisterAsyncTask(client.sender_id, this);
        // The task receives the GoogleCloudMessaging instance and the sender id taken from the
        // manifest, and this object as its handler.
        registerAsyncTask.execute(GoogleCloudMessaging.getInstance(context));
    }


    private SharedPreferences getGCMPreferences() {
        return context.getSharedPreferences(context.getPackageName()+".PNiWA",
                Context.MODE_PRIVATE);
    }

    private int getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void storeRegistrationId(String regId) {
        Newton.regId = regId;
        final SharedPreferences prefs = getGCMPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, getAppVersion());
        // commit writes synchronously, so the id and version are saved before
        // sendRegistrationToken runs.
        editor.commit();
    }

}
