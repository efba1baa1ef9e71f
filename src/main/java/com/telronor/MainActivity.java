package com.telronor;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The Cordova host: loads the start page that res/xml/config.xml names, with both plugins
 * declared there.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        loadUrl( launchUrl );
    }
}
