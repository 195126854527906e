/*
 * Checks how cloud-control JSON becomes typed settings. CloudControlTrans reads the "common"
 * section, PlayerSettings reads "player", and SDKUploadControl reads "upload". CloudControlManager
 * reads the cached config back from shared preferences. Every input is built by hand, so no server
 * or SDK start is involved, and the Robolectric application serves only as the preferences store.
 */
package com.qihoo.livecloud;

import android.content.Context;

import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.CloudControlTrans;
import com.qihoo.livecloud.tools.URLSafeBase64;
import com.qihoo.livecloud.upload.config.SDKUploadControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CloudConfigRulesTest {

    @Test
    public void commonSectionParsesWithDefaultsAndTheEnableSwitch() {
        // use_dns_cache and dns_cache_timeout land in fields with other names (dns_cache_enable,
        // dns_cache_seconds). The unknown key is ignored, and authenticate_delay, absent from the
        // input, keeps its default of 120.
        CloudControlTrans trans = CloudControlTrans.fromJsonString(
                "{\"common\":{\"upload_java_crash\":1,\"use_dns_cache\":0,\"dns_cache_timeout\":5,\"unknown\":3}}");
        assertEquals(1, trans.upload_java_crash);
        assertEquals(0, trans.dns_cache_enable);
        assertEquals(5, trans.dns_cache_seconds);
        assertEquals(120, trans.authenticate_delay);

        // enable 0 switches the whole section off, so upload_java_crash stays 0 although the same
        // JSON sets it to 1.
        CloudControlTrans off = CloudControlTrans.fromJsonString("{\"common\":{\"enable\":0,\"upload_java_crash\":1}}");
        assertEquals(0, off.upload_java_crash);
        // Unparseable text and null both give an object with its flags at 0 rather than an
        // exception.
        assertEquals(0, CloudControlTrans.fromJsonString("not json").upload_java_crash);
        assertEquals(0, CloudControlTrans.fromJsonString(null).no_stats_upload);
    }

    @Test
    public void playerAndUploadSectionsFallBackToDefaults() {
        assertEquals(4, PlayerSettings.fromJsonStr("{\"player\":{\"plugin_type\":4}}").getPlugin_type());
        // Unlike the common section, a missing player section or an empty string gives null, not
        // an object with defaults.
        assertNull(PlayerSettings.fromJsonStr("{\"common\":{}}"));
        assertNull(PlayerSettings.fromJsonStr(""));

        SDKUploadControl upload = SDKUploadControl.fromJsonString("{\"upload\":{\"file_size_threshold\":2,\"queue_num\":5}}");
        assertEquals(2, upload.getFileSizeThreshhold());
        assertEquals(5, upload.getQueueNum());
        // A queue_num of -1 is refused and replaced by 3, and the absent file_size_threshold falls
        // back to 1024.
        SDKUploadControl defaults = SDKUploadControl.fromJsonString("{\"upload\":{\"queue_num\":-1}}");
        assertEquals(1024, defaults.getFileSizeThreshhold());
        assertEquals(3, defaults.getQueueNum());
    }

    @Test
    public void cachedConfigIsReadBackFromItsBase64Form() {
        Context context = RuntimeEnvironment.getApplication();
        String json = "{\"common\":{\"upload_java_crash\":1},\"player\":{\"plugin_type\":2}}";
        String cached = URLSafeBase64.encodeToString(json);
        // The stored value must use the URL-safe alphabet on a single line, since that is the form
        // the manager decodes.
        assertFalse(cached.contains("+") || cached.contains("/") || cached.contains("\n"));
        // Same preference file and key that the manager reads; getConfigJson(context) must decode
        // them back to the exact JSON text.
        context.getSharedPreferences("sp.livecloud.database", Context.MODE_PRIVATE).edit()
                .putString("key.config2", cached).commit();
        assertEquals(json, CloudControlManager.getInstance().getConfigJson(context));
    }
}
