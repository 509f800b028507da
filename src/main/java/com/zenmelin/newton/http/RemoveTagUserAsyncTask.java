/*
 * Sends a signed request to /v1/tag/remove naming the user uuid and the tag key; unlike the set
 * request, it carries no value.
 */
package com.zenmelin.newton.http;

import com.zenmelin.newton.Client;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveTagUserAsyncTask extends NewtonAsyncTask {

    private final String userUUID;

    private final String tagKey;

    public RemoveTagUserAsyncTask(Client client, String userUUID, String tagKey) {
        super(client);
        this.userUUID = userUUID;
        this.tagKey = tagKey;
    }

    @Override
    protected String getUri() {
        return "/v1/tag/remove";
    }

    @Override
    public JSONObject getJsonObjectFromMap() throws JSONException {
        JSONObject object = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null uuid or tag is left out of
        // the body.
        object.put("uuid", userUUID);
        object.put("tag", tagKey);
        return object;
    }
}
