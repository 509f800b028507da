/*
 * Lets the web layer define the Android options menu and receive taps on it. An "initMenu" call
 * stores item titles and optional icon names in static fields and marks the menu as changed. It
 * also keeps the caller's callback and, on a worker thread, invalidates the options menu and
 * answers with a NO_RESULT that stays open. The activity is expected to call prepareMenu when the
 * menu is prepared, which rebuilds items only after a change, and sendMessage when an item is
 * selected, which reports the item's zero-based index over the kept callback. State is static so
 * these activity-side calls need no plugin instance.
 */
package com.mileren.playme.hybrid.androidmenu;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class MenuPlugin extends CordovaPlugin {

    private static final String TAG = "MenuPlugin";

    /**
     * Callback from the latest initMenu; sendMessage delivers taps through it, and while it is
     * null taps are only logged.
     */
    private static CallbackContext context;

    private static String[] menuItemsText = new String[] {};
    private static String[] menuItemsIcons = new String[] {};

    /**
     * Starts true so the first prepareMenu builds the menu; prepareMenu clears it and initMenu
     * sets it again.
     */
    private static boolean menuChanged = true;

    /**
     * Set in initialize; while it is null, prepareMenu adds items without icons.
     */
    private static Resources gResources = null;
    
    public MenuPlugin() {
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        gResources = cordova.getActivity().getResources();
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        Log.d(TAG, "Requested action: "+action);

        boolean result = false;
        if (action.equalsIgnoreCase("initMenu")) {
            try {
                context = callbackContext;

                // With no arguments the previous titles and icons stay in place, though the menu
                // is still invalidated below.
                if (args != null && args.length() > 0) {
                    JSONArray pMenuItemsText = args.getJSONArray(0);
                    int i;

                    List<String> menus = new ArrayList<String>();
                    for (i=0; i<pMenuItemsText.length(); i++) {
                        menus.add(pMenuItemsText.getString(i));
                    }
                    menuItemsText = menus.toArray(new String[pMenuItemsText.length()]);
                    menuChanged = true;

                    // The icon list is optional; when it is absent or null the previous icon names
                    // are kept, and icons pair with titles by index.
                    if (args.length() > 1 && !args.isNull(1)) {
                        JSONArray pMenuItemsIcons = args.getJSONArray(1);
                        List<String> icons = new ArrayList<String>();
                        for (i=0; i<pMenuItemsIcons.length(); i++) {
                            icons.add(pMenuItemsIcons.getString(i));
                        }
                        menuItemsIcons = icons.toArray(new String[pMenuItemsIcons.length()]);
                    }
                }

                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        initMenu(callbackContext);
                    }
                });

                result = true;

            } catch (Exception e) {
                Log.e(TAG, "error on "+action, e);
                callbackContext.error(e.getMessage());
            }
        }

        return result;
    }

    @SuppressLint("NewApi")
    private void initMenu(CallbackContext callbackContext) {
        try {
            // invalidateOptionsMenu exists only from Honeycomb on, so earlier versions skip the
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                cordova.getActivity().invalidateOptionsMenu();
            }

            // NO_RESULT with keepCallback leaves the JavaScript callback open so later menu taps
            // can be sent over it.
            PluginResult status = new PluginResult(PluginResult.Status.NO_RESULT);
            status.setKeepCallback(true);
            callbackContext.sendPluginResult(status);
        } catch (Exception e) {
            Log.e(TAG, "error on initMenu", e);
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * getIdentifier returns 0 when no resource is found, and this returns -1 when the lookup
     * throws, so callers treat only positive ids as found.
     */
    private static int getResourceId(String pVariableName, String pResourcename, String pPackageName) {
        try {
            return gResources.getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static void prepareMenu(Menu menu) {
        if (menuChanged) {
            menu.clear();
            for (int i=0; i<menuItemsText.length; i++) {
                String menuText = menuItemsText[i];
                // Item ids are index + 1, e.g. the third title gets id 3, and sendMessage
                // subtracts one to report index 2.
                MenuItem menuItem = menu.add(Menu.NONE, i+1, Menu.NONE, menuText);
                if (gResources != null && menuItemsIcons.length > i) {
                    String iconname = menuItemsIcons[i];
                    // Icon names are looked up among the platform's drawables in the "android"
                    // package, not among the app's own resources.
                    int iconId = getResourceId(iconname, "drawable", "android");
                    if (iconId > 0) {
                        menuItem.setIcon(gResources.getDrawable(iconId));
                    }
                }
            }
            menuChanged = false;
        }
    }

    public static void sendMessage(MenuItem item) {
        if (context != null) {
            int id = item.getItemId();
            int menuId = id - 1;

            PluginResult result = new PluginResult(PluginResult.Status.OK, menuId);
            result.setKeepCallback(true);
            context.sendPluginResult(result);
        } else {
            // The tap is only logged here; nothing is kept for later delivery.
            Log.v(TAG, "sendExtras: caching extras to send at a later time.");
        }
    }

}
