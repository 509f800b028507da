/*
 * Stand-in for Google Cloud Messaging, which no package registry serves: only the members the app
 * calls. register makes a new registration token for the sender and this app; messages arrive as
 * com.google.android.c2dm.intent.RECEIVE broadcasts.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("no sender id");
        }
        return String.join(",", senderIds) + ":" + context.getPackageName() + ":" + UUID.randomUUID();
    }

    /**
     * The message_type extra of a received broadcast, a plain message when it has none; null for
     * any other intent.
     */
    public String getMessageType(Intent intent) {
        if (!RECEIVE_ACTION.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }
}
