/*
 * Tests the binder messenger. A server built by MessengerBuilder publishes its binder into a
 * ChannelRegistry. A client built on the same registry gets interface proxies, by class or by
 * service name, whose calls run on the served implementation. The tests cover argument and result
 * types, remote exceptions, unknown services and methods, release, the debug-only interface check,
 * and ReMessenger's global registry.
 */
package com.qihoo.messenger;

import android.graphics.Rect;
import android.os.IBinder;

import com.qihoo.messenger.replugin.ReMessenger;
import com.qihoo.messenger.replugin.utils.ReMessengerUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lannotec.InterfaceCheckException;
import lannotec.RemoteCallException;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MessengerTest {

    /**
     * The interface sent across the binder: primitives, strings, a Parcelable Rect and a List must
     * each round-trip, and fail checks that an exception thrown by the implementation reaches the
     * caller.
     */
    public interface Shapes {
        int area(int width, int height);

        String describe(String name);

        Rect grow(Rect rect, int by);

        List<String> upper(List<String> words);

        void fail(String why);
    }

    /**
     * Adds a method the served implementation lacks, to see how the server answers an unknown
     * signature.
     */
    public interface NewerShapes extends Shapes {
        long volume(int width, int height, int depth);
    }

    /**
     * Takes a Thread, a type that cannot be sent, and is used to trigger the interface check.
     */
    public interface Unsendable {
        void run(Thread thread);
    }

    public static class ShapesImpl implements Shapes {
        @Override public int area(int width, int height) { return width * height; }
        @Override public String describe(String name) { return "shape " + name; }
        @Override public Rect grow(Rect rect, int by) { return new Rect(rect.left - by, rect.top - by, rect.right + by, rect.bottom + by); }
        @Override public List<String> upper(List<String> words) {
            List<String> result = new ArrayList<>();
            for (String word : words) {
                result.add(word.toUpperCase());
            }
            return result;
        }
        @Override public void fail(String why) { throw new IllegalArgumentException(why); }
    }

    /**
     * Holds one binder in memory. set always accepts and overwrites, so clients reach whichever
     * server registered last.
     */
    private static class Registry implements ChannelRegistry {
        IBinder binder;

        @Override public IBinder get() { return binder; }
        @Override public boolean set(IBinder binder) { this.binder = binder; return true; }
    }

    @After
    public void quiet() {
        // S_DEBUG is static, so a test that turns it on must turn it off again; otherwise later
        // tests would run in debug mode.
        Messenger.S_DEBUG = false;
    }

    @Test
    public void callsCrossTheBinderByClassAndByName() {
        Registry registry = new Registry();
        // One server serves the implementation twice: once under its interface's class name and
        // once under the name shapes.
        MessengerBuilder.create().registry(registry).asServer().serve(new ShapesImpl()).serve("shapes", new ShapesImpl());
        assertNotNull(registry.binder);
        Client client = MessengerBuilder.create().registry(registry).asClient();
        Shapes shapes = client.of(Shapes.class);
        assertEquals(12, shapes.area(3, 4));
        assertEquals("shape box", shapes.describe("box"));
        // The Rect crosses the binder and comes back as a new object, so equals compares
        // coordinates: (1,1,3,3) grown by 1 gives (0,0,4,4).
        assertEquals(new Rect(0, 0, 4, 4), shapes.grow(new Rect(1, 1, 3, 3), 1));
        assertEquals(Arrays.asList("A", "B"), shapes.upper(Arrays.asList("a", "b")));
        assertEquals("shape named", client.of("shapes", Shapes.class).describe("named"));
        try {
            shapes.fail("bad size");
            fail();
        } catch (RemoteCallException e) {
            // The implementation's exception arrives as a RemoteCallException whose message is the
            // original exception's class name followed by its message.
            assertEquals("java.lang.IllegalArgumentException: bad size", e.getMessage());
        }
    }

    @Test
    public void unknownServicesAndMethodsAndBadInterfacesAreRefused() {
        Registry registry = new Registry();
        Server server = MessengerBuilder.create().registry(registry).asServer().serve(new ShapesImpl());
        Client client = MessengerBuilder.create().registry(registry).asClient();
        try {
            client.of("nobody", Shapes.class).area(1, 1);
            fail();
        } catch (RemoteCallException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("no service nobody"));
        }
        try {
            // The NewerShapes proxy is built locally on the Shapes service. The server has no
            // volume(int,int,int), so the call fails with that signature in the message.
            client.of(Shapes.class.getName(), NewerShapes.class).volume(1, 2, 3);
            fail();
        } catch (RemoteCallException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("no method volume(int,int,int)"));
        }
        // After release, the registered binder no longer reaches any service, including one that
        // was served before.
        server.release();
        try {
            client.of(Shapes.class).area(1, 1);
            fail();
        } catch (RemoteCallException e) {
            assertTrue(e.getMessage().startsWith("no service"));
        }

        // Outside debug mode the interface's parameter types are not checked, so a proxy is
        // created even for Unsendable.
        assertNotNull("not checked strictly outside debug", client.of(Unsendable.class));
        Messenger.S_DEBUG = true;
        try {
            client.of(Unsendable.class);
            fail();
        } catch (InterfaceCheckException expected) {
            // The check's message names the parameter type that cannot be sent.
            assertTrue(expected.getMessage().contains("java.lang.Thread"));
        }
        try {
            // Still in debug mode, a concrete class is refused as well.
            client.of(ShapesImpl.class);
            fail();
        } catch (InterfaceCheckException expected) {
        }
    }

    @Test
    public void reMessengerPeersMeetThroughTheGlobalRegistry() {
        // ReMessenger registers its server under defaultServerName in a process-global registry,
        // not in a ChannelRegistry passed in.
        new ReMessenger().asServer().serve(new ShapesImpl());
        assertNotNull(ReMessengerUtil.getGlobalBinder(ReMessenger.defaultServerName()));
        assertEquals("plugin:freevideo:Messenger", ReMessenger.defaultServerName());
        // A client named after the current plug-in finds that server. A client for any other name
        // finds none, and its calls fail with no server.
        Shapes shapes = new ReMessenger().asClient(ReMessengerUtil.getPluginName()).of(Shapes.class);
        assertEquals(6, shapes.area(2, 3));
        try {
            new ReMessenger().asClient("other").of(Shapes.class).area(1, 1);
            fail();
        } catch (RemoteCallException e) {
            assertTrue(e.getMessage().startsWith("no server"));
        }
    }
}
