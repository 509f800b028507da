/*
 * Sets a tag value for a user by sending the uuid, tag key and value as a signed JSON POST to
 * /v1/tag/set.
 */
package com.zenmelin.newton.http;

import com.zenmelin.newton.Client;

import org.json.JSONException;
import org.json.JSONObject;

public class SetTagUserAsyncTask extends NewtonAsyncTask {

    private final String userUUID;

    private final String tagKey;

    private final String tagValue;

    public SetTagUserAsyncTask(Client client, String userUUID, String tagKey, String tagValue) {
        super(client);
        this.userUUID = userUUID;
        this.tagKey = tagKey;
        this.tagValue = tagValue;
    }

    @Override
    protected String getUri() {
        return "/v1/tag/set";
    }

    @Override
    public JSONObject getJsonObjectFromMap() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("uuid", userUUID);
        object.put("tag", tagKey);
        // The value is sent as a string; a null value drops the key from the body, because put
        // with null removes it.
        object.put("value", tagValue);
        return object;
    }
}
