/*
 * Checks that debug output is switched on when setDebug(true) comes before MyntManager is first
 * used, taking stopSearch with no search running as the call that must log under the MYNT tag.
 */
package com.melnovan.mynt.api;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import stubs.tracker.TrackerDevice;

/**
 * Job 17. The flag is read once, when the SDK's classes load, so this test asks Robolectric for
 * a class loader of its own (a package list no other test names) where they have not loaded yet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubs.debugswitch")
public class DebugSwitchTest {

    @Test
    public void debugSetBeforeTheSdkLoadsMakesItLog() {
        MyntManager.setDebug(true);
        // The host is prepared only after the flag is set, so no SDK class in this fresh class
        // loader reads the flag earlier.
        TrackerDevice.prepareHost(RuntimeEnvironment.getApplication());
        MyntManager manager = new MyntManager(RuntimeEnvironment.getApplication());
        manager.stopSearch();
        assertTrue(ShadowLog.getLogsForTag("MYNT").stream().anyMatch(l -> l.msg.equals("already stopped search")));
    }
}
