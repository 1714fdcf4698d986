/*
 * Polling helpers for tests. await checks a condition again and again, and between checks runs the
 * Robolectric main looper for 2 ms of its clock and sleeps 2 ms of real time, so callbacks posted
 * from other threads get delivered. After the timeout (15 s by default), it fails with an
 * AssertionError that names what it waited for.
 */
package com.melnovan.mynt.api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Lets the main looper run, as an app's would, until a condition holds. */
public final class Waits {

    private Waits() {
    }

    public static void await(String what, BooleanSupplier condition) {
        await(what, condition, 15000);
    }

    public static void await(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pump(2);
        }
    }

    /** Runs the main looper for about ms of real time, its clock moving along. */
    public static void pump(long ms) {
        // Advancing the looper's clock runs both due and delayed messages; the real sleep then
        // gives other threads time to post more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
