/*
 * Registers with Google Cloud Messaging for the given sender id on a background thread and passes
 * the result to an optional handler on the main thread. A non-empty registration id goes to
 * onSuccess; anything else goes to onFail.
 */
package com.zenmelin.newton.http;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.zenmelin.newton.http.handler.RegisterAsyncTaskHandler;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class RegisterAsyncTask extends AsyncTask<GoogleCloudMessaging, Void, String> {

    private static final String TAG = "RegisterAsyncTask";

    private final RegisterAsyncTaskHandler registerAsyncTaskHandler;

    private String senderId;

    public RegisterAsyncTask(String senderId, RegisterAsyncTaskHandler registerAsyncTaskHandler) {
        this.registerAsyncTaskHandler = registerAsyncTaskHandler;
        this.senderId = senderId;
    }

    @Override
    protected String doInBackground(GoogleCloudMessaging... params) {
        String regid = null;
        // Exactly one GoogleCloudMessaging instance must be passed to execute; with none or
        // several, no registration is attempted and the handler gets onFail.
        if (params.length == 1) {
            GoogleCloudMessaging gcm = params[0];
            Log.i(TAG, "doInbackgorund...");
            try {
                regid = gcm.register(senderId);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return regid;
    }

    @Override
    protected void onPostExecute(String regId) {
        // With a null handler the result is discarded.
        if (registerAsyncTaskHandler != null) {
            if (TextUtils.isEmpty(regId)) {
                registerAsyncTaskHandler.onFail();
            } else {
                registerAsyncTaskHandler.onSuccess(regId);
            }
        }
    }
}
