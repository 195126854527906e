/*
 * Checks CPU sampling. readUsage gives a percentage in 0..100, initCpuInfo starts background
 * sampling that logs a report under the tag "Stats", and uninitCpuInfo stops it again.
 */
package com.qihoo.livecloud;

import com.qihoo.livecloud.tools.CpuUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CpuUtilsTest {

    @Test
    public void samplingReportsTheCpuUsageToStats() throws Exception {
        float usage = CpuUtils.readUsage();
        assertTrue(usage >= 0 && usage <= 100);

        CpuUtils.initCpuInfo();
        try {
            long deadline = System.currentTimeMillis() + 20000;
            // The report comes from the background sampler, so the captured log is polled every
            // 200 ms for up to 20 s.
            while (ShadowLog.getLogsForTag("Stats").isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            ShadowLog.LogItem report = ShadowLog.getLogsForTag("Stats").get(0);
            // The cpu figure in the message must equal getCpuUseValue read now, and the gpu figure
            // is 0.0.
            assertEquals("notifyCpuGpuStatus cpu=" + CpuUtils.getCpuUseValue() + " gpu=0.0", report.msg);
        } finally {
            // Sampling is stopped in finally so a failed assertion doesn't leave it running.
            CpuUtils.uninitCpuInfo();
        }
    }

    @Test
    public void processRateIsZeroWhenTheProcessStatCannotBeRead() {
        // A pid of Integer.MAX_VALUE names no process whose stat can be read, and the rate then
        // falls back to 0.
        ShadowProcess.setPid(Integer.MAX_VALUE);
        assertEquals(0f, CpuUtils.getProcessCpuRate(), 0f);
    }
}
