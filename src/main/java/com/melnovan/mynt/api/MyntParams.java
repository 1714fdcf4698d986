package com.melnovan.mynt.api;

import com.melnovan.mynt.api.internal.device.DeviceSdkBase;

/**
 * Public, mutable timing settings in milliseconds. Each field maps one to one onto
 * DeviceSdkBase.Timeouts.
 */
public class MyntParams {

    public int searchDuration = 2000;
    public int searchInterval = 5000;
    public int searchMinimumInterval = 2000;
    public int foundTimeout = 15000;
    /**
     * Computed once, when the object is created: 15000 / 2 = 7500. Changing foundTimeout later
     * does not update this value.
     */
    public int foundTimeoutInterval = foundTimeout / 2;

    /**
     * This is the exact inverse of toControllerParams, so a round trip keeps all five values. A
     * null params throws NullPointerException.
     */
    public static MyntParams create(DeviceSdkBase.Timeouts params) {
        MyntParams result = new MyntParams();
        result.searchDuration = params.shortTimeoutMs;
        result.searchInterval = params.timeoutMs;
        result.searchMinimumInterval = params.pollIntervalMs;
        result.foundTimeout = params.longTimeoutMs;
        result.foundTimeoutInterval = params.halfLongTimeoutMs;
        return result;
    }

    public static DeviceSdkBase.Timeouts toControllerParams(MyntParams params) {
        DeviceSdkBase.Timeouts result = new DeviceSdkBase.Timeouts();
        result.shortTimeoutMs = params.searchDuration;
        result.timeoutMs = params.searchInterval;
        result.pollIntervalMs = params.searchMinimumInterval;
        result.longTimeoutMs = params.foundTimeout;
        result.halfLongTimeoutMs = params.foundTimeoutInterval;
        return result;
    }
}
