/*
 * Exposes community features by passing nearby-device uploads and paged contribution queries
 * straight to the shared CloudDeviceApi; results and errors arrive only through the supplied
 * callbacks.
 */
package com.melnovan.mynt.api.ble.device;

import com.melnovan.cloud.CloudCallback;
import com.melnovan.mynt.api.dispatch.CloudDeviceApi;
import com.melnovan.mynt.api.feature.Community;
import com.melnovan.mynt.api.model.NearbyDevice;

import java.util.List;

import org.json.JSONObject;

public class CommunityImpl implements Community {
    private CloudDeviceApi api;

    public CommunityImpl(CloudDeviceApi api) {
        super();
        this.api = api;
    }

    public void uploadNearby(List<NearbyDevice> devices, CloudCallback<JSONObject> callback) {
        api.uploadNearbyDevices(devices, callback);
    }

    @Override
    public void contribution(int page, int pageSize, ContributionCallback callback) {
        // page and pageSize are passed through unchanged and sent as the "page" and "page_size"
        // request parameters.
        api.fetchContribution(page, pageSize, callback);
    }
}
