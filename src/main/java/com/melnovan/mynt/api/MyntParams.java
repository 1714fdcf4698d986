/*
 * Public, mutable carrier for five scan and found-timeout values, converted field by field to and
 * from DeviceSdkBase.Timeouts by the two static methods.
 */
package com.melnovan.mynt.api;

import com.melnovan.mynt.api.internal.device.DeviceSdkBase;

public class MyntParams {

    public int searchDuration = 2000;
    public int searchInterval = 5000;
    public int searchMinimumInterval = 2000;
    public int foundTimeout = 15000;
    /**
     * Computed once from the default, so it starts at 15000 / 2 = 7500 and does not follow later
     * changes to foundTimeout.
     */
    public int foundTimeoutInterval = foundTimeout / 2;

    public static MyntParams create(DeviceSdkBase.Timeouts params) {
        MyntParams result = new MyntParams();
        result.searchDuration = params.searchDuration;
        result.searchInterval = params.searchInterval;
        result.searchMinimumInterval = params.searchMinimumInterval;
        result.foundTimeout = params.foundTimeout;
        result.foundTimeoutInterval = params.foundTimeoutInterval;
        return result;
    }

    /**
     * Builds a new Timeouts on each call; a null argument throws a NullPointerException, which
     * MyntManager.setParams checks for first.
     */
    public static DeviceSdkBase.Timeouts toControllerParams(MyntParams params) {
        DeviceSdkBase.Timeouts result = new DeviceSdkBase.Timeouts();
        result.searchDuration = params.searchDuration;
        result.searchInterval = params.searchInterval;
        result.searchMinimumInterval = params.searchMinimumInterval;
        result.foundTimeout = params.foundTimeout;
        result.foundTimeoutInterval = params.foundTimeoutInterval;
        return result;
    }
}
