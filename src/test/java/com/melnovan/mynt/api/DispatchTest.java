/*
 * Checks how MyntManager hands events on. The cases are: removing a found listener; moving
 * delivery between the main looper and the producing thread; pairing with no key callback;
 * broadcasting to a MyntListener and a MyntReceiver once broadcasts are switched on; the late-key
 * rule in both dispatchers; and refusing an event intent without a code. A new manager and a plain
 * BLE tracker that is not yet advertising are made per test. search() starts the tracker
 * advertising and starts the scan.
 */
package com.melnovan.mynt.api;

import static com.melnovan.mynt.api.Waits.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.melnovan.mynt.api.broadcast.HandlerCallbackDispatcher;
import com.melnovan.mynt.api.callback.KeyCallback;
import com.melnovan.mynt.api.dispatch2.CallbackHandler;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.api.receiver.MyntListener;
import com.melnovan.mynt.api.receiver.MyntReceiver;
import com.melnovan.mynt.api.util.KitUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.tracker.TrackerDevice;

/** Job 10: callbacks, the main looper and broadcasts, as MyntManager hands events on. */
@RunWith(RobolectricTestRunner.class)
public class DispatchTest {

    static final String ADDRESS = "C0:FF:EE:00:56:78";
    static final String SN = KitUtils.addressToSn(ADDRESS);
    /**
     * The same action string filters the receiver and builds the intent with no code.
     */
    static final String EVENT = "com.melnovan.mynt.api.action.EVENT";

    Application app;
    MyntManager manager;
    TrackerDevice tracker;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TrackerDevice.prepareHost(app);
        manager = new MyntManager(app);
        tracker = new TrackerDevice(ADDRESS, false, new byte[] {1, 2});
    }

    @After
    public void stopSearch() {
        // the search timers post to the main looper, which outlives the test
        manager.stopSearch();
    }

    private void search() {
        tracker.advertise();
        manager.startSearch();
    }

    @Test
    public void aRemovedListenerGetsNothingMore() {
        Recorder kept = new Recorder();
        Recorder removed = new Recorder();
        manager.addFoundCallback(kept);
        manager.addFoundCallback(removed);
        manager.removeFoundCallback(removed);
        search();
        await("found", () -> kept.has("found " + SN));
        assertTrue(removed.lines.isEmpty());
    }

    @Test
    public void backgroundEventsArriveOnTheMainLooperUnlessThatIsTurnedOff() {
        Recorder calls = new Recorder();
        manager.setPairCallback(calls);
        manager.setEventCallback(calls);
        search();
        await("found", () -> manager.findDevice(SN) != null);
        manager.connect(SN);
        await("bindOver", () -> calls.lines.stream().anyMatch(l -> l.startsWith("bindOver ")));
        // The Recorder stores the delivering thread at the same index as each line, so each line's
        // thread is compared with the main looper's thread.
        Thread main = Looper.getMainLooper().getThread();

        tracker.notify(TrackerDevice.BATTERY_SERVICE, TrackerDevice.CHAR_BATTERY_LEVEL, new byte[] {50});
        await("battery", () -> calls.has("battery 50"));
        assertEquals(main, calls.threads.get(calls.lines.indexOf("battery 50")));

        // With main-looper delivery off, the 49 notification must arrive on some other thread.
        manager.setCallbackFromMainLooper(false);
        tracker.notify(TrackerDevice.BATTERY_SERVICE, TrackerDevice.CHAR_BATTERY_LEVEL, new byte[] {49});
        await("battery", () -> calls.has("battery 49"));
        assertNotEquals(main, calls.threads.get(calls.lines.indexOf("battery 49")));
    }

    @Test
    public void withNoKeyCallbackTheStoredKeyIsNullAndTheTrackerIsAskedForItsKey() {
        Recorder calls = new Recorder();
        manager.setPairCallback(calls);
        search();
        await("found", () -> manager.findDevice(SN) != null);
        manager.connect(SN);
        await("bindOver", () -> calls.has("bindOver " + SN + " true"));
        // With no key callback, the stored key counts as null, so pairing asks the tracker once
        // and binding succeeds.
        assertEquals(1, tracker.written(TrackerDevice.CHAR_PAIR_REQUEST).size());
    }

    @Test
    public void broadcastsReachListenersAndReceiversOnlyWhileEnabled() {
        Recorder listened = new Recorder();
        MyntListener listener = new MyntListener(app).setFoundCallback(listened);
        listener.register();
        List<String> received = new CopyOnWriteArrayList<>();
        app.registerReceiver(new MyntReceiver() {
            @Override
            public void foundDevice(Device device, boolean newOne) {
                received.add(device.sn);
            }
        }, new IntentFilter(EVENT));

        search();
        await("found", () -> manager.findDevice(SN) != null);
        // Draining the main looper delivers anything pending, so the two empty checks mean no
        // broadcast was sent before switching it on.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listened.lines.isEmpty());
        assertTrue(received.isEmpty());

        manager.setCallbackWithBroadcast(true);
        // A fresh advertisement makes a new found event after the switch, which the listener and
        // the receiver must both get.
        tracker.advertise();
        await("listener", () -> listened.has("found " + SN));
        await("receiver", () -> received.contains(SN));
        // other apps' broadcasts do not reach the listener
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.intentFilter.hasAction(EVENT)
                && (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
    }

    @Test
    public void aKeyAnsweredAfterItsRequestTimedOutGoesToNoLaterRequest() throws Exception {
        // Both dispatchers are checked with the same routine through KeyCallback; SnAsKey answers
        // with the device's own serial, so each answer shows which request it belongs to.
        HandlerCallbackDispatcher dispatcher = new HandlerCallbackDispatcher();
        dispatcher.addKeyCallback(new SnAsKey());
        checkLateKey(dispatcher);
        CallbackHandler handler = new CallbackHandler();
        handler.setKeyCallback(new SnAsKey());
        checkLateKey(handler);
    }

    /**
     * Calls keyStored on a worker thread while the test thread leaves the main looper alone, so
     * the first request gets no answer and returns null. runOneTask then runs only the oldest
     * queued task, the first request's late answer. The second request must not take that answer,
     * and once it finishes it must return its own serial.
     */
    private void checkLateKey(KeyCallback dispatcher) throws Exception {
        ExecutorService pairing = Executors.newSingleThreadExecutor();
        Device first = new Device(tracker.getBluetoothDevice());
        first.sn = "SN00000001";
        Device second = new Device(tracker.getBluetoothDevice());
        second.sn = "SN00000002";
        // the main looper is busy: the first request times out
        assertNull(pairing.submit(() -> dispatcher.keyStored(first)).get());
        Future<String> answer = pairing.submit(() -> dispatcher.keyStored(second));
        // The pause lets the second request queue its task and start waiting before the late
        // answer runs.
        Thread.sleep(100);
        // the late answer alone first, with time for the waiting request to take it
        shadowOf(Looper.getMainLooper()).runOneTask();
        // This pause gives the waiting request a chance to wrongly pick up the late answer, so the
        // check below can catch it.
        Thread.sleep(100);
        await("answer", answer::isDone);
        assertEquals("SN00000002", answer.get());
        pairing.shutdown();
    }

    /**
     * Answers with the device's serial, so every answer can be traced to the request that asked
     * for it.
     */
    static class SnAsKey implements KeyCallback {
        @Override public String keyStored(Device device) { return device.sn; }
        @Override public void keyPaired(Device device, String key) { }
    }

    @Test
    public void anEventIntentWithoutCodeIsRefused() {
        try {
            // An EVENT intent with no extras must throw IllegalStateException with a message that
            // is not empty.
            new MyntReceiver().onReceive(app, new Intent(EVENT));
            fail();
        } catch (IllegalStateException expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
    }
}
