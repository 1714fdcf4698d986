/*
 * Forwards the library's event broadcasts to the callbacks set on it, through one CallbackHub
 * dispatcher. The setters return this, so they can be chained. Because the dispatcher is shared,
 * callbacks set before or after register() both take effect. Calls must pair up: register() once,
 * then unregister() to release the receiver.
 */
package com.melnovan.mynt.api.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.melnovan.mynt.api.callback.EventCallback;
import com.melnovan.mynt.api.callback.FoundCallback;
import com.melnovan.mynt.api.callback.PairCallback;
import com.melnovan.mynt.api.callback.StateCallback;
import com.melnovan.mynt.api.internal.CallbackHub;

public class MyntListener {

    private Context context;
    private BroadcastReceiver receiver;

    /**
     * Created once and kept, so the callbacks survive unregister and a later register.
     */
    private CallbackHub.CallbackDispatcher dispatcher;

    public MyntListener(Context context) {
        this.context = context;
        this.dispatcher = new CallbackHub.CallbackDispatcher();
    }

    public MyntListener setStateCallback(StateCallback callback) {
        dispatcher.setStateCallback(callback);
        return this;
    }

    public MyntListener setFoundCallback(FoundCallback callback) {
        dispatcher.setFoundCallback(callback);
        return this;
    }

    public MyntListener setPairCallback(PairCallback callback) {
        dispatcher.setPairCallback(callback);
        return this;
    }

    public MyntListener setEventCallback(EventCallback callback) {
        dispatcher.setEventCallback(callback);
        return this;
    }

    /**
     * Repeated calls register only one receiver, because receiver stays non-null until unregister.
     */
    public void register() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    dispatcher.handleIntent(intent);
                }
            };

            // Only this action reaches the dispatcher.
            IntentFilter filter = new IntentFilter("com.melnovan.mynt.api.action.EVENT");
            // Not exported: only this app's own broadcasts reach the callbacks.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Unregistering without a prior register does nothing; clearing receiver allows registering
     * again.
     */
    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

}
