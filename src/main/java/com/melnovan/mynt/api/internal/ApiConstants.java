package com.melnovan.mynt.api.internal;

/**
 * Intent action and extra keys shared by the SDK. ACTION_EVENT resolves to
 * "com.melnovan.mynt.api.action.EVENT".
 */
public interface ApiConstants {
    String PACKAGE_PREFIX = "com.melnovan.mynt.api.";
    String ACTION_PACKAGE_PREFIX = PACKAGE_PREFIX + "action.";

    String ACTION_EVENT = ACTION_PACKAGE_PREFIX + "EVENT";

    String EXTRA_CODE = "CODE";
    String EXTRA_DEVICE = "DEVICE";
    String EXTRA_OBJ1 = "OBJ1";
    String EXTRA_OBJ2 = "OBJ2";

    /**
     * Codes are grouped by hundreds, each group after its base: state, found, pair, event, key.
     */
    int STATE_BASE = 100;
    int STATE_BLUETOOTH_CHANGED = 101;
    int FOUND_BASE = 200;
    int FOUND_FAILED = 201;
    int FOUND_DEVICE = 202;
    int FOUND_DEVICE_REMOVED = 203;
    int PAIR_BASE = 300;
    int PAIR_CONNECT_START = 301;
    int PAIR_CONNECT_OVER = 302;
    int PAIR_SERVICES_DISCOVERED = 303;
    int PAIR_SERVICES_DISCOVER_TIMEOUT = 304;
    int PAIR_BIND_OVER = 305;
    int PAIR_DISCONNECT = 306;
    int PAIR_DISCONNECT_ERROR = 307;
    int EVENT_BASE = 400;
    int EVENT_CLICK = 401;
    int EVENT_ACTION = 402;
    int EVENT_INFO_CHANGED = 403;
    int EVENT_ACTION_CHANGED = 404;
    int EVENT_RSSI_CHANGED = 405;
    int EVENT_BATTERY_CHANGED = 406;
    int EVENT_ALARM_CHANGED = 407;
    int KEY_BASE = 500;
    int KEY_STORED = 501;
    int KEY_PAIRED = 502;
}
