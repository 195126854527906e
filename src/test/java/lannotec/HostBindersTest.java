/*
 * Checks that two binder interfaces carry every argument and result intact across their proxies.
 * Each test implements the stub with methods whose answers encode their inputs, wraps that stub in
 * the interface's proxy by hand, and compares the results with values worked out by hand. Void
 * calls are logged into a list so that their arguments and order can be checked too. Robolectric
 * supplies the Android Bundle, PackageInfo and binder classes.
 */
package lannotec;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HostBindersTest {

    /**
     * Each answer is built from its arguments, so a value that is lost or lands in the wrong slot
     * gives a result the test can tell apart. Each of the three flag methods is true for one
     * handle only, so swapping two of them fails.
     */
    static class Helper extends IBrowserHelper.BrowserHelperStub {
        /**
         * Filled in call order by the void methods, since they return nothing the test could
         * check.
         */
        final List<String> calls = new ArrayList<>();

        @Override public IBinder asBinder() { return this; }
        @Override public int getCount(long h) { return (int) h + 1; }
        @Override public int getLevel(long h) { return (int) h + 2; }
        @Override public String getLabel(long h) { return "label" + h; }
        @Override public String getName(long h) { return "name" + h; }
        @Override public String getTitle(long h) { return "title" + h; }
        @Override public Bundle getExtras(long h) {
            // Handle 0 gives null, so the test covers a null Bundle crossing the proxy as well as
            // a filled one.
            if (h == 0) return null;
            Bundle b = new Bundle();
            b.putLong("h", h);
            return b;
        }
        @Override public boolean isEnabled(long h) { return h == 1; }
        @Override public boolean isActive(long h) { return h == 2; }
        @Override public boolean isReady(long h) { return h == 3; }
        /**
         * Both arguments show in the result: handle 3 with code 5 gives 3 * 100 + 5 = 305.
         */
        @Override public int queryCode(long h, int code) { return (int) h * 100 + code; }
        @Override public void reset(long h) { calls.add("reset " + h); }
        /**
         * A long result from a String argument: "hello" has 5 characters, so the result is 5 *
         * 1000 = 5000.
         */
        @Override public long registerKey(String key) { return key.length() * 1000L; }
        @Override public void setValue(long h, String value) { calls.add("value " + h + " " + value); }
        @Override public void setMode(long h, int mode) { calls.add("mode " + h + " " + mode); }
        @Override public void setModeWithData(long h, int mode, String data) { calls.add("data " + h + " " + mode + " " + data); }
    }

    @Test
    public void browserHelperCallsRoundTripThroughTheProxy() throws Exception {
        Helper stub = new Helper();
        // For this stub, asInterface returns the stub itself, so only the proxy built by hand
        // below sends the calls through the proxy.
        assertSame(stub, IBrowserHelper.BrowserHelperStub.asInterface(stub));
        assertEquals("com.qihoo.browpf.IBrowserHelper", stub.getInterfaceDescriptor());

        IBrowserHelper proxy = new IBrowserHelper.BrowserHelperStub.BrowserHelperProxy(stub);
        assertEquals(5000L, proxy.registerKey("hello"));
        assertEquals("name7", proxy.getName(7));
        assertEquals("label8", proxy.getLabel(8));
        assertEquals("title9", proxy.getTitle(9));
        assertEquals(4L, proxy.getExtras(4).getLong("h"));
        assertNull(proxy.getExtras(0));
        assertTrue(proxy.isEnabled(1));
        assertFalse(proxy.isEnabled(2));
        assertTrue(proxy.isActive(2));
        assertTrue(proxy.isReady(3));
        // Handle 5 gives 5 + 1 = 6 for the count and 5 + 2 = 7 for the level.
        assertEquals(6, proxy.getCount(5));
        assertEquals(7, proxy.getLevel(5));
        assertEquals(305, proxy.queryCode(3, 5));
        proxy.setValue(1, "v");
        proxy.setMode(2, 3);
        proxy.setModeWithData(4, 5, "d");
        proxy.reset(6);
        // The log keeps the order in which the four void calls were made, each with all its
        // arguments.
        assertEquals("[value 1 v, mode 2 3, data 4 5 d, reset 6]", stub.calls.toString());
    }

    static class Host extends IHostManager.HostManagerStub {
        @Override public IBinder asBinder() { return this; }
        @Override public PackageInfo getPackageInfo(int subId, String hostPkg) {
            if (subId == 0) return null;
            PackageInfo info = new PackageInfo();
            info.packageName = hostPkg + subId;
            return info;
        }
        @Override public String getProcessName(String hostPkg) { return hostPkg + ":p"; }
        /**
         * For subId 3 and "abc" this gives 3 * 10 + 3 = 33.
         */
        @Override public int getVersionCode(int subId, String hostPkg) { return subId * 10 + hostPkg.length(); }
        @Override public String resolveHost(String subPkg) { return "host-" + subPkg; }
        @Override public Bundle getHostInfo(String hostName) {
            Bundle b = new Bundle();
            b.putString("name", hostName);
            return b;
        }
    }

    @Test
    public void hostManagerCallsRoundTripThroughTheProxy() throws Exception {
        Host stub = new Host();
        assertSame(stub, IHostManager.HostManagerStub.asInterface(stub));
        assertEquals("com.qihoo.browpf.hostmanager.IHostManager", stub.getInterfaceDescriptor());

        IHostManager proxy = new IHostManager.HostManagerStub.HostManagerProxy(stub);
        assertEquals("host-a", proxy.resolveHost("a"));
        // packageName is hostPkg followed by subId, so "pkg" and 2 give "pkg2".
        assertEquals("pkg2", proxy.getPackageInfo(2, "pkg").packageName);
        assertNull(proxy.getPackageInfo(0, "pkg"));
        assertEquals(33, proxy.getVersionCode(3, "abc"));
        assertEquals("x:p", proxy.getProcessName("x"));
        assertEquals("h", proxy.getHostInfo("h").getString("name"));
    }
}
