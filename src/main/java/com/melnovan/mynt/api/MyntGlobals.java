/*
 * Keeps one static Controller, built from a Context by init, and passes the debug switch to
 * DebugFlags.enabled, the same field MyntManager.setDebug writes.
 */
package com.melnovan.mynt.api;

import android.content.Context;

import com.melnovan.mynt.api.internal.DebugFlags;

/**
 * app global manager
 */
final class MyntGlobals {

    static Controller instance;

    interface Controller {}

    public static void init(Context c) {
        instance = new GlobalApiImpl(c);
    }

    public static void setDebug(boolean debug) {
        DebugFlags.enabled = debug;
    }

    public static void setVerbose(boolean verbose) {
    }

    public static void release() {

    }

    public static void reset() {

    }
}
