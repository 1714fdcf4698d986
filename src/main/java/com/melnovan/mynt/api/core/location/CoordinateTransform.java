package com.melnovan.mynt.api.core.location;

/**
 * 坐标系统转换。<br/>
 * <p/>
 * 提供{@link LatLng}类型为结果的方法
 * <p/>
 */
public class CoordinateTransform {

    /**
     * Semi-major axis in metres used to turn the offset series into degrees.
     */
    private final static double EARTH_RADIUS = 6378245.0;

    // eccentricity squared
    private final static double ECCENTRICITY_SQ = 0.00669342162296594323;

    /**
     * The angle factor of the BD-09 perturbation, pi * 3000 / 180.
     */
    private final static double BD09_PI = Math.PI * 3000.0 / 180.0;

    /**
     * The arguments come in the order (lng, lat), unlike the public methods. They are already
     * shifted to an origin of 105E, 35N, and the result is scaled to degrees in applyOffset.
     */
    private static double latitudeOffset(double lng, double lat) {
        double ret = -100.0 + 2.0 * lng + 3.0 * lat + 0.2 * lat * lat + 0.1 * lng * lat + 0.2 * Math.sqrt(Math.abs(lng));
        ret += (20.0 * Math.sin(6.0 * lng * Math.PI) +
                20.0 * Math.sin(2.0 * lng * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(lat * Math.PI) +
                40.0 * Math.sin(lat / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(lat / 12.0 * Math.PI) +
                320.0 * Math.sin(lat * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double longitudeOffset(double lng, double lat) {
        double ret = 300.0 + lng + 2.0 * lat + 0.1 * lng * lng + 0.1 * lng * lat + 0.1 * Math.sqrt(Math.abs(lng));
        ret += (20.0 * Math.sin(6.0 * lng * Math.PI) +
                20.0 * Math.sin(2.0 * lng * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(lng * Math.PI) +
                40.0 * Math.sin(lng / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(lng / 12.0 * Math.PI) +
                300.0 * Math.sin(lng / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * This is only a rectangular bounding box, with inclusive edges. A longitude of exactly 72.004
     * counts as inside. Note the (lat, lng) order.
     */
    public static boolean isOutOfChina(double lat, double lng) {
        if ((lng < 72.004) || (lng > 137.8347)) {
            return true;
        }
        if ((lat < 0.8293) || (lat > 55.8271)) {
            return true;
        }
        return false;
    }

    private static LatLng applyOffset(double lat, double lng) {
        // Points outside the box get no offset and are returned as a new, unchanged LatLng.
        if (isOutOfChina(lat, lng)) {
            return new LatLng(lat, lng);
        }
        double llLng = lng - 105.0;
        double llLat = lat - 35.0;
        double dLat = latitudeOffset(llLng, llLat);
        double dLng = longitudeOffset(llLng, llLat);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - ECCENTRICITY_SQ * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // This converts the offsets to degrees. Latitude uses the meridian radius
        // a(1-e²)/(1-e²sin²φ)^1.5, and longitude uses the parallel radius a·cosφ/√(1-e²sin²φ).
        dLat = (dLat * 180.0) / ((EARTH_RADIUS * (1 - ECCENTRICITY_SQ)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (EARTH_RADIUS / sqrtMagic * Math.cos(radLat) * Math.PI);

        double mgLat = lat + dLat;
        double mgLng = lng + dLng;
        return new LatLng(mgLat, mgLng);
    }

    /**
     * 消除偏移
     */
    private static LatLng removeOffset(double lat, double lng) {
        // This is a single-step estimate of the inverse. The offset computed at the given point is
        // subtracted instead of being solved for.
        LatLng p = applyOffset(lat, lng);
        double deltaLng = p.longitude - lng;
        double deltaLat = p.latitude - lat;
        return new LatLng(lat - deltaLat, lng - deltaLng);
    }


    /**
     * Removes the 0.0065/0.006 shift, then undoes the small radius and angle perturbation that
     * gcj02ToBd09Math adds.
     */
    private static LatLng bd09ToGcj02Math(double lat, double lng) {
        double x = lng - 0.0065, y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * BD09_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * BD09_PI);
        double gcjLng = z * Math.cos(theta);
        double gcjLat = z * Math.sin(theta);
        return new LatLng(gcjLat, gcjLng);
    }

    private static LatLng gcj02ToBd09Math(double lat, double lng) {
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * BD09_PI);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * BD09_PI);
        double bdLng = z * Math.cos(theta) + 0.0065;
        double bdLat = z * Math.sin(theta) + 0.006;
        return new LatLng(bdLat, bdLng);
    }

    /**
     * WGS-84 to GCJ-02
     */
    public static LatLng wgs84ToGcj02(final LatLng p) {
        return applyOffset(p.latitude, p.longitude);
    }

    /**
     * GCJ02 to WGS-84
     */
    public static LatLng gcj02ToWgs84(final LatLng p) {
        return removeOffset(p.latitude, p.longitude);
    }

    public static LatLng wgs84ToBd09(final LatLng p) {
        // WGS-84 always goes through GCJ-02 first. There is no direct formula to BD-09.
        LatLng gcj02 = applyOffset(p.latitude, p.longitude);
        return gcj02ToBd09Math(gcj02.latitude, gcj02.longitude);
    }


    public static LatLng gcj02ToBd09(final LatLng p) {
        return gcj02ToBd09Math(p.latitude, p.longitude);
    }

    public static LatLng bd09ToGcj02(final LatLng p) {
        return bd09ToGcj02Math(p.latitude, p.longitude);
    }

    public static LatLng bd09ToWgs84(final LatLng p) {
        // This reverses wgs84ToBd09 step by step in the opposite order.
        LatLng gcj02 = bd09ToGcj02(p);
        return removeOffset(gcj02.latitude, gcj02.longitude);
    }

}
