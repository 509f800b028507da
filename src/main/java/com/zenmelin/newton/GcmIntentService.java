package com.zenmelin.newton;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    protected static final String NEWTON_ACTIVITY_AFTER_PUSH_KEY = "newton_activity_after_push";
    private static final String TAG = "GcmIntentService";
    protected GcmIntentHandler gcmIntentHandler;

    public GcmIntentService() {
        super("NewtonGcmIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        gcmIntentHandler = GcmIntentHandler.createGcmIntentHandler();
    }

    /**
     * When the application is in background the push is shown as a notification.
     * Otherwise it is re-broadcast with the flag isGCMIntent set to false,
     * so that the custom handler of the broadcast receiver takes care of it.
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        gcmIntentHandler.setIntent(intent);
        NewtonPush pushObj = gcmIntentHandler.extractPush(getApplicationContext());
        if (pushObj != null) {
            try {
                if (!isInForeground(getApplicationContext())) {
                    pushObj.setShown();
                    sendNotification(pushObj);
                } else {
                    // Creating the Bundle
                    Bundle bundlePush = new Bundle();
                    bundlePush.putParcelable("pushObj", pushObj);
                    // Creating the intent
                    Intent broadcastIntent = new Intent();
                    // Avoid loops with the GcmBroadcastReceiver
                    broadcastIntent.putExtra("isGCMIntent", false);
                    broadcastIntent.putExtra("pushObj", bundlePush);
                    broadcastIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
                    broadcastIntent.setPackage(getApplicationContext().getPackageName());
                    sendBroadcast(broadcastIntent);
                }
            } catch (SecurityException se) {
                Log.w(TAG, "Security Exception: You don't have the permission to read tasks status? We assume we are in background");
                sendNotification(pushObj);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Reports the reception of the push to Newton and shows it as a notification
     * that opens {@link com.zenmelin.newton.NewtonReceiverActivity} when clicked.
     *
     * @param pushObj
     */

    void sendNotification(NewtonPush pushObj) {
        Log.i(TAG, pushObj.toString());
        String pushId = pushObj.getPushId();
        if (!TextUtils.isEmpty(pushId)) {
            Newton.receivePush(getApplicationContext(), pushId);
        }
        String title = pushObj.getTitle();
        if (TextUtils.isEmpty(title)) {
            title = "";
        }
        String body = pushObj.getBody();
        if (TextUtils.isEmpty(body)) {
            body = "";
        }
        int appIconIdentifier = -1;
        try {
            ApplicationInfo ai = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(),
                    PackageManager.GET_META_DATA);
            appIconIdentifier = ai.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(title)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentText(body);
        if (appIconIdentifier != -1) {
            mBuilder.setSmallIcon(appIconIdentifier);
        }
        /**
         * Creates the real intent and attach it to the notification builder
         */
        try {
            Intent resultIntent = new Intent(getApplicationContext(), NewtonReceiverActivity.class);
            resultIntent.putExtra("pushObj", pushObj);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        /*
         * Plays the default notification sound.
         */
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);

        /**
         * Allows only one occurrence of the notification.
         * Using the same id overwrites the possible ones
         */
        NotificationManager mNotifyMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
    }

    protected boolean isInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
        // No task is listed when none of the app runs: we are in background
        if (runningTasks.isEmpty()) {
            return false;
        }
        // The first in the list of RunningTasks is always the foreground task.
        ActivityManager.RunningTaskInfo foregroundTaskInfo = runningTasks.get(0);
        String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
        return foregroundTaskPackageName.equals(context.getPackageName());
    }
}
