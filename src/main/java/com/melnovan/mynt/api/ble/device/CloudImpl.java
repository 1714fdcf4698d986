/*
 * Binds a user to the cloud layer by handing it to CloudDeviceApi.setSession, which stores it on
 * the client.
 */
package com.melnovan.mynt.api.ble.device;

import com.melnovan.mynt.api.dispatch.CloudDeviceApi;
import com.melnovan.mynt.api.feature.Cloud;

public class CloudImpl implements Cloud {
    private CloudDeviceApi api;

    public CloudImpl(CloudDeviceApi api) {
        super();
        this.api = api;
    }

    @Override
    public void bindUser(IUser user) {
        api.setSession(user);
    }
}
