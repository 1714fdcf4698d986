package com.melnovan.mynt.api.dispatch;

/**
 * 广播相关常量
 */
public interface IntentConstants {
    /**
     * Codes come in blocks of 100 per base. CallbackRouter picks a block by comparing the code
     * with the next base, so any new code must stay below the next base, and -1 must never be used
     * as a code.
     */
    public static final String PACKAGE_PREFIX = "com.melnovan.mynt.api.";
    /**
     * Only the action is prefixed. Extra keys are plain names shared by every code, and each code
     * decides how to read OBJ1 and OBJ2.
     */
    public static final String ACTION_PREFIX = PACKAGE_PREFIX + "action.";

    /**
     * 操作 - 事件
     */
    public static final String ACTION_EVENT = ACTION_PREFIX + "EVENT";

    /**
     * Extra - 代码
     */
    public static final String EXTRA_CODE = "CODE";

    /**
     * Extra - 设备
     */
    public static final String EXTRA_DEVICE = "DEVICE";

    /**
     * Extra - 对象1
     */
    public static final String EXTRA_OBJ1 = "OBJ1";

    /**
     * Extra - 对象2
     */
    public static final String EXTRA_OBJ2 = "OBJ2";

    /**
     * 代码 - 状态相关基值
     */
    public static final int STATE_BASE = 100;

    /**
     * 代码 - 蓝牙状态发生改变
     */
    public static final int STATE_BLUETOOTH_CHANGED = STATE_BASE + 1;

    /**
     * 代码 - 寻找设备相关基值
     */
    public static final int FOUND_BASE = 200;

    /**
     * 代码 - 寻找失败
     */
    public static final int FOUND_FAILED = FOUND_BASE + 1;

    /**
     * 代码 - 发现设备
     */
    public static final int FOUND_DEVICE = FOUND_BASE + 2;

    /**
     * 代码 - 移除设备
     */
    public static final int FOUND_DEVICE_REMOVED = FOUND_BASE + 3;

    /**
     * 代码 - 连接设备相关基值
     */
    public static final int PAIR_BASE = 300;

    /**
     * 代码 - 开始连接
     */
    public static final int PAIR_CONNECT_START = PAIR_BASE + 1;

    /**
     * 代码 - 连接结束
     */
    public static final int PAIR_CONNECT_OVER = PAIR_BASE + 2;

    /**
     * 代码 - 已发现服务
     */
    public static final int PAIR_SERVICES_DISCOVERED = PAIR_BASE + 3;

    /**
     * 代码 - 发现服务超时
     */
    public static final int PAIR_SERVICES_DISCOVER_TIMEOUT = PAIR_BASE + 4;

    /**
     * 代码 - 绑定结束
     */
    public static final int PAIR_BIND_OVER = PAIR_BASE + 5;

    /**
     * 代码 - 断开连接
     */
    public static final int PAIR_DISCONNECT = PAIR_BASE + 6;

    /**
     * 代码 - 断开连接错误
     */
    public static final int PAIR_DISCONNECT_ERROR = PAIR_BASE + 7;

    /**
     * 代码 - 事件相关基值
     */
    public static final int EVENT_BASE = 400;

    /**
     * 代码 - 按键
     */
    public static final int EVENT_CLICK = EVENT_BASE + 1;

    /**
     * 代码 - 手势
     */
    public static final int EVENT_ACTION = EVENT_BASE + 2;

    /**
     * 代码 - 详细信息变化
     */
    public static final int EVENT_INFO_CHANGED = EVENT_BASE + 3;

    /**
     * 代码 - 手势动作变化
     */
    public static final int EVENT_ACTION_CHANGED = EVENT_BASE + 4;

    /**
     * 代码 - 信号强度变化
     */
    public static final int EVENT_RSSI_CHANGED = EVENT_BASE + 5;

    /**
     * 代码 - 电池电量变化
     */
    public static final int EVENT_BATTERY_CHANGED = EVENT_BASE + 6;

    /**
     * 代码 - 警报变化
     */
    public static final int EVENT_ALARM_CHANGED = EVENT_BASE + 7;

    /**
     * 代码 - 密钥相关基值
     */
    public static final int KEY_BASE = 500;

    /**
     * 代码 - 存储密钥
     */
    public static final int KEY_STORED = KEY_BASE + 1;

    /**
     * 代码 - 密钥配对
     */
    public static final int KEY_PAIRED = KEY_BASE + 2;
}
