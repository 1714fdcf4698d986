package com.melnovan.mynt.api.callback;

import com.melnovan.mynt.api.model.Device;

/**
 * The API client keeps each device's key and supplies it on request.
 */
public interface KeyCallback {
    /**
     * 存储密钥
     * @param device 目标设备
     * @return 返回密钥值
     */
    String keyStored(Device device);

    /**
     * 通知密钥是否配对成功
     * @param device 配对的设备
     * @param key 配对成功后正确的密钥，可以为 null
     */
    void keyPaired(Device device, String key);
}
