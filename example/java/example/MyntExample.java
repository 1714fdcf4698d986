package example;

import static com.melnovan.mynt.api.Waits.await;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.melnovan.mynt.api.MyntManager;
import com.melnovan.mynt.api.callback.EventCallback;
import com.melnovan.mynt.api.callback.FoundCallback;
import com.melnovan.mynt.api.callback.KeyCallback;
import com.melnovan.mynt.api.callback.PairCallback;
import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.feature.Cloud;
import com.melnovan.mynt.api.feature.Community;
import com.melnovan.mynt.api.feature.Nearby;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.api.model.NearbyDevice;
import com.melnovan.mynt.api.model.PageModel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.cloud.CloudServer;
import stubs.tracker.TrackerDevice;

/**
 * The app's part, with Robolectric as the Android host, the tracker stand-in as the device and
 * the cloud stand-in as the server: search, pair, ring, read, upload, list. Each result is
 * printed as it arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class MyntExample {

    /**
     * Serial of the first found device; set once in foundDevice and used by every later request.
     */
    volatile String sn;
    /**
     * The three flags are volatile so that writes from callback threads are seen by the condition
     * lambdas given to await.
     */
    volatile boolean bound;
    volatile boolean listed;
    volatile boolean informed;

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void run() throws Exception {
        CloudServer cloud = new CloudServer();
        cloud.start(Integer.getInteger("mynt.cloud.port"));
        Application app = RuntimeEnvironment.getApplication();
        // The host must be prepared and fine location granted before MyntManager is built, so that
        // searching and the nearby feature can run.
        TrackerDevice.prepareHost(app);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackerDevice tracker = new TrackerDevice("C0:FF:EE:00:12:34", false, new byte[] {0x12, 0x34});

        MyntManager manager = new MyntManager(app);
        // A user that is always logged in, so the cloud calls for upload and contribution can go
        // out with this id and token.
        manager.getCloud().bindUser(new Cloud.IUser() {
            @Override public boolean isLogin() { return true; }
            @Override public long getUserId() { return 1; }
            @Override public String getToken() { return "example"; }
        });
        Nearby nearby = manager.getNearby();
        nearby.bindLocationProvider(new Nearby.ILocationProvider() {
            @Override public void onLocationUpdatesNeeded() {
                Location here = new Location(LocationManager.GPS_PROVIDER);
                here.setLatitude(31.2304);
                here.setLongitude(121.4737);
                // The fixed position is handed back on the main looper rather than inside the
                // request callback.
                new Handler(Looper.getMainLooper()).post(() -> nearby.notifyLocationUpdates(here));
            }
            @Override public void onLocationUpdatesNeedless() { }
        });
        manager.setFoundCallback(new FoundCallback() {
            @Override public void foundFailed(int errorCode) { print("search failed: " + errorCode); }
            @Override public void foundDevice(Device device, boolean newFound) {
                // Only the first device found is recorded and connected; later finds are ignored
                // because sn is already set.
                if (sn == null) {
                    sn = device.sn;
                    print("found " + device.name + ", sn " + device.sn);
                    print("connect: " + manager.connect(device.sn));
                }
            }
            @Override public void foundDeviceRemoved(Device device) { }
        });
        manager.setKeyCallback(new KeyCallback() {
            // No stored key is returned for any device; the key made by pairing is only printed in
            // keyPaired.
            @Override public String keyStored(Device device) { return null; }
            @Override public void keyPaired(Device device, String key) { print("key paired: " + key); }
        });
        manager.setPairCallback(new PairCallback() {
            @Override public void pairConnectStart(Device device) { print("connecting"); }
            @Override public void pairConnectOver(Device device, int errorCode, int newState) { print("connected, error " + errorCode); }
            @Override public void pairServicesDiscovered(Device device, boolean success) { print("services discovered: " + success); }
            @Override public void pairServicesDiscoverTimeout(Device device) { print("services discovery timed out"); }
            @Override public void pairBindOver(Device device) {
                print("pair result: bound, key right " + device.passwordRight);
                // This is the only place bound is set, so the pairing wait ends here.
                bound = true;
            }
            @Override public void pairDisconnect(Device device, boolean start) { print("disconnected"); }
            @Override public void pairDisconnectError(Device device, int errorCode, int timeout) { print("disconnect error " + errorCode); }
        });
        manager.setEventCallback(new EventCallback() {
            @Override public void eventFired(Device device, ClickEvent clickEvt) { print("click: " + clickEvt); }
            @Override public void eventFired(Device device, ActionEvent actionEvt) { print("action: " + actionEvt); }
            @Override public void eventInfoChanged(Device device, Device.Info info) {
                print("info: firmware " + info.firmwareVersion() + ", hardware " + info.hardwareVersion()
                        + ", software " + info.softwareVersion());
                informed = true;
            }
            @Override public void eventActionChanged(Device device, Device.Action action) { }
            @Override public void eventRssiChanged(Device device, int rssi) { print("rssi: " + rssi); }
            @Override public void eventBatteryChanged(Device device, int battery) { print("battery: " + battery + "%"); }
            @Override public void eventAlarmChanged(Device device, boolean alarm) { print("alarm ringing: " + alarm); }
        });

        tracker.advertise();
        manager.startSearch();
        // Nothing after this point can run before the device is bound, because ring, battery and
        // info all address sn.
        await("pairing", () -> bound, 30000);

        manager.alarm(sn, true);
        manager.requestBattery(sn);
        // Only the info reply is awaited; the alarm and battery replies are just printed when they
        // arrive.
        manager.requestInfo(sn);
        await("info", () -> informed, 30000);
        nearby.uploadNearbyDevice(sn);
        // The upload counts as done once some stored row reaches UPLOAD_COMPLETE, the state that
        // NearbyDeviceCache.markUploaded writes.
        await("upload", () -> manager.getLocalStorage().queryNearbyDevices().stream()
                .anyMatch(d -> d.getState() == NearbyDevice.UPLOAD_COMPLETE), 30000);

        // Requests page 1 with 10 per page of what this user contributed.
        manager.getCommunity().contribution(1, 10, new Community.ContributionCallback() {
            @Override public void onCloudSuccess(PageModel<List<NearbyDevice>> page) {
                print("contribution page 1 of " + page.getTotalPage() + ", " + page.getCount() + " in all:");
                for (NearbyDevice device : page.getData()) {
                    print("  " + device.getSn() + " at " + device.getLatitude() + ", " + device.getLongitude());
                }
                listed = true;
            }
            @Override public void onCloudError(int code, String msg) {
                print("contribution failed: " + code + " " + msg);
                // An error sets listed too, so the wait below ends on failure as well as on
                // success.
                listed = true;
            }
        });
        await("contribution", () -> listed, 30000);
        // Shows the local table after the upload, newest find first, with each row's upload state.
        for (NearbyDevice device : manager.getLocalStorage().queryNearbyDevices()) {
            print("local store: " + device.getSn() + ", uploaded " + (device.getState() == NearbyDevice.UPLOAD_COMPLETE));
        }
        // Teardown in reverse: stop searching, drop the link, then stop the server.
        manager.stopSearch();
        manager.disconnect(sn);
        cloud.stop();
    }
}
