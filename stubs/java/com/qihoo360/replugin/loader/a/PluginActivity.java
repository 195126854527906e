package com.qihoo360.replugin.loader.a;

import android.app.Activity;
import android.os.Bundle;

/**
 * STAND-IN for the plug-in framework's activity base, which the host supplies to plug-ins; here a
 * plain Activity.
 */
public class PluginActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
