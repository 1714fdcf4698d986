/*
 * Implements Cloud by passing the user given to bindUser to the NearbyApi delegate as its session.
 * It holds no other state.
 */
package com.melnovan.mynt.api.internal.device;

import com.melnovan.mynt.api.internal.NearbyApi;
import com.melnovan.mynt.api.feature.Cloud;

public class CloudFacade implements Cloud {

    private NearbyApi delegate;

    public CloudFacade(NearbyApi delegate) {
        this.delegate = delegate;
    }

    @Override
    public void bindUser(IUser user) {
        delegate.setSession(user);
    }

}
