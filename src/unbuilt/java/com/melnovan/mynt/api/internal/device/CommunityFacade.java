/*
 * Implements Community by forwarding to a NearbyApi delegate. It uploads a list of nearby devices
 * and fetches one page of contributions, and each result reaches the caller's callback from the
 * delegate.
 */
package com.melnovan.mynt.api.internal.device;

import com.melnovan.mynt.api.internal.NearbyApi;
import com.melnovan.mynt.api.feature.Community;
import com.melnovan.mynt.api.model.NearbyDevice;
import com.melnovan.api.client.ApiCallback;

import java.util.List;

import org.json.JSONObject;

public class CommunityFacade implements Community {

    private NearbyApi delegate;

    public CommunityFacade(NearbyApi delegate) {
        this.delegate = delegate;
    }

    public void submitNearbyDevices(List<NearbyDevice> devices, ApiCallback<JSONObject> callback) {
        delegate.uploadLocations(devices, callback);
    }

    @Override
    public void contribution(int page, int size, ContributionCallback callback) {
        delegate.getContributions(page, size, callback);
    }

}
