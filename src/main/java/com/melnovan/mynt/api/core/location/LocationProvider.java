package com.melnovan.mynt.api.core.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.melnovan.mynt.api.internal.DebugFlags;
import com.melnovan.mynt.api.util.KitUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Entry point that pairs a permission check with a SystemLocationProvider.
 */
public class LocationProvider {

    static final boolean DEBUG = DebugFlags.enabled;
    static final String TAG = "LocationProvider";

    /**
     * 默认获取位置的间隔时间
     */
    public static final int DEFAULT_INTERVAL_MS = 5 * 1000;

    /**
     * 获取位置的时间限制
     */
    public static final int DURATION_MS = 5 * 1000;
    /**
     * 获取位置的超时时间
     */
    public static final int TIMEOUT_MS = 10 * 1000;

    private Context context;

    private LocationProviderBase provider;

    /**
     * @param callback 必须不为null，否则无法获取到位置信息。
     */
    public LocationProvider(Context context, LocationCallback callback) {
        this.context = context;
        this.provider = new SystemLocationProvider(context, callback);
    }


    /**
     * 位置服务是否可用
     */
    public boolean isAvailable() {
        // Either permission is enough. Whether GPS or network is actually enabled is only known
        // when start() runs.
        return hasCoarsePermission() || hasFinePermission();
    }

    private boolean hasCoarsePermission() {
        return KitUtils.isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private boolean hasFinePermission() {
        return KitUtils.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }


    public void start() {
        // With 5 s and 10 s: if a fix exists at 5 s, the best one is reported then. Otherwise the
        // 10 s timeout reports any fix that arrived in between, or onLocationTimeout.
        provider.requestUpdates(DEFAULT_INTERVAL_MS, TIMEOUT_MS);
    }

    public void stop() {
        provider.removeUpdates();
    }

    /**
     * 判断一个位置是否比另一个位置更好。
     */
    public static boolean isBetterLocation(Location newLocation, Location oldLocation) {
        if (oldLocation == null) {
            return true;
        }

        long timeDelta = newLocation.getTime() - oldLocation.getTime();

        boolean isSignificantlyNewer = timeDelta > DURATION_MS;
        boolean isSignificantlyOlder = timeDelta < -DURATION_MS;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            return true;
        }

        if (isSignificantlyOlder) {
            return false;
        }

        // The cast truncates toward zero, so a 0.9 m worse fix counts as equally accurate.
        int accuracyDelta = (int) (newLocation.getAccuracy() - oldLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = isSameProvider(newLocation.getProvider(), oldLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        return false;
    }


    /**
     * Null-safe comparison; two null providers count as equal.
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }


    /**
     * 系统的位置提供API：LocationManager
     */
    public static class SystemLocationProvider extends LocationProviderBase {

        private LocationManager locationManager;

        /**
         * Both listeners feed the same onLocationReceived, so GPS and network fixes compete in
         * isBetterLocation.
         */
        private LocationListener gpsListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                if (DEBUG) {
                    Log.i(TAG, "onLocationChanged gps");
                }
                onLocationReceived(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        private LocationListener networkListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (DEBUG) {
                    Log.i(TAG, "onLocationChanged network");
                }
                onLocationReceived(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        public SystemLocationProvider(Context context, LocationCallback callback) {
            super(context, callback);
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        @Override
        protected boolean startRequest(int interval) {
            boolean gpsAvailable = false;
            boolean networkAvailable = false;
            // A SecurityException leaves both flags false. The request then fails and the caller
            // gets onLocationFailed.
            try {
                gpsAvailable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                networkAvailable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            if (DEBUG) {
                Log.i(TAG, "gps: " + gpsAvailable + "; " + "network: " + networkAvailable);
            }
            if (!gpsAvailable && !networkAvailable) {
                return false;
            }

            if (gpsAvailable) {
                // minTime 0 and minDistance 0 deliver every fix; pacing comes from the timers.
                // Without a Looper argument, this must run on a thread that has one. GPS needs
                // the fine permission: with only the coarse one the network provider is left.
                try {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
                } catch (SecurityException e) {
                    gpsAvailable = false;
                }
            }
            if (networkAvailable) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
            }

            return gpsAvailable || networkAvailable;
        }

        @Override
        protected boolean stopRequest() {
            // Both listeners are removed whatever startRequest registered.
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);
            return true;
        }
    }


    /**
     * Turns a stream of fixes into one result per request, using a success timer and a timeout
     * timer.
     */
    public static abstract class LocationProviderBase {

        private LocationCallback callback;   // 回调
        private Timer timer;                 // 计时器
        private DelayedTask successScheduler;   // 用于触发获取成功的回调
        private DelayedTask timeoutScheduler;

        private Location lastLocation;
        private boolean singleUpdate = false;

        protected Context context;

        private boolean requesting = false;

        public LocationProviderBase(Context context, LocationCallback callback) {
            assert callback != null : "callback should not be null";
            this.context = context;
            this.callback = callback;
            // One Timer thread per provider. Success and timeout callbacks run on it, not on the
            // listener thread.
            this.timer = new Timer();
            this.successScheduler = new DelayedTask(timer, successTask);
            this.timeoutScheduler = new DelayedTask(timer, timeoutTask);
        }

        /**
         * 请求位置更新，可重复调用
         *
         * @param interval 如果为 -1，则只获取一次
         */
        public void requestUpdates(int interval, int duration) {
            assert interval <= duration : "duration should not greater than timeout";

            // While a request is active, further calls are ignored, including their interval and
            // duration.
            if (requesting) {
                return;
            }

            // Cleared so that a fix from an earlier request is never reported.
            this.lastLocation = null;
            // With -1, the first non-null fix is delivered at once. The timeout below still guards
            // the no-fix case.
            this.singleUpdate = interval == -1;
            if (startRequest(interval)) {
                requesting = true;

                // 只获取一次时位置会立即发送，无需定时
                if (!singleUpdate) {
                    successScheduler.schedule(interval);
                }
                timeoutScheduler.schedule(duration);

                if (DEBUG) {
                    Log.i(TAG, "requestUpdates: " + getClass().getSimpleName());
                }
            } else {
                callback.onLocationFailed();
            }
        }


        /**
         * Stops system updates and cancels the scheduled success and timeout tasks.
         */
        public void removeUpdates() {
            if (requesting) {
                successScheduler.cancel();
                timeoutScheduler.cancel();
                stopRequest();
                requesting = false;

                if (DEBUG) {
                    Log.i(TAG, "removeUpdates: " + getClass().getSimpleName());
                }
            }
        }


        /**
         * 实现该方法以触发获取位置，
         * 如果对系统提供了LocationListener的需求，都可以参考onLocationReceived。
         */
        protected abstract boolean startRequest(int interval);

        /**
         * 实现该方法以关闭位置更新
         */
        protected abstract boolean stopRequest();


        // 不同的位置提供API提供不同的LocationListener，
        // 而这些LocationListener的回调方法唯一操作是调用该方法
        protected void onLocationReceived(Location newLocation) {
            if (newLocation == null) {
                return;
            }

            // In continuous mode only the best fix is kept; the timers decide when it is reported.
            if (singleUpdate) {
                deliverLocation(newLocation);
            } else if (LocationProvider.isBetterLocation(newLocation, lastLocation)) {
                lastLocation = newLocation;
            }
        }


        /**
         * If no fix has arrived yet, this does nothing and leaves the outcome to the timeout task.
         */
        private Runnable successTask = new Runnable() {
            @Override
            public void run() {
                if (lastLocation != null) {
                    callback.onLocationReceived(lastLocation);
                    timeoutScheduler.cancel();
                    removeUpdates();
                }
            }
        };

        /**
         * At timeout, the best fix so far still counts as a success.
         */
        private Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (lastLocation != null) {
                    callback.onLocationReceived(lastLocation);
                } else {
                    callback.onLocationTimeout();
                }
                removeUpdates();
            }
        };

        /**
         * 一次性发送位置信息
         */
        private void deliverLocation(Location newLocation) {
            lastLocation = newLocation;
            callback.onLocationReceived(lastLocation);
            // Both timers are cancelled so that no second callback follows this delivery.
            successScheduler.cancel();
            timeoutScheduler.cancel();
            removeUpdates();
        }

    }

    /**
     * Holds at most one pending run; schedule() replaces any earlier one.
     */
    private static class DelayedTask {
        private Runnable task;
        private TimerTask scheduledTask;
        private Timer timer;

        public DelayedTask(Timer timer, Runnable task) {
            this.timer = timer;
            this.task = task;
        }

        public void schedule(long delay) {
            cancel();
            scheduledTask = new TimerTask() {
                @Override
                public void run() {
                    // Skips the run if cancel() cleared the field before this body started.
                    if (scheduledTask == null) {
                        return;
                    }
                    task.run();
                }
            };
            timer.schedule(scheduledTask, delay);
        }

        public void cancel() {
            if (scheduledTask == null) {
                return;
            }
            scheduledTask.cancel();
            scheduledTask = null;
            // Drops cancelled tasks from the Timer queue.
            timer.purge();
        }
    }


}
