/*
 * Reports that a push was received by posting its id, os_type android and the device token,
 * signed, to /v1/push/received.
 */
package com.zenmelin.newton.http;

import com.zenmelin.newton.Client;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceivedAsyncTask extends NewtonAsyncTask {

    private final String registrationId;
    private final String pushId;

    public PushReceivedAsyncTask(Client client, String registrationId, String pushId) {
        super(client);
        this.registrationId = registrationId;
        this.pushId = pushId;
    }

    @Override
    protected String getUri() {
        return "/v1/push/received";
    }

    @Override
    public JSONObject getJsonObjectFromMap() throws JSONException {
        final JSONObject object = new JSONObject();
        // The payload keys are the same as in the opened report; only the path differs.
        object.put("push_id", pushId);
        object.put("os_type", "android");
        object.put("device_token", registrationId);
        return object;
    }

}
