package com.melnovan.mynt.api.core.location;

import android.location.Location;

/**
 * A request ends with one of these three calls; only the first carries a position.
 */
public interface LocationCallback {

    /**
     * 获取到的位置信息
     */
    void onLocationReceived(Location location);

    /**
     * 获取位置超时时调用，包括获取不到位置信息的情况。
     */
    void onLocationTimeout();

    /**
     * 无法获取位置时调用，比如定位服务关闭的情况
     */
    void onLocationFailed();
}
