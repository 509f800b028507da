/*
 * Models one push message: its id, title and body, a map of all its extras, custom fields parsed
 * from a JSON string, and a bit set of type flags. It is built from the incoming Intent's extras
 * and then passed between components as a Parcelable. Writing it puts everything into one Bundle,
 * and reading it back parses the custom fields again from the stored extras. presentPushInContext
 * opens the rich content for the push id in a browser.
 */
package com.zenmelin.newton;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the object included in the GCM message: its main fields, its custom fields
 * and the key - value pairs included in it.
 * It is parcelable so that it can be sent in an Intent from the GcmIntentService to the
 * GcmBroadcastReceiver when the application is in the Foreground, and to the activity opened
 * from the notification.
 */
public class NewtonPush implements Parcelable {

    private static final String TAG = "NewtonPush";
    private final String push_id;
    private final String title;
    private final String body;

    /**
     * Holds every extra of the original message, including custom_fields when present, which lets
     * the Parcel constructor rebuild the custom fields from it.
     */
    HashMap<String, Object> data;


    private final HashMap<String, Object> customFields;
    /**
     * This flag is not written to the Parcel, so a copy read back starts with false even though
     * its type may already carry TYPE_SHOWN.
     */
    private boolean isShownAlreadySetted = false;
    private int type;
    /**
     * The flags are distinct powers of two so they can be ORed together. For example, a rich
     * remote push that was later shown has type 2 | 1 | 8 = 11; TYPE_NONE is zero and adds
     * nothing.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_REMOTE = 1;
    public static final int TYPE_RICH = 2;
    public static final int TYPE_LOCAL = 4;
    public static final int TYPE_SHOWN = 8;

    public static final Creator<NewtonPush> CREATOR =
            new Creator<NewtonPush>() {
                @Override
                public NewtonPush createFromParcel(Parcel in) {
                    return new NewtonPush(in);
                }

                @Override
                public NewtonPush[] newArray(int size) {
                    return new NewtonPush[size];
                }
            };

    public NewtonPush(Intent intent) {
        Bundle dataPush = intent.getExtras();
        this.push_id = dataPush.getString("push_id");
        this.title = dataPush.getString("title");
        this.body = dataPush.getString("body");
        this.data = new HashMap<String, Object>();
        this.type = buildTypeFromExtraData(dataPush.getString("t"));
        // Every push built from an Intent is remote. An extra t of "R" gives 2 | 1 = 3, and any
        // other or missing t gives 1.
        this.type |= TYPE_REMOTE;
        this.customFields = buildCustomFields((String) dataPush.get("custom_fields"));
        for (String key : dataPush.keySet()) {
            data.put(key, dataPush.get(key));
        }

    }

    private NewtonPush(Parcel in) {
        Bundle dataPush = in.readBundle();
        this.push_id = dataPush.getString("push_id");
        this.title = dataPush.getString("title");
        this.body = dataPush.getString("body");
        this.type = dataPush.getInt("type");
        // These keys must match the ones writeToParcel puts into its single Bundle.
        this.data = ((HashMap<String, Object>) dataPush.getSerializable("data"));
        this.customFields = buildCustomFields((String) data.get("custom_fields"));
    }

    public String getPushId() {
        return push_id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getBody() {
        return this.body;
    }

    @Override
    public String toString() {
        return data.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString("push_id", this.push_id);
        bundle.putString("title", this.title);
        bundle.putString("body", this.body);
        bundle.putInt("type", this.type);
        bundle.putSerializable("data", this.data);
        dest.writeBundle(bundle);
    }

    public static HashMap<String, Object> buildCustomFields(String dataPush) {
        HashMap<String, Object> customFields = null;
        // A missing value and the literal "[]" both lead to an empty map.
        if (dataPush != null && !dataPush.equals("[]")) {
            try {
                // Text that is not a JSON object throws before the map is created, so this method
                // returns null and getCustomFields then returns null too.
                JSONObject jsonCustomFields = new JSONObject(dataPush);
                customFields = new HashMap<>();
                Iterator<String> keys = jsonCustomFields.keys();
                // Calls next once per key, as counted by length. For example, {"a":1,"b":"x"}
                // gives a map with a=1 and b=x.
                for (int i = 0; i < jsonCustomFields.length(); i++) {
                    String key = keys.next();
                    Log.d(TAG, key + "");
                    customFields.put(key, jsonCustomFields.get(key));
                }
            } catch (JSONException e) {
                Log.e(TAG, "custom fields has a wrong format!");
                e.printStackTrace();
            }
        } else {
            // A push without custom fields ("[]" or none) has an empty map of them.
            customFields = new HashMap<>();
        }
        return customFields;
    }

    public HashMap<String, Object> getCustomFields() {
        return customFields;
    }

    private int buildTypeFromExtraData(String extraData) {
        // rich pushes are marked with "R"
        int intType = 0;
        if (extraData != null) {
            if (extraData.equals("R")) {
                intType |= TYPE_RICH;
            } else {
                intType |= TYPE_NONE;
            }
        }
        return intType;
    }

    public int getType(){
        return type;
    }

    public boolean isRich(){
        return (type & TYPE_RICH) != 0;
    }

    public boolean isRemote(){
        return (type & TYPE_REMOTE) != 0;
    }

    public boolean isShown(){
        return (type & TYPE_SHOWN) != 0;
    }

    public void setShown() {
        // Only the first call changes type. Because ORing the same bit again changes nothing,
        // later calls only skip the log line.
        if(!isShownAlreadySetted) {
            isShownAlreadySetted = true;
            this.type |= TYPE_SHOWN;
            Log.d(TAG, "setted type shown");
        }
    }

    public void presentPushInContext(Context context) {
        String url = null;
        try {
            Client client = Client.getClientInfo(context);
            url = "http://" + client.getEndpoint() + "/v1/rich?push_id=" + push_id;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
