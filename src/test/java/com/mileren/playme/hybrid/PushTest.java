package com.mileren.playme.hybrid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.zenmelin.newton.Newton;
import com.zenmelin.newton.server.NewtonServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;

/**
 * The app with the stand-in Newton server on this machine, started with the app's own secret.
 */
public abstract class PushTest extends AppTest {

    protected NewtonServer server;

    @Before
    public void startServer() throws Exception {
        // The SDK keeps one Newton for the process; each test has a new application.
        Field instance = Newton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        String secret = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("newton_secret");
        server = new NewtonServer(activity.getPackageName(), secret,
                "stubs/newton-server/newton-server.p12", "newton-server");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The GCM token that Newton stored for the app. */
    protected String storedToken() {
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName() + ".PNiWA",
                Context.MODE_PRIVATE);
        return preferences.getString("RegistrationId", null);
    }

    protected Callback changeUser(String uuid) throws Exception {
        Callback callback = exec("PushPlugin", "changeUser", "[\"" + uuid + "\"]");
        await(() -> storedToken() != null && server.devices.containsKey(storedToken())
                && uuid.equals(server.devices.get(storedToken()).optString("uuid")));
        return callback;
    }
}
