/*
 * Holds one mutable static flag, false until code assigns it.
 */
package com.melnovan.mynt.api.dispatch;

public class DebugConfig {
    public static boolean enabled = false;
}
