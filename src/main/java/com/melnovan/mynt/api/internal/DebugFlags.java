/*
 * Holds one process-wide debug switch, false until a setDebug call.
 */
package com.melnovan.mynt.api.internal;

public class DebugFlags {

    public static boolean enabled = false;
}
