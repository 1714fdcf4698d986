/*
 * Lists the button actions with the codes used for them and maps a code back to its constant.
 * value() and get() are inverses for every listed code, so a constant survives a trip through an
 * int or a byte.
 */
package com.melnovan.mynt.api.event;

public enum  ActionEvent {

    // 手机互控
    ACTION_NONE(0),
    ACTION_PLAY_PAUSE(1),
    ACTION_PLAY_NEXT(2),
    ACTION_PLAY_PREV(3),
    ACTION_VOLUME_UP(4),
    ACTION_VOLUME_DOWN(5),
    ACTION_PPT_PAGE_NEXT(6),
    ACTION_PPT_PAGE_PREV(7),
    ACTION_PPT_EXIT(8),
    ACTION_CAMERA_SHUTTER(9),
    ACTION_CAMERA_BURST(10),

    ACTION_FLASHLIGHT(0xA0),
    ACTION_LONG_PRESS_DOWN(0xA1),
    ACTION_LONG_PRESS_UP(0xA2),

    // 自定义
    ACTION_CLICK(0xB0),
    ACTION_DOUBLE_CLICK(0xB1),
    ACTION_TRIPLE_CLICK(0xB2),
    ACTION_LONG_CLICK(0xB3),
    ACTION_CLICK_HOLD(0xB4);

    private int code;

    ActionEvent(int code) {
        this.code = code;
    }

    public int value() {
        return this.code;
    }

    /**
     * The int is narrowed to its low byte first, so 0x1B0 and -80 (0xFFFFFFB0) both map like 0xB0
     * to ACTION_CLICK.
     */
    public static ActionEvent get(int code) {
        return get((byte)code);
    }

    public static ActionEvent get(byte code) {
        // Masking with 0xFF reads the signed byte as 0..255, so codes from 0xA0 up, which are
        // negative as Java bytes, can reach their cases; for example byte -80 becomes 176, which
        // is 0xB0, ACTION_CLICK.
        switch (code & 0xFF) {
            case 0:
                return ACTION_NONE;
            case 1:
                return ACTION_PLAY_PAUSE;
            case 2:
                return ACTION_PLAY_NEXT;
            case 3:
                return ACTION_PLAY_PREV;
            case 4:
                return ACTION_VOLUME_UP;
            case 5:
                return ACTION_VOLUME_DOWN;
            case 6:
                return ACTION_PPT_PAGE_NEXT;
            case 7:
                return ACTION_PPT_PAGE_PREV;
            case 8:
                return ACTION_PPT_EXIT;
            case 9:
                return ACTION_CAMERA_SHUTTER;
            case 10:
                return ACTION_CAMERA_BURST;
            case 0xA0:
                return ACTION_FLASHLIGHT;
            case 0xA1:
                return ACTION_LONG_PRESS_DOWN;
            case 0xA2:
                return ACTION_LONG_PRESS_UP;
            case 0xB0:
                return ACTION_CLICK;
            case 0xB1:
                return ACTION_DOUBLE_CLICK;
            case 0xB2:
                return ACTION_TRIPLE_CLICK;
            case 0xB3:
                return ACTION_LONG_CLICK;
            case 0xB4:
                return ACTION_CLICK_HOLD;
            // Codes outside the table, such as 11 or 0xC0, fall back to ACTION_NONE instead of
            // failing, so a caller cannot tell an unknown code from a real 0.
            default:
                return ACTION_NONE;

        }
    }
}
