/*
 * Turns each server call into a new task from the http package and starts it at once. None of
 * these methods waits for or returns a result, so callers learn nothing about success or failure.
 */
package com.zenmelin.newton;

import com.zenmelin.newton.http.PushOpenedAsyncTask;
import com.zenmelin.newton.http.PushReceivedAsyncTask;
import com.zenmelin.newton.http.RemoveTagUserAsyncTask;
import com.zenmelin.newton.http.SetTagUserAsyncTask;
import com.zenmelin.newton.http.SignUpAsyncTask;

/**
 * The main Newton API. It is responsible for Creating an API call to Newton Service
 */
public class NewtonApi {

    /**
     * Sends the token with the user and device snapshot built by the caller; in this code the
     * caller is Newton.onSuccess.
     */
    public static void sendRegistrationToken(Client client, String registrationToken, UserInfo userInfo, DeviceInfo deviceInfo) {
        new SignUpAsyncTask(client, registrationToken, userInfo, deviceInfo).execute();
    }

    public static void tagUser(Client client, String userUUID, String key, String value) {
        new SetTagUserAsyncTask(client, userUUID, key, value).execute();
    }

    public static void removeTagUser(Client client, String userUUID, String key) {
        new RemoveTagUserAsyncTask(client, userUUID, key).execute();
    }

    public static void openPush(Client client, String regId, String pushId) {
        new PushOpenedAsyncTask(client, regId, pushId).execute();
    }

    public static void receivePush(Client client, String regId, String pushId) {
        new PushReceivedAsyncTask(client, regId, pushId).execute();
    }
}
