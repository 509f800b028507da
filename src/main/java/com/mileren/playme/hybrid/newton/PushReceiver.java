/*
 * Receives push messages through the push library's GCM receiver and hands them to the web layer.
 * customHandler turns each push into a JSON object with event, push_id, title, body and
 * custom_fields fields, then passes it to PushPlugin.sendMessage. When no plugin callback was
 * registered at arrival, it starts the app's launch activity, so that a later changeUser can
 * deliver the message PushPlugin held.
 */
package com.mileren.playme.hybrid.newton;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zenmelin.newton.GcmBroadcastReceiver;
import com.zenmelin.newton.NewtonPush;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends GcmBroadcastReceiver {

    private static String TAG = "PushReceiver";

    @Override
    public void customHandler(Context context, NewtonPush newtonPush) {

    	// Read before sendMessage so the relaunch decision reflects whether a callback existed
    	// when the push arrived.
    	boolean isPushPluginActive = PushPlugin.isActive();

    	final JSONObject json = convertNewtonPushToJsonObject(newtonPush);

        PushPlugin.sendMessage(json);

        // the plugin is not active: bring the app up so the cached message gets delivered
        if (!isPushPluginActive) {
            forceMainActivityReload(context);
        }
    }

    private static JSONObject convertNewtonPushToJsonObject(NewtonPush newtonPush) {
        JSONObject jsonObj = null;
        JSONObject jsonCustomFields = null;

        try {
            jsonCustomFields = new JSONObject();
            HashMap<String,Object> mapCustomFields = newtonPush.getCustomFields();
            Iterator<String> i = mapCustomFields.keySet().iterator();
            String key = null;
            while (i.hasNext()) {
                key = i.next();
                Object obj = mapCustomFields.get(key);
                // Custom field values are put into the JSON object as they come from the push's
                // map, keyed by the same names.
                jsonCustomFields.put(key, obj);
            }
            jsonObj = new JSONObject().put("event", "message")
                    .put("push_id", newtonPush.getPushId())
                    .put("title", newtonPush.getTitle())
                    .put("body", newtonPush.getBody())
                    .put("custom_fields", jsonCustomFields);

            Log.v(TAG, "convertNewtonPushToJsonObject: "+ jsonObj.toString());
        } catch ( Exception e ) {
            Log.e(TAG, "convertNewtonPushToJsonObject: Exception 1", e);
            try {
                // The fallback keeps event "message" so the web side still gets an entry, flagged
                // with error instead of the push contents.
                jsonObj = new JSONObject().put("event", "message").put("error", true);
            }
            catch( JSONException ex) {
                Log.e(TAG, "convertNewtonPushToJsonObject: JSON exception 2", ex);
                jsonObj = null;
            }
        }

        return jsonObj;
    }

	private void forceMainActivityReload(Context context) {
		PackageManager pm = context.getPackageManager();
		// The launch intent of this app's own package is started from the receiver's context,
		// bringing its main activity up.
		Intent launchIntent = pm.getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
		context.startActivity(launchIntent);
	}

}
