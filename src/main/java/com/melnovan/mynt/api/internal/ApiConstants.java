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
     * Each code's value equals the number in its name, so keep the two in step if one changes.
     */
    int CODE_100 = 100;
    int CODE_101 = 101;
    int CODE_200 = 200;
    int CODE_201 = 201;
    int CODE_202 = 202;
    int CODE_203 = 203;
    int CODE_300 = 300;
    int CODE_301 = 301;
    int CODE_302 = 302;
    int CODE_303 = 303;
    int CODE_304 = 304;
    int CODE_305 = 305;
    int CODE_306 = 306;
    int CODE_307 = 307;
    int CODE_400 = 400;
    int CODE_401 = 401;
    int CODE_402 = 402;
    int CODE_403 = 403;
    int CODE_404 = 404;
    int CODE_405 = 405;
    int CODE_406 = 406;
    int CODE_407 = 407;
    int CODE_500 = 500;
    int CODE_501 = 501;
    int CODE_502 = 502;
}
