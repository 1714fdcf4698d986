/*
 * Builds the app-wide API on top of the address-based device controller. The constructor stores
 * the context, creates default Timeouts and a CompositeCallback transport, and only then builds
 * the four feature objects over one shared cloud client and one shared nearby store. The getters
 * hand out these same objects. The callback setters forward to the transport's handler or
 * broadcaster, so registrations are held there and not in this class.
 */
package com.melnovan.mynt.api.ble.device;

import android.content.Context;

import com.melnovan.mynt.api.callback.EventCallback;
import com.melnovan.mynt.api.callback.FoundCallback;
import com.melnovan.mynt.api.callback.KeyCallback;
import com.melnovan.mynt.api.callback.PairCallback;
import com.melnovan.mynt.api.callback.StateCallback;
import com.melnovan.mynt.api.dispatch.CloudDeviceApi;
import com.melnovan.mynt.api.dispatch.storage.NearbyDeviceStore;
import com.melnovan.mynt.api.dispatch2.CompositeCallback;
import com.melnovan.mynt.api.feature.Cloud;
import com.melnovan.mynt.api.feature.Community;
import com.melnovan.mynt.api.feature.LocalStorage;
import com.melnovan.mynt.api.feature.Nearby;

/**
 * Combines device control with the cloud, community, storage and nearby features. The callback
 * setters delegate to the transport's handler.
 */
public abstract class AbstractMyntApi extends AbstractDeviceController {
    protected Context context;

    /**
     * Holds timing settings rather than a device controller. It starts as a fresh Timeouts and is
     * replaced only through setController.
     */
    protected Timeouts controller;

    /**
     * Created once in the constructor and never reassigned, so every callback setter below writes
     * into this same transport.
     */
    protected CompositeCallback transport;

    protected CloudImpl cloud;
    protected CommunityImpl community;
    protected LocalStorageImpl localStorage;
    protected NearbyImpl nearby;

    public AbstractMyntApi(Context context) {
        super();
        this.context = context;

        // Each instance gets its own Timeouts with the defaults declared in that class.
        this.controller = new Timeouts();
        this.transport = new CompositeCallback(context);

        // Runs after controller and transport are set.
        initFeatures(context);
    }

    /**
     * A single CloudDeviceApi and a single NearbyDeviceStore are shared by all features, so the
     * session and the stored devices are common to them.
     */
    private void initFeatures(Context context) {
        CloudDeviceApi cloudApi = new CloudDeviceApi(context);
        NearbyDeviceStore nearbyStore = new NearbyDeviceStore(context);

        // Cloud and community receive the same cloudApi, so a user bound through CloudImpl is also
        // the session for community requests.
        this.cloud = new CloudImpl(cloudApi);
        this.community = new CommunityImpl(cloudApi);
        this.localStorage = new LocalStorageImpl(nearbyStore);
        // Nearby is the only feature given both objects, and it shares the store with
        // localStorage.
        this.nearby = new NearbyImpl(cloudApi, nearbyStore);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the live object, not a copy, so assigning its public fields changes this instance's
     * timings directly.
     */
    public Timeouts getController() {
        return controller;
    }

    public Cloud getCloud() {
        return cloud;
    }

    public Community getCommunity() {
        return community;
    }

    public LocalStorage getLocalStorage() {
        return localStorage;
    }

    public Nearby getNearby() {
        return nearby;
    }

    /**
     * Rejecting null means getController never returns null.
     */
    public void setController(Timeouts controller) {
        if (controller == null) {
            throw new IllegalArgumentException("Params should not be null.");
        }
        this.controller = controller;
    }

    public void setCallbackFromMainLooper(boolean fromMainLooper) {
        // The flag goes straight to setDispatchAsync, and the handler decides how callbacks are
        // delivered.
        transport.getHandler().setDispatchAsync(fromMainLooper);
    }

    public void setCallbackWithBroadcast(boolean withBroadcast) {
        // Only the broadcaster's enabled flag changes here, and callbacks registered on the
        // handler are left as they are.
        transport.getBroadcaster().setEnabled(withBroadcast);
    }

    public void setStateCallback(StateCallback callback) {
        transport.getHandler().setStateCallback(callback);
    }

    public void setFoundCallback(FoundCallback callback) {
        transport.getHandler().setFoundCallback(callback);
    }

    public void setPairCallback(PairCallback callback) {
        transport.getHandler().setPairCallback(callback);
    }

    public void setEventCallback(EventCallback callback) {
        transport.getHandler().setEventCallback(callback);
    }

    public void setKeyCallback(KeyCallback callback) {
        transport.getHandler().setKeyCallback(callback);
    }

    /**
     * All values are in milliseconds.
     */
    public static class Timeouts {

        public int searchDuration = 2 * 1000;
        public int searchInterval = 5 * 1000;
        public int searchMinimumInterval = 2 * 1000;
        /**
         * foundTimeoutInterval below is derived from this value when the object is created.
         */
        public int foundTimeout = 15 * 1000;
        /**
         * Computed from foundTimeout at construction: 15000 / 2 = 7500. Changing foundTimeout
         * afterwards does not update it.
         */
        public int foundTimeoutInterval = foundTimeout / 2;

        public Timeouts() {
            super();
        }
    }


}
