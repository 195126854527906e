package com.qihoo.livecloud;

import com.qihoo.livecloud.tools.ModuleVersion;
import com.qihoo.livecloud.tools.Version;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class VersionsTest {

    @Test
    public void moduleVersionsLiveInMemoryUntilInitThenPersist() {
        ModuleVersion.setPlayerVersion("1.0");
        assertEquals("1.0", ModuleVersion.getPlayerVersion());
        ModuleVersion.init(RuntimeEnvironment.getApplication());
        assertEquals("the unsaved value is replaced by the stored one", "", ModuleVersion.getPlayerVersion());
        // The values set after init persist: a second init reloads tools as 3.0, and player stays
        // empty because the later empty set replaced 2.0.
        ModuleVersion.setPlayerVersion("2.0");
        ModuleVersion.setToolsVersion("3.0");
        ModuleVersion.setPlayerVersion("");
        ModuleVersion.init(RuntimeEnvironment.getApplication());
        assertEquals("3.0", ModuleVersion.getToolsVersion());
        assertEquals("", ModuleVersion.getPlayerVersion());
    }

    @Test
    public void versionsCompareByNumberAndTheLibraryVersionIsChecked() {
        assertEquals(0, Version.compare("2.0.7.0", "2.0.7.0"));
        // 10 beats 9 here, so the parts are compared as numbers; compared as text, 10 would sort
        // below 9.
        assertTrue(Version.compare("2.0.10.0", "2.0.9.0") > 0);
        // When one string is a prefix of the other, the one with fewer parts ranks lower. An empty
        // string sorts below 1.0, and null compares equal to an empty string.
        assertTrue(Version.compare("2.0.7", "2.0.7.0") < 0);
        assertTrue(Version.compare("", "1.0") < 0);
        assertEquals(0, Version.compare(null, ""));
        assertEquals("2.2.0.1", Version.getPubLibVersion());

        Version.check(Version.V_2_0_7);
        try {
            Version.check("9.0.0.0");
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("9.0.0.0"));
        }
        try {
            Version.check("");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
