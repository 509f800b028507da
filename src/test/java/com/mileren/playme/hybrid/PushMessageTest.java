/*
 * Tests the path of a push message. A GCM-style broadcast goes to the app's receiver, and the test
 * runs the service that the receiver starts. Which app is on top decides the outcome. With the app
 * in front, the message goes straight to the callback that changeUser left open. Otherwise a
 * notification is posted and the server records receipt, and tapping the notification opens
 * NewtonReceiverActivity, which reports the open and passes the message on.
 */
package com.mileren.playme.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zenmelin.newton.GcmIntentService;
import com.zenmelin.newton.NewtonPush;
import com.zenmelin.newton.NewtonReceiverActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class PushMessageTest extends PushTest {

    /**
     * custom_fields travels as a JSON string; as asserted below, an empty array there reaches the
     * callback as an empty object.
     */
    private static Intent gcmMessage(String pushId, String customFields) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("push_id", pushId).putExtra("title", "Hello").putExtra("body", "World")
                .putExtra("custom_fields", customFields);
    }

    /** GCM's broadcast, and the service that the receiver starts for it. */
    private void deliver(Intent message) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Robolectric only records the service that the receiver starts, so deliver takes the
        // recorded intent and builds and starts the service itself.
        application.sendOrderedBroadcast(message, null);
        await(() -> shadowOf(application).peekNextStartedService() != null);
        Intent started = shadowOf(application).getNextStartedService();
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
    }

    /**
     * The only running task is one whose top activity belongs to the given package; the tests use
     * this to put the app in front of or behind another app.
     */
    private void onTop(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    private static JSONObject message(Callback callback) throws Exception {
        return new JSONObject(callback.last().getMessage());
    }

    @Test
    public void pushInTheForegroundReachesTheWebView() throws Exception {
        // changeUser's own answer is the callback's first result, so the pushed message makes the
        // count two.
        Callback user = changeUser("user-1");
        onTop(activity.getPackageName());

        deliver(gcmMessage("p1", "{\"level\":\"3\"}"));
        await(() -> user.results.size() == 2);
        JSONObject p1 = message(user);
        assertEquals("message", p1.getString("event"));
        assertEquals("p1", p1.getString("push_id"));
        assertEquals("Hello", p1.getString("title"));
        assertEquals("World", p1.getString("body"));
        assertEquals("3", p1.getJSONObject("custom_fields").getString("level"));
        assertTrue(user.last().getKeepCallback());

        // The second push makes the count three; its empty-array custom_fields comes through as an
        // empty object.
        deliver(gcmMessage("p2", "[]"));
        await(() -> user.results.size() == 3);
        assertEquals("p2", message(user).getString("push_id"));
        assertEquals(0, message(user).getJSONObject("custom_fields").length());
        // While the app is in front, no receipt report reaches the server.
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void pushInTheBackgroundIsNotifiedThenOpened() throws Exception {
        Callback user = changeUser("user-1");
        // With another app on top, the message becomes a notification instead of a callback
        // result.
        onTop("com.other.app");

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        deliver(gcmMessage("p1", "{\"level\":\"3\"}"));
        await(() -> server.received.containsKey("p1") && !shadowOf(notifications).getAllNotifications().isEmpty());
        // The receipt report carries the device token that was stored when changeUser signed the
        // device up.
        assertEquals(List.of(storedToken()), server.received.get("p1"));
        assertEquals(1, user.results.size());
        Notification notification = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(activity.getApplicationInfo().icon, notification.getSmallIcon().getResId());

        // The tap's intent is read back from the PendingIntent and used to start the receiver
        // activity directly.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        NewtonReceiverActivity opened = Robolectric.buildActivity(NewtonReceiverActivity.class, tap).create().get();
        // Opening reports to the server and passes the message to the open callback as its second
        // result; the activity then finishes.
        await(() -> server.opened.containsKey("p1") && user.results.size() == 2);
        assertEquals(List.of(storedToken()), server.opened.get("p1"));
        assertEquals("p1", message(user).getString("push_id"));
        assertTrue(opened.isFinishing());
    }

    @Test
    public void pushIsNotifiedWhenNoTaskOfTheAppRuns() throws Exception {
        Callback user = changeUser("user-1");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        deliver(gcmMessage("p5", "[]"));
        await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(1, user.results.size());
    }

    /**
     * What a tapped notification carries: the parsed message as the pushObj extra, aimed at
     * NewtonReceiverActivity.
     */
    private static Intent tapped(Intent gcmMessage) {
        return new Intent(RuntimeEnvironment.getApplication(), NewtonReceiverActivity.class)
                .putExtra("pushObj", new NewtonPush(gcmMessage));
    }

    @Test
    public void openedRichPushShowsItsPageInTheBrowser() throws Exception {
        // With the extra t set to R, opening the push starts a VIEW intent for the rich page of
        // its push id.
        Robolectric.buildActivity(NewtonReceiverActivity.class, tapped(gcmMessage("p3", "[]").putExtra("t", "R"))).create();
        await(() -> server.opened.containsKey("p3"));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://pushreg-sandbox.newton.example/v1/rich?push_id=p3", browser.getDataString());
    }

    @Test
    public void openedPushWaitsForTheAppWhenNoCallbackIsOpen() throws Exception {
        // No changeUser has run here, so no callback is open: opening launches MainActivity, and
        // the message waits until changeUser opens a callback, which receives it as its first
        // result.
        Robolectric.buildActivity(NewtonReceiverActivity.class, tapped(gcmMessage("p4", "[]"))).create();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Callback user = changeUser("user-1");
        assertEquals("p4", new JSONObject(user.results.get(0).getMessage()).getString("push_id"));
    }
}
