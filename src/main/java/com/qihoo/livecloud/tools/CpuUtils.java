/*
 * Samples CPU use from /proc. initCpuInfo starts one shared Timer that, every 10 s, measures
 * system-wide usage over one second with readUsage. It stores that value for getCpuUseValue and
 * forwards it, plus the Wi-Fi level, through Stats. initNum counts init calls so that
 * uninitCpuInfo stops the timer only when the count drops to zero or below. getProcessCpuRate
 * separately compares this process's ticks with total ticks across a one-second sleep.
 */
package com.qihoo.livecloud.tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;

public class CpuUtils {

    private static final String TAG              = "LiveCloud_CpuUtils";
    private static final long   SPACE_TIME       = 10000;
    private static int          initNum          = 0;
    private static float        cpuUseValue      = 0.0f;
    private static Timer        mTimer           = null;
    private static TimerTask    mTimerTask       = null;

    /**
     * 获取当前进程的cpu值
     *
     * @return
     */
    public static long getAppCpuTime() {
        String[] cpuInfos = null;
        try {
            // Reads the single line of /proc/<pid>/stat. Split on single spaces, indexes 13 to 16
            // are utime, stime, cutime and cstime in clock ticks.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + android.os.Process.myPid() + "/stat")), 1000);
            String load = reader.readLine();
            reader.close();
            cpuInfos = load.split(" ");
        } catch (IOException ex) {
            // An unreadable file counts as 0, as readUsage does.
            ex.printStackTrace();
            return 0;
        }
        long appCpuTime = Long.parseLong(cpuInfos[13]) + Long.parseLong(cpuInfos[14]) + Long.parseLong(cpuInfos[15]) + Long.parseLong(cpuInfos[16]);
        return appCpuTime;
    }

    public static float getCpuUseValue() {
        return cpuUseValue;
    }

    public static float getProcessCpuRate() {
        float totalCpuTime1 = getTotalCpuTime();
        float processCpuTime1 = getAppCpuTime();

        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }


        float totalCpuTime2 = getTotalCpuTime();
        float processCpuTime2 = getAppCpuTime();

        // Example: total ticks grow by 400 and process ticks by 20, giving 100 * 20 / 400 = 5.0.
        // Equal totals make a float division by zero, giving NaN or Infinity.
        float cpuRate = 100 * (processCpuTime2 - processCpuTime1) / (totalCpuTime2 - totalCpuTime1);

        return cpuRate;
    }

    /**
     * 获取系统总CPU使用时间
     *
     * @return
     */
    public static long getTotalCpuTime() {
        String[] cpuInfos = null;
        try {
            // The first line is "cpu" followed by two spaces, so the split leaves an empty token
            // at index 1. Indexes 2 to 8 are user, nice, system, idle, iowait, irq and softirq,
            // and this sum includes idle.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 1000);
            String load = reader.readLine();
            reader.close();
            cpuInfos = load.split(" ");
        } catch (IOException ex) {
            // An unreadable file counts as 0, as readUsage does.
            ex.printStackTrace();
            return 0;
        }
        return Long.parseLong(cpuInfos[2]) + Long.parseLong(cpuInfos[3]) + Long.parseLong(cpuInfos[4]) + Long.parseLong(cpuInfos[6]) + Long.parseLong(cpuInfos[5])
                + Long.parseLong(cpuInfos[7]) + Long.parseLong(cpuInfos[8]);
    }

    public static void initCpuInfo() {
        Logger.i(TAG, "initCpuInfo()");
        initNum++;
        // A repeated init only raises the count; the task is scheduled only when it is first
        // created.
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public final void run() {
                    // readUsage sleeps one second, so each tick holds the timer thread for at
                    // least that long.
                    cpuUseValue = readUsage();

                    try {
                        // Exceptions are caught here because an uncaught exception in a TimerTask
                        // ends the Timer's thread and every later tick.
                        Stats.notifyCpuGpuStatus(cpuUseValue, 0.0);
                    } catch (Exception e) {
                    }

                    try {
                        if (NetUtil.isConnectedWifi(Stats.getContext())) {
                            Stats.notifyWifiQuality(NetUtil.getWifiLevel(Stats.getContext()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Logger.i(TAG, "cpuUseValue = " + cpuUseValue);
                }
            };
            mTimer.scheduleAtFixedRate(mTimerTask, SPACE_TIME, SPACE_TIME);
        }
    }

    public static float readUsage() {
        float readUsageNum = 0;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();
            String[] toks = load.split(" ");
            // Index 5 is idle. The total here leaves idle out, so it counts busy ticks, and usage
            // is busy delta over busy plus idle delta.
            long idle1 = Long.parseLong(toks[5]);
            long total1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
                    + Long.parseLong(toks[8]);

            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }

            // Seeking back to the start rereads /proc/stat, whose contents reflect the moment of
            // the read.
            reader.seek(0);
            load = reader.readLine();
            reader.close();
            toks = load.split(" ");
            long idle2 = Long.parseLong(toks[5]);
            long total2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
                    + Long.parseLong(toks[8]);

            // Example: busy +30 and idle +70 give 100 * 30 / 100 = 30. With no change, the long
            // division by zero throws, and 0 is returned.
            readUsageNum = (int) (100 * (total2 - total1) / (total2 + idle2 - total1 - idle1));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return readUsageNum;
    }

    public static void uninitCpuInfo() {
        initNum--;
        // Using <= rather than == means an extra uninit still stops the timer.
        if (initNum <= 0) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            if (mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }
        }
    }

}
