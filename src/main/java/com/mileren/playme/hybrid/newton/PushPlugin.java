/*
 * Bridges push messaging to the web layer. "changeUser" stores the caller's callback as the static
 * channel for incoming messages, passes the user id to Newton on a worker thread and keeps the
 * callback open. "tagUser" and "untagUser" forward tags to Newton on a worker thread and answer
 * once. Incoming pushes arrive through the static sendMessage, which delivers over the stored
 * callback or, if none is set, holds the message until the next successful changeUser. Lifecycle
 * callbacks maintain a foreground flag, and onDestroy clears the callback and any held message.
 */
package com.mileren.playme.hybrid.newton;

import android.content.Context;
import android.util.Log;

import com.zenmelin.newton.Newton;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class PushPlugin extends CordovaPlugin {

    private static final String TAG = "PushPlugin";

    /**
     * Channel for messages, set only by changeUser and cleared in onDestroy; isActive reports
     * whether it is set.
     */
    private static CallbackContext context;

    /**
     * Holds at most one undelivered message; a newer one replaces it, so only the last message
     * before registration survives.
     */
    private static JSONObject gCachedMessage = null;

    /**
     * Set by every execute call and onResume, cleared by onPause and onDestroy, and read through
     * isInForeground.
     */
    private static boolean gForeground = false;

    public PushPlugin() {
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    private Context getApplicationContext() {
        return (this.cordova.getActivity().getApplicationContext());
    }
    
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        // The flag is raised on any call, whatever the action.
        gForeground = true;
        Log.d(TAG, "Requested action: "+action);

        boolean result = false;
        if (action.equalsIgnoreCase("changeUser")) {
            try {
                context = callbackContext;

                // Read before scheduling so a missing argument throws here and no worker task is
                // started.
                final String uuid = args.getString(0);

                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        changeUser(callbackContext, uuid);
                    }
                });

                result = true;

            } catch (Exception e) {
                Log.e(TAG, "error on "+action, e);
                callbackContext.error(e.getMessage());
                // Returning early skips the flush below, so a held message waits for a later
                // successful changeUser.
                return false;
            }

            // Flushed after the new callback is stored, so the held message goes to it; it can
            // arrive before the worker thread's NO_RESULT is sent.
            if (gCachedMessage != null) {
                Log.v(TAG, "sending cached extras");
                sendMessage(gCachedMessage);
                gCachedMessage = null;
            }
        } else
        if(action.equalsIgnoreCase("tagUser")) {
            try {
                // Exactly two arguments are required; any other count answers with an error and
                // returns false.
                if (args.length() != 2) {
                    callbackContext.error("Invalid arguments, 2 arguments required (tagKey, tagValue)!");
                    Log.e(TAG, "Invalid arguments");
                    // invalid arguments
                    result = false;
                } else {

                    final String tagKey = args.getString(0);
                    final String tagValue = args.getString(1);

                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            tagUser(callbackContext, tagKey, tagValue);
                        }
                    });

                    result = true;
                }

            } catch (Exception e) {
                Log.e(TAG, "error on " + action, e);
                callbackContext.error(e.getMessage());
            }
        } else
        if(action.equalsIgnoreCase("untagUser")) {
            try {
                // Exactly one argument is required; any other count answers with an error and
                // returns false.
                if (args.length() != 1) {
                    callbackContext.error("Invalid arguments, 1 arguments required (tagKey)!");
                    Log.e(TAG, "Invalid arguments");
                    // invalid arguments
                    result = false;
                } else {

                    final String tagKey = args.getString(0);

                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            untagUser(callbackContext, tagKey);
                        }
                    });

                    result = true;
                }

            } catch (Exception e) {
                Log.e(TAG, "error on " + action, e);
                callbackContext.error(e.getMessage());
            }
        }

        return result;
    }

    private void changeUser(CallbackContext callbackContext, String uuid) {
        try {
            Newton.changeUser(getApplicationContext(), uuid);
            // NO_RESULT with keepCallback keeps the callback open so later pushes can be delivered
            // over it.
            PluginResult status = new PluginResult(PluginResult.Status.NO_RESULT);
            status.setKeepCallback(true);
            callbackContext.sendPluginResult(status);
        } catch (Exception e) {
            Log.e(TAG, "error on changeUser", e);
            callbackContext.error(e.getMessage());
        }
    }

    /** Tag the current Device with a key-value pair.
     *
     * @param callbackContext the callback to report success or error to.
     * @param key the tag key.
     * @param value its value.
     */
    private void tagUser(CallbackContext callbackContext, String key, String value) {
        try {
            Newton.tagUser(getApplicationContext(), key, value);
            // success closes the callback, since a tag call needs only one answer.
            callbackContext.success();
        } catch (Exception e) {
            Log.e(TAG, "error on changeUser", e);
            callbackContext.error(e.getMessage());
        }
    }

    /** Untag the current Device.
     *
     * @param callbackContext the callback to report success or error to.
     * @param key the tag key to remove.
     */
    private void untagUser(CallbackContext callbackContext, String key) {
        try {
            Newton.untagUser(getApplicationContext(), key);
            callbackContext.success();
        } catch (Exception e) {
            Log.e(TAG, "error on changeUser", e);
            callbackContext.error(e.getMessage());
        }
    }

    public static void sendMessage(JSONObject message) {
        if (context != null) {
            // Each message goes out as OK with keepCallback, so the same callback receives every
            // later message.
            PluginResult result = new PluginResult(PluginResult.Status.OK, message);
            result.setKeepCallback(true);
            context.sendPluginResult(result);
        } else {
            Log.v(TAG, "sendExtras: caching extras to send at a later time.");
            gCachedMessage = message;
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        gForeground = false;
    }


    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        gForeground = true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        gForeground = false;
        // Clearing the callback makes isActive false, so PushReceiver relaunches the app for later
        // pushes.
        context = null;
        gCachedMessage = null;
    }

    /*
     * whether the app is currently in the foreground
     */
    public static boolean isInForeground() {
      return gForeground;
    }

    /*
     * whether a callback context is registered to deliver messages to
     */
    public static boolean isActive() {
      return context != null;
    }

}
