/*
 * Runs the cloud jobs against a local CloudServer that is started once for the class, on the port
 * taken from a system property. Each test builds a fresh MyntManager with fine location granted,
 * and may sign a user in. It drives nearby uploads by giving location fixes, then checks what the
 * server stored, what the local store holds and what the community callback reports. An upload
 * waits for a location, which comes from one of two places. If a provider is bound, the SDK asks
 * it for updates and the test answers with notifyLocationUpdates. Otherwise the SDK uses the
 * system LocationManager, which the test feeds through Robolectric's shadow. Callbacks are
 * recorded as text lines and awaited by polling.
 */
package com.melnovan.mynt.api;

import static com.melnovan.mynt.api.Waits.await;
import static com.melnovan.mynt.api.Waits.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.melnovan.mynt.api.core.location.CoordinateTransform;
import com.melnovan.mynt.api.core.location.LatLng;
import com.melnovan.mynt.api.core.location.LocationCallback;
import com.melnovan.mynt.api.core.location.LocationProvider;
import com.melnovan.mynt.api.feature.Cloud;
import com.melnovan.mynt.api.feature.Community;
import com.melnovan.mynt.api.feature.Nearby;
import com.melnovan.mynt.api.model.NearbyDevice;
import com.melnovan.mynt.api.model.PageModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.cloud.CloudServer;
import stubs.tracker.TrackerDevice;

/** Jobs 13 to 16: the cloud user, nearby upload, community and the local store. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    /**
     * Static so that the class-level start and stop hooks can reach it; the last test stops it and
     * starts it again.
     */
    static CloudServer server = new CloudServer();
    /**
     * Integer.getInteger gives null when the property is unset, and unboxing that into an int
     * throws during class initialisation, so the property must be set before the class loads.
     */
    static int port = Integer.getInteger("mynt.cloud.port");

    Application app;
    MyntManager manager;
    Nearby nearby;
    /**
     * Callbacks arrive on SDK threads while the test thread polls this list, so it must be a
     * thread-safe list.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server.start(port);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TrackerDevice.prepareHost(app);
        // Granted before the manager is built, so that every location request in every test meets
        // the permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        manager = new MyntManager(app);
        nearby = manager.getNearby();
    }

    /**
     * Builds a GPS fix with an accuracy of 5 metres, stamped with the current time; a fresh time
     * keeps it usable for the later uploads in the first test.
     */
    static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * The bound user is always logged in, with token "token-" plus the id; the server files
     * records under the id as a string, so signIn(7) pairs with devicesOf("7").
     */
    void signIn(long userId) {
        manager.getCloud().bindUser(new Cloud.IUser() {
            @Override public boolean isLogin() { return true; }
            @Override public long getUserId() { return userId; }
            @Override public String getToken() { return "token-" + userId; }
        });
    }

    /**
     * Turns the SDK's requests to start and stop location updates into "needed" and "needless"
     * lines.
     */
    void bindProvider() {
        nearby.bindLocationProvider(new Nearby.ILocationProvider() {
            @Override public void onLocationUpdatesNeeded() { lines.add("needed"); }
            @Override public void onLocationUpdatesNeedless() { lines.add("needless"); }
        });
    }

    /**
     * Formats a page as "page", its count, then each device's serial, so a count of 3 with only
     * SN00000003 on the page reads "page 3 SN00000003"; an error becomes "error" plus its code.
     */
    Community.ContributionCallback pageCallback() {
        return new Community.ContributionCallback() {
            @Override
            public void onCloudSuccess(PageModel<List<NearbyDevice>> page) {
                StringBuilder line = new StringBuilder("page " + page.getCount());
                for (NearbyDevice device : page.getData()) {
                    line.append(' ').append(device.getSn());
                }
                lines.add(line.toString());
            }

            @Override
            public void onCloudError(int code, String msg) {
                lines.add("error " + code);
            }
        };
    }

    @Test
    public void uploadedDevicesComeBackAsTheUsersContributionPages() throws Exception {
        signIn(7);
        bindProvider();
        // There is no fix yet, so this first upload makes the SDK ask the bound provider for one;
        // the fix is given only after "needed" shows up.
        nearby.uploadNearbyDevice("SN00000001");
        await("needed", () -> lines.contains("needed"));
        nearby.notifyLocationUpdates(at(31.2304, 121.4737));
        // Each serial must reach UPLOAD_COMPLETE in the local store before the next one is sent,
        // so the three uploads never overlap.
        for (String sn : new String[] {"SN00000001", "SN00000002", "SN00000003"}) {
            // within five seconds of the fix, later devices take it without locating again
            nearby.uploadNearbyDevice(sn);
            await("uploaded " + sn, () -> manager.getLocalStorage().queryNearbyDevices().stream()
                    .anyMatch(d -> d.getSn().equals(sn) && d.getState() == NearbyDevice.UPLOAD_COMPLETE));
        }
        // The bound provider's coordinates are stored as given, with no GCJ-02 shift, which is
        // unlike the SDK's own fix in the next test.
        JSONObject first = server.devicesOf("7").get(0);
        assertEquals(31.2304, first.getDouble("latitude"), 1e-9);
        assertEquals(121.4737, first.getDouble("longitude"), 1e-9);

        // After three uploads for user 7, the arguments (2, 2) are expected to give a page with a
        // total count of 3 that holds only SN00000003.
        manager.getCommunity().contribution(2, 2, pageCallback());
        await("page", () -> lines.contains("page 3 SN00000003"));
    }

    @Test
    public void theSdksOwnLocationIsUploadedInGcj02() {
        // No provider is bound here, so the SDK uses the system location; enabling the GPS
        // provider lets the shadow manager deliver the simulated fix.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        nearby.uploadNearbyDevice("SN0000WGS8");
        Location wgs = at(39.9087, 116.3975);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(wgs);
        // No user is signed in, so the record is expected under this owner key, which is used as
        // it stands.
        String owner = "app:22";
        await("stored", () -> server.devicesOf(owner).stream().anyMatch(d -> d.optString("sn").equals("SN0000WGS8")));
        JSONObject stored = server.devicesOf(owner).stream()
                .filter(d -> d.optString("sn").equals("SN0000WGS8")).findFirst().get();
        // The expected point comes from the same transform rather than from fixed numbers, so the
        // check is that the WGS-84 fix was converted to GCJ-02 before upload.
        LatLng gcj = CoordinateTransform.wgs84ToGcj02(new LatLng(39.9087, 116.3975));
        assertEquals(gcj.latitude, stored.optDouble("latitude"), 1e-9);
        assertEquals(gcj.longitude, stored.optDouble("longitude"), 1e-9);
    }

    @Test
    public void aDeviceUploadedWithinFiveMinutesIsNotUploadedAgainAndTheStoreListsAndClears() {
        bindProvider();
        nearby.uploadNearbyDevice("SN0000AGIN");
        await("needed", () -> lines.contains("needed"));
        nearby.notifyLocationUpdates(at(22.5431, 114.0579));
        await("stored", () -> server.devicesOf("app:22").stream().anyMatch(d -> d.optString("sn").equals("SN0000AGIN")));
        // Waiting for the complete mark makes the repeat below test the five-minute rule, not an
        // upload still in flight.
        await("marked uploaded", () -> manager.getLocalStorage().queryNearbyDevices().get(0).getState()
                == NearbyDevice.UPLOAD_COMPLETE);

        nearby.uploadNearbyDevice("SN0000AGIN");
        // Half a second of looper time lets any second upload happen; if it did, the server would
        // hold two records for this serial.
        pump(500);
        assertEquals(1, server.devicesOf("app:22").stream().filter(d -> d.optString("sn").equals("SN0000AGIN")).count());

        List<NearbyDevice> stored = manager.getLocalStorage().queryNearbyDevices();
        assertEquals(1, stored.size());
        assertEquals("SN0000AGIN", stored.get(0).getSn());
        // The stored row keeps the latitude of the fix that was notified.
        assertEquals(22.5431, stored.get(0).getLatitude(), 1e-9);
        // Deleting empties the store, so the next query returns an empty list.
        manager.getLocalStorage().deleteNearbyDevices();
        assertTrue(manager.getLocalStorage().queryNearbyDevices().isEmpty());
    }

    @Test
    public void aStoppedLocationRequestReportsNothingMore() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The system provider is built directly, without MyntManager, so only its own callbacks
        // can add lines.
        LocationProvider.SystemLocationProvider provider = new LocationProvider.SystemLocationProvider(app,
                new LocationCallback() {
                    @Override public void onLocationReceived(Location location) { lines.add("located"); }
                    @Override public void onLocationTimeout() { lines.add("timeout"); }
                    @Override public void onLocationFailed() { lines.add("failed"); }
                });
        // Updates are removed right after the request; the 400 ms sleep, longer than both numbers
        // passed, leaves room for any late location, timeout or failure report, and none may
        // arrive.
        provider.requestUpdates(100, 200);
        provider.removeUpdates();
        Thread.sleep(400);
        assertTrue(lines.isEmpty());
    }

    @Test
    public void aServerErrorAndAnUnreachableServerReachOnCloudError() throws Exception {
        signIn(9);
        // For user 9 with these arguments, the server's 400 is expected to reach onCloudError as
        // the code.
        manager.getCommunity().contribution(0, 10, pageCallback());
        await("server error", () -> lines.contains("error 400"));
        // With the server down, the call fails before any reply arrives, and that failure is
        // expected as code -1.
        server.stop();
        try {
            manager.getCommunity().contribution(1, 10, pageCallback());
            await("unreachable", () -> lines.contains("error -1"));
        } finally {
            // Restarting in finally keeps the server up for later tests even when the await fails.
            server.start(port);
        }
    }
}
