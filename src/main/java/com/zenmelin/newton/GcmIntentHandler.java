package com.zenmelin.newton;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Encapsulate the work made inside the intent service.
 */
public class GcmIntentHandler {

    private Intent intent;

    protected GcmIntentHandler() {
    }

    /**
     * Builds the push from the current intent, or returns null if it is not a GCM message.
     */
    public NewtonPush extractPush(Context context) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty() && isMessage(messageType)) {
            return new NewtonPush(intent);
        } else {
            return null;
        }
    }

    protected boolean isMessage(String messageType) {
        return GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType);
    }

    public static GcmIntentHandler createGcmIntentHandler() {
        return new GcmIntentHandler();
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }
}
