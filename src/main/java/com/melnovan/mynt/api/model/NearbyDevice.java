/*
 * Plain record of a device seen nearby: its sn, the coordinates and time at which it was found,
 * when it was uploaded, and an upload state. The state starts as UPLOAD_INTEND and can also hold
 * UPLOAD_COMPLETE.
 */
package com.melnovan.mynt.api.model;

public class NearbyDevice {

    // 准备上传
    public static final int UPLOAD_INTEND = 0x00;
    // 上传成功
    public static final int UPLOAD_COMPLETE = 0x01;

    /**
     * Fields start at zero values with state UPLOAD_INTEND; setState accepts any int, not only the
     * two constants.
     */
    private String sn = ""; // 设备 sn
    private double latitude = 0; // 经纬度
    private double longitude = 0;
    private long foundTime = 0; // 发现设备的时间戳
    private long uploadTime = 0; // 上传时间
    private int state = UPLOAD_INTEND;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getFoundTime() {
        return foundTime;
    }

    public void setFoundTime(long foundTime) {
        this.foundTime = foundTime;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
