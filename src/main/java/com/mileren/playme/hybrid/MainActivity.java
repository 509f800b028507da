/*
 * Launch activity that loads the configured start page into the Cordova web view and lets
 * MenuPlugin own the options menu: the plugin fills the menu each time it is prepared, and is told
 * of each chosen item before the default handling runs.
 */
package com.mileren.playme.hybrid;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.mileren.playme.hybrid.androidmenu.MenuPlugin;

import org.apache.cordova.CordovaActivity;

/**
 * The app's launch activity: hosts the web view and the plugins named in res/xml/config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuPlugin.prepareMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MenuPlugin.sendMessage(item);
        return super.onOptionsItemSelected(item);
    }
}
