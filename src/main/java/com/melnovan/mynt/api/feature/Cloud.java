/*
 * Contract an API user implements so the API can reach cloud features; it binds a user that
 * restates the UserSession login flag, user id and token.
 */
package com.melnovan.mynt.api.feature;

import com.melnovan.cloud.UserSession;

/**
 * api 使用者必须具备供 api 调用的云功能接口
 */
public interface Cloud {

    /**
     * 用户必须具备的必备数据
     */
    interface IUser extends UserSession {
        @Override
        boolean isLogin();
        @Override
        long getUserId();
        @Override
        String getToken();
    }

    /**
     * 绑定用户
     */
    void bindUser(IUser user);
}
