/*
 * Base class for the app tests. Before each test it runs MainActivity through Robolectric's full
 * start-up and finds its Cordova web view; after each test it pauses, stops and destroys the
 * activity. Tests reach a plugin by name through the web view's plugin manager and call execute
 * with a JSON argument string, as the bridge does, collecting what comes back in a Callback. await
 * lets background work finish by idling the main looper between short sleeps.
 */
package com.mileren.playme.hybrid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Boots the app's MainActivity and calls its plugins the way the JS bridge does.
 */
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected CordovaWebView webView;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The view found by this id is cast to the engine's view to reach the CordovaWebView,
        // which holds the plugin manager.
        webView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
    }

    @After
    public void stopApp() {
        controller.pause().stop().destroy();
    }

    /** What a JS callback received. */
    protected class Callback extends CallbackContext {
        /**
         * A copy-on-write list lets results be added from background threads while the test thread
         * reads them.
         */
        final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Callback() {
            super("callback", webView);
        }

        /**
         * Each result is recorded here instead of being handed on to the web view.
         */
        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /**
         * The latest result, or null while none has arrived.
         */
        PluginResult last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }

    /**
     * Drops execute's return value; tests that check whether the action was recognised use
     * execReturning.
     */
    protected Callback exec(String plugin, String action, String args) throws Exception {
        Callback callback = new Callback();
        execReturning(plugin, action, args, callback);
        return callback;
    }

    protected boolean execReturning(String plugin, String action, String args, Callback callback) throws Exception {
        CordovaPlugin cordovaPlugin = webView.getPluginManager().getPlugin(plugin);
        return cordovaPlugin.execute(action, args, callback);
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms sleep, so roughly ten seconds, before giving up.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle lets main-thread work posted during the final sleep run before the final
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
