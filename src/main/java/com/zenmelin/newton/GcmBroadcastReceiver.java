package com.zenmelin.newton;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * This {@link android.content.BroadcastReceiver} receives the GCM push.
 * <p/>
 * There are two possible cases here:
 * <ul>
 * <li>The GCM push object actually comes from GCM</li>
 * <li>The GCM push comes from the {@link com.zenmelin.newton.GcmIntentService}</li>
 * </ul>
 * In the former case we simply let the {@link com.zenmelin.newton.GcmIntentService} handle the push, while
 * in the latter the push has been serialized into an Intent.
 * After deserialization, it's just a matter of calling {@link #customHandler(Context, NewtonPush)}.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (isGCMIntent(intent)) {
            // Explicitly specify that GcmIntentService will handle the intent.
            ComponentName comp = new ComponentName(context.getPackageName(),
                    GcmIntentService.class.getName());
            // Start the service, keeping the device awake while it is launching.
            WakefulBroadcastReceiver.startWakefulService(context, intent.setComponent(comp));
            setResultCode(Activity.RESULT_OK);
            return;
        }
        // Otherwise the intent carries the NewtonPush re-broadcast by GcmIntentService.
        NewtonPush pushObj = getPushObj(intent);
        customHandler(context, pushObj);
    }

    private NewtonPush getPushObj(Intent intent) {
        Bundle bundlePush = intent.getBundleExtra("pushObj");
        return bundlePush.getParcelable("pushObj");
    }

    private boolean isGCMIntent(Intent intent) {
        return intent.getBooleanExtra("isGCMIntent", true);
    }

    /**
     * Override this if you want to execute some custom code and receive the GCM message
     * when the application is in the Foreground.
     *
     * @param pushObj the received push
     */
    public void customHandler(Context context, NewtonPush pushObj) {
        // For overriding
    }
}
