package com.qihoo.browser.browserx.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.qihoo360.replugin.RePlugin;

/**
 * STAND-IN for the host browser's page opener, which only the host has: it asks the system to
 * view the URL.
 */
public class BrowserxSDK {
    public static void openUrl(String url, Bundle extras) {
        Context context = RePlugin.getHostContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }
}
