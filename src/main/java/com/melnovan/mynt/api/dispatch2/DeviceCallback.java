/*
 * Joins the event, scan, pairing and Bluetooth-state callbacks in one type that also carries
 * IntentConstants, whose codes CallbackHandler posts.
 */
package com.melnovan.mynt.api.dispatch2;

import com.melnovan.mynt.api.dispatch.IntentConstants;
import com.melnovan.mynt.api.callback.EventCallback;
import com.melnovan.mynt.api.callback.FoundCallback;
import com.melnovan.mynt.api.callback.PairCallback;
import com.melnovan.mynt.api.callback.StateCallback;

public interface DeviceCallback extends IntentConstants, EventCallback, FoundCallback, PairCallback, StateCallback {

}
