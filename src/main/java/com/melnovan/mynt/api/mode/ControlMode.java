/*
 * Control modes a device can be set to, each with a numeric value; get() maps a value back to its
 * mode and treats any unlisted value as custom.
 */
package com.melnovan.mynt.api.mode;

public enum ControlMode {
    CONTROL_MODE_NONE(0),
    CONTROL_MODE_MUSIC(1), // 音乐
    CONTROL_MODE_CAMERA(2), // 相机
    CONTROL_MODE_PPT(3), // PPT
    CONTROL_MODE_CUSTOM(4), // 自定义
    CONTROL_MODE_DEFAULT(5); // 默认

    private int value;

    ControlMode(int value) {
        this.value = value;
    }

    public int value(){
        return this.value;
    }

    public static ControlMode get(int value){
        // The int is cut to its low byte, so 257 reads as 1, which is MUSIC.
        return get((byte)value);
    }

    public static ControlMode get(byte b){
        switch (b){
            case 0:
                return CONTROL_MODE_NONE;
            case 1:
                return CONTROL_MODE_MUSIC;
            case 2:
                return CONTROL_MODE_CAMERA;
            case 3:
                return CONTROL_MODE_PPT;
            case 4:
                return CONTROL_MODE_CUSTOM;
            case 5:
                return CONTROL_MODE_DEFAULT;
            default:
                // For example, 6 or -1 comes back as CONTROL_MODE_CUSTOM rather than NONE, so a
                // Device read from a Parcel always gets a mode.
                return CONTROL_MODE_CUSTOM;//默认返回为自定义
        }
    }
}
