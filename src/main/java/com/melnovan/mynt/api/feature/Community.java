/*
 * Paged contribution query whose result arrives through a CloudCallback carrying a PageModel that
 * wraps a list of NearbyDevice records.
 */
package com.melnovan.mynt.api.feature;

import com.melnovan.cloud.CloudCallback;
import com.melnovan.mynt.api.model.NearbyDevice;
import com.melnovan.mynt.api.model.PageModel;

import java.util.List;

/**
 * 社区功能
 */
public interface Community {

    /**
     * 贡献列表
     *
     * @param pageIndex 页码
     * @param pageSize 页宽
     */
    void contribution(int pageIndex, int pageSize, ContributionCallback callback);

    public interface ContributionCallback extends CloudCallback<PageModel<List<NearbyDevice>>> {}
}
