/*
 * Talks to a remote service under mynt/device/ through an ApiClient: uploadLocations posts
 * found-device positions, as the user when isLoggedIn is true and with a plain post otherwise, and
 * getContributions fetches a page of contributions and turns it into NearbyDevice objects.
 * getContributions always posts as a user, whatever the login state. The two require helpers
 * report a missing JSON key through the caller's callback and return null so the caller can stop.
 */
package com.melnovan.mynt.api.internal;

import android.content.Context;

import com.melnovan.api.client.ApiCallback;
import com.melnovan.api.client.ApiClient;
import com.melnovan.api.client.UserSession;
import com.melnovan.mynt.api.model.NearbyDevice;
import com.melnovan.mynt.api.model.PageModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyApi {

    private final ApiClient httpClient;

    public NearbyApi(Context context) {
        httpClient = new ApiClient(context, 27);
    }

    public Context getContext() {
        return httpClient.getContext();
    }

    public void setSession(UserSession session) {
        httpClient.setSession(session);
    }

    private String apiPath(String path) {
        return "mynt/device/" + path;
    }

    /**
     * Missing longitude, latitude or found_time become 0, so an absent field cannot be told from a
     * real zero.
     */
    private void fillNearbyDevice(NearbyDevice contribution, JSONObject json) {
        contribution.setSn(json.optString("sn"));
        contribution.setLongitude(json.optDouble("longitude", 0));
        contribution.setLatitude(json.optDouble("latitude", 0));
        contribution.setFoundTime(json.optLong("found_time", 0L));
    }

    public void uploadLocations(final List<NearbyDevice> items, final ApiCallback<JSONObject> callback) {
        Map<String, Object> params = new HashMap<>();

        List<Map<String, Object>> list = new ArrayList<>();
        // Each item becomes a four-key map; an empty list still sends an empty JSON array, and a
        // null list throws before any request.
        for (NearbyDevice item : items) {
            Map<String, Object> _item = new HashMap<>();
            _item.put("sn", item.getSn());
            _item.put("latitude", item.getLatitude());
            _item.put("longitude", item.getLongitude());
            _item.put("found_time", item.getFoundTime());
            list.add(_item);
        }
        JSONArray jsonArray = new JSONArray(list);
        // The array goes out as one string parameter, not as nested JSON.
        params.put("locations", jsonArray.toString());

        if (httpClient.isLoggedIn()) {
            httpClient.postAsUserWithParams(apiPath("found"), params, callback);
        } else {
            httpClient.post(apiPath("found"), params, callback);
        }
    }

    public void getContributions(int offset, final int length, final ApiCallback<PageModel<List<NearbyDevice>>> callback) {
        Map<String, Object> params = new HashMap<>();
        // offset is sent under the page key unchanged.
        params.put("page", offset);
        params.put("page_size", length);

        httpClient.postAsUserWithParams(apiPath("contribution"), params, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // With a null callback the response is dropped, both here and on failure.
                if (callback == null) return;
                // If contribution is missing, requireJsonArray has already called onFailure, so
                // returning avoids a second report.
                JSONArray contributions = requireJsonArray(response, "contribution", callback);
                if (contributions == null) return;

                List<NearbyDevice> items = new ArrayList<>();
                int size = contributions.length();
                for (int i = 0; i < size; i++) {
                    NearbyDevice item = new NearbyDevice();
                    fillNearbyDevice(item, contributions.optJSONObject(i));
                    items.add(item);
                }

                // count defaults to 0 when absent; length, not items.size(), becomes the page
                // size, e.g. 3 items fetched with length 20 give a PageModel of those items, count
                // and 20.
                int count = response.optInt("count");
                PageModel<List<NearbyDevice>> mList = new PageModel<>(items, count, length);

                callback.onSuccess(mList);
            }

            @Override
            public void onFailure(int code, String msg) {
                if (callback == null) return;
                callback.onFailure(code, msg);
            }
        });
    }

    /**
     * Both helpers return the value or null; on null they have already called cb.onFailure with
     * code -1 and the whole JSON text, so cb must not be null.
     */
    public static JSONObject requireJsonObject(JSONObject json, String key, ApiCallback<?> cb) {
        JSONObject v = json.optJSONObject(key);
        if (v == null)
            cb.onFailure(-1, key + " could not found: " + json.toString());
        return v;
    }

    public static JSONArray requireJsonArray(JSONObject json, String key, ApiCallback<?> cb) {
        JSONArray v = json.optJSONArray(key);
        if (v == null)
            cb.onFailure(-1, key + " could not found: " + json.toString());
        return v;
    }
}
