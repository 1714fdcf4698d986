/*
 * Sends form-encoded POST requests on a background executor and hands the parsed JSON replies to a
 * callback on the main thread. postAuthorized adds the session's user id and token, then
 * postWithAppId passes the request to sendRequest, which adds the app id, the app version when
 * set, the language and the time zone. Each request builds its own HttpClient and, when a callback
 * exists, a CloudHandler that turns outcomes into main-looper messages. A request succeeds only on
 * HTTP 200 with a ret of 0; every other outcome reaches onCloudError.
 */
package com.melnovan.cloud;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 
 * 负责提取错误/异常信息, 对Callback进行封装.
 * 
 */
public class CloudClient {

	public static final int DEFAULT_TIMEOUT = 12;
	public static final int DEFAULT_RETRY_COUNT = 22;

	static final String BASE_URL = System.getProperty("mynt.cloud.url", "http://api.service.example/");

	static final String APP_ID_KEY = "app_id";
	static final String APP_VERSION_KEY = "app_version";
	static final String LANG_KEY = "lang";
	static final String TIME_ZONE_KEY = "time_zone";
	static final String USER_ID_KEY = "user_id";
	static final String TOKEN_KEY = "token";

	private Context context;
	/**
	 * -1 means unset: the constructor rejects an appId of -1, and appVersion is sent only once it
	 * is set to some other value.
	 */
	private int appId = -1;
	private int appVersion = -1;

	private UserSession session;
	private ExecutorService executor;

	public CloudClient(Context context, int appId) {
		this.context = context;
		this.appId = appId;
		checkAppId();
	}

	private void checkAppId() {
		if (appId == -1) {
			throw new AssertionError("app id must be specified");
		}
	}

	public Context getContext() {
		return context;
	}

	public void setAppVersion(int appVersion) {
		this.appVersion = appVersion;
	}

	public void setSession(UserSession user) {
		this.session = user;
	}

	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}

	public boolean isLoggedIn() {
		return session != null && session.isLogin();
	}

	/**
	 * A cached pool is created on first use, unless setExecutor was called before then.
	 */
	private ExecutorService getExecutor() {
		if (executor == null) {
			executor = Executors.newCachedThreadPool();
		}
		return executor;
	}

	private void runAsync(Runnable cmd) {
		getExecutor().execute(cmd);
	}

	public void shutdown() {
		getExecutor().shutdown();
	}

	public String getLanguage() {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	public String getTimeZoneName() {
		return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
	}

	public void postWithAppId(String relativeUrl, Map<String, Object> params,
			CloudCallback<JSONObject> callback) {
		sendRequest(relativeUrl, appId, params, null, callback);
	}

	public void postAuthorized(String relativeUrl, CloudCallback<JSONObject> callback) {
		postAuthorized(relativeUrl, null, callback);
	}

	/**
	 * The user keys go into the caller's own map, and sendRequest adds more keys to that same map;
	 * when logged out, the callback is never called.
	 */
	public void postAuthorized(String relativeUrl, Map<String, Object> params,
			CloudCallback<JSONObject> callback) {
		// silently ignored when no user is logged in
		if (!isLoggedIn()) {
			return;
		}
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		params.put(USER_ID_KEY, session.getUserId());
		params.put(TOKEN_KEY, session.getToken());
		postWithAppId(relativeUrl, params, callback);
	}

	private void sendRequest(String relativeUrl, int appId, Map<String, Object> params,
			final Map<String, Object> body, final CloudCallback<JSONObject> callback) {
		// relativeUrl is appended to BASE_URL exactly as given, with no separator added.
		final HttpPost request = new HttpPost(BASE_URL + relativeUrl);
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		params.put(APP_ID_KEY, appId);
		if (appVersion != -1) {
			params.put(APP_VERSION_KEY, appVersion);
		}
		params.put(LANG_KEY, getLanguage());
		params.put(TIME_ZONE_KEY, getTimeZoneName());
		// The snapshot is taken before going async, so later changes the caller makes to its map
		// cannot alter what is sent; params itself keeps the added keys.
		final HashMap<String, Object> formParams = new HashMap<String, Object>(params);

		runAsync(new Runnable() {
			@Override
			public void run() {
				CloudHandler<JSONObject> handler = null;
				if (callback != null) {
					// Bound to the main looper, so the callback methods run on the main thread
					// rather than on this pool thread.
					handler = new CloudHandler<JSONObject>(context.getMainLooper(), callback);
				}
				HttpClient client = new DefaultHttpClient();
				try {
					if (body == null) {
						HttpEntity formEntities = encodeForm(formParams);
						byte[] data = EntityUtils.toByteArray(formEntities);
						// Forms smaller than AndroidHttpClient's minimum gzip size are sent plain;
						// larger ones are compressed and marked with Content-Encoding so the
						// server inflates them.
						if (data.length < AndroidHttpClient.getMinGzipSize(context
								.getContentResolver())) {
							request.setEntity(formEntities);
						} else {
							request.addHeader("Content-Encoding", "gzip");
							request.setEntity(AndroidHttpClient.getCompressedEntity(data, context
									.getContentResolver()));
						}
					}
					HttpResponse response = client.execute(request);

					// With no callback the reply is never read; the finally block still releases
					// the connection.
					if (handler == null) {
						return;
					}
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						String content = EntityUtils.toString(response.getEntity(), "UTF-8");
						JSONObject json = new JSONObject(content);
						// optInt yields 0 when ret is absent, so a 200 reply without ret counts as
						// success; any other ret value passes through as the error code together
						// with msg.
						int ret = json.optInt("ret");
						if (ret == 0) {
							handler.onSuccess(json);
						} else {
							handler.onError(ret, json.optString("msg"));
						}
					} else {
						// Non-200 statuses and exceptions share code -1; for example, a 500 reply
						// arrives as -1 with "Server error: 500".
						handler.onError(-1, "Server error: " + statusCode);
					}

				} catch (Exception ex) {
					if (handler != null) {
						handler.onError(-1, ex.getLocalizedMessage());
					}
				} finally {
					// Each request has a client of its own: shutting it down frees its connection.
					client.getConnectionManager().shutdown();
				}

			}
		});
	}

	private HttpEntity encodeForm(Map<String, Object> params) throws UnsupportedEncodingException {
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			// String.valueOf turns an Integer 7 into "7" and a null value into the text "null".
			formparams.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
		}
		return new UrlEncodedFormEntity(formparams, "UTF-8");
	}

	/**
	 * Carries outcomes from the worker thread to the looper's thread: success puts the object in
	 * Message.obj, and errors put the code and text in the message Bundle. Because the callback
	 * field is raw, handleMessage suppresses unchecked warnings.
	 */
	private static class CloudHandler<T> extends Handler {
		static final int MSG_SUCCESS = 1;
		static final int MSG_ERROR = 2;
		static final String KEY_CODE = "code";
		static final String KEY_MSG = "msg";

		CloudCallback callback;

		public CloudHandler(Looper looper, CloudCallback<T> callback) {
			super(looper);
			this.callback = callback;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				callback.onCloudSuccess(msg.obj);
				break;
			case MSG_ERROR:
				Bundle b = msg.getData();
				callback.onCloudError(b.getInt(KEY_CODE), b.getString(KEY_MSG));
			}
		}

		public void onSuccess(T obj) {
			sendMessage(obtainMessage(MSG_SUCCESS, obj));
		}

		public void onError(int code, String msg) {
			Message m = obtainMessage(MSG_ERROR);
			m.getData().putInt(KEY_CODE, code);
			m.getData().putString(KEY_MSG, msg);
			sendMessage(m);
		}
	}
}
