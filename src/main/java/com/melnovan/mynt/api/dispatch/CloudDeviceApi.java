/*
 * Calls the cloud device endpoints under mynt/device/ through a CloudClient: it uploads
 * nearby-device sightings and fetches a paged contribution history. Requests are sent as parameter
 * maps. Uploads use an authorized post when a session is logged in and an app-id post otherwise,
 * while contribution always posts authorized. Contribution responses are turned into NearbyDevice
 * objects inside a PageModel. The static require helpers report a missing JSON field through the
 * callback's error path and return null, so the caller must stop.
 */
package com.melnovan.mynt.api.dispatch;

import android.content.Context;

import com.melnovan.cloud.CloudCallback;
import com.melnovan.cloud.CloudClient;
import com.melnovan.cloud.UserSession;
import com.melnovan.mynt.api.model.NearbyDevice;
import com.melnovan.mynt.api.model.PageModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudDeviceApi {
    private final CloudClient client;

    public CloudDeviceApi(Context context) {
        client = new CloudClient(context, 22);
    }

    public Context getContext() {
        return client.getContext();
    }

    public void setSession(UserSession session) {
        client.setSession(session);
    }

    /**
     * For example, devicePath("found") returns "mynt/device/found".
     */
    private String devicePath(String pathSuffix) {
        return "mynt/device/" + pathSuffix;
    }

    /**
     * Missing numeric fields fall back to 0, so an entry without coordinates is placed at latitude
     * 0, longitude 0 with found_time 0.
     */
    private void fillNearbyDevice(NearbyDevice device, JSONObject object) {
        device.setSn(object.optString("sn"));
        device.setLongitude(object.optDouble("longitude", 0D));
        device.setLatitude(object.optDouble("latitude", 0D));
        device.setFoundTime(object.optLong("found_time", 0L));
    }

    /**
     * 上传附近设备
     *
     * @param devices  设备列表
     * @param callback 回调
     */
    public void uploadNearbyDevices(List<NearbyDevice> devices,
            CloudCallback<JSONObject> callback) {
        // Each device becomes a four-key map. The list is serialized to a JSON array string under
        // "locations", so two devices are sent as one string like "[{...},{...}]", not as nested
        // parameters.
        Map<String, Object> params = new HashMap<String, Object>();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (NearbyDevice device : devices) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("sn", device.getSn());
            item.put("latitude", device.getLatitude());
            item.put("longitude", device.getLongitude());
            item.put("found_time", device.getFoundTime());
            list.add(item);
        }
        JSONArray array = new JSONArray(list);
        params.put("locations", array.toString());
        // The session set through setSession decides the endpoint auth: logged in means an
        // authorized post, otherwise the request goes out under the app id.
        if (client.isLoggedIn()) {
            client.postAuthorized(devicePath("found"), params, callback);
        } else {
            client.postWithAppId(devicePath("found"), params, callback);
        }
    }

    /**
     * 获取上传记录
     *
     * @param page     页码
     * @param pageSize 每页数量
     * @param callback 回调
     */
    public void fetchContribution(final int page, final int pageSize,
            final CloudCallback<PageModel<List<NearbyDevice>>> callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("page", page);
        params.put("page_size", pageSize);
        client.postAuthorized(devicePath("contribution"), params,
                new CloudCallback<JSONObject>() {
                    @Override
                    public void onCloudError(int code, String message) {
                        // With a null callback the response is discarded; both paths check this
                        // before doing any work.
                        if (callback == null) {
                            return;
                        }
                        callback.onCloudError(code, message);
                    }

                    @Override
                    public void onCloudSuccess(JSONObject value) {
                        if (callback == null) {
                            return;
                        }
                        JSONArray array = requireJsonArray(value, "contribution",
                                callback);
                        // requireJsonArray has already sent the error to the callback, so
                        // returning here avoids a second report.
                        if (array == null) {
                            return;
                        }
                        List<NearbyDevice> data = new ArrayList<NearbyDevice>();
                        for (int i = 0, len = array.length(); i < len; i++) {
                            NearbyDevice item = new NearbyDevice();
                            fillNearbyDevice(item, array.optJSONObject(i));
                            data.add(item);
                        }
                        // A missing "count" reads as 0. PageModel receives the parsed list, that
                        // total and the requested pageSize.
                        int count = value.optInt("count");
                        PageModel<List<NearbyDevice>> model = new PageModel<List<NearbyDevice>>(data,
                                count, pageSize);
                        callback.onCloudSuccess(model);
                    }
                });
    }

    public static JSONObject requireJsonObject(JSONObject object, String name,
            CloudCallback<?> callback) {
        JSONObject value = object.optJSONObject(name);
        if (value == null) {
            // Reports code -1 with the field name and the full response text. callback must be
            // non-null, since it is called without a check.
            callback.onCloudError(-1, name + " could not found: "
                    + object.toString());
        }
        return value;
    }

    public static JSONArray requireJsonArray(JSONObject object, String name,
            CloudCallback<?> callback) {
        JSONArray value = object.optJSONArray(name);
        if (value == null) {
            callback.onCloudError(-1, name + " could not found: "
                    + object.toString());
        }
        return value;
    }


}
