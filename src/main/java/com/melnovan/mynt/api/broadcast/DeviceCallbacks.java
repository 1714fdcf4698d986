package com.melnovan.mynt.api.broadcast;

import com.melnovan.mynt.api.internal.ApiConstants;
import com.melnovan.mynt.api.callback.EventCallback;
import com.melnovan.mynt.api.callback.FoundCallback;
import com.melnovan.mynt.api.callback.PairCallback;
import com.melnovan.mynt.api.callback.StateCallback;

/**
 * 其他回调接口
 */
public interface DeviceCallbacks extends
        ApiConstants,
        EventCallback,
        FoundCallback,
        PairCallback,
        StateCallback {
}
