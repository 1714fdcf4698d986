/*
 * Sends form-encoded POST requests to a fixed base URL and hands the parsed JSON reply to an
 * ApiCallback on the main thread. Each call adds common parameters: app id, version, language,
 * time zone and channel. A worker from the executor then encodes and possibly gzips the body, runs
 * the request with its own HTTP client, and posts the outcome through a ResultHandler bound to the
 * main looper. The postAsUser variants first add the session's user id and token.
 */
package com.melnovan.api.client;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import com.melnovan.util.AppInfo;

public class ApiClient {
	
	static final String	BASE_URL		= "https://api.example/";
	public static final int			API_VERSION = 27;
	
	static final String	KEY_APP_ID = "app_id";
	static final String	KEY_APP_VERSION = "app_version";
	static final String	KEY_LANG = "lang";
	static final String	KEY_TIME_ZONE = "time_zone";
	static final String	KEY_CHANNEL = "channel";
	static final String	KEY_USER_ID = "user_id";
	static final String	KEY_TOKEN = "token";
	

	private Context context;
	private UserSession session;
		
	private int appId = -1;
	private int appVersion = -1;
	private String channel = null;

	private ExecutorService executor;

	public ApiClient(Context context, int appId){
		this.context = context;
		this.appId = appId;
		// Throws when the caller passes -1, the value the field holds when unset.
		validateAppId();
		appVersion = AppInfo.getVersionCode(context);
	}
	
	private void validateAppId(){
		if(appId == -1){
			throw new AssertionError("app id must be specified");
		}
	}

	public Context getContext(){
		return context;
	}
	
	public void setAppVersion(int appVersion){
		this.appVersion = appVersion;
	}
	
	public void setSession(UserSession session){
		this.session = session;
	}
	
	public void setExecutor(ExecutorService executor){
		this.executor = executor;
	}
	
	public boolean isLoggedIn(){
		return (session != null && session.isLogin());
	}
	
	private ExecutorService getExecutor(){
		if(executor == null){
			// Created lazily, so an executor set earlier through setExecutor is used instead.
			executor = Executors.newCachedThreadPool();
		}		
		return executor;
	}
	
	private void runAsync(Runnable r){
		getExecutor().execute(r);
	}
	
	public  void shutdown(){
		// Creates a pool first if none exists; after shutdown the executor rejects further tasks,
		// so later posts through runAsync fail.
		getExecutor().shutdown();
	}
	
	public void post(String path, Map<String, Object> params, final ApiCallback<JSONObject> callback){
		doPost(path, appId, params, null, callback);
	}
	
	public void postAsUser(String path, final ApiCallback<JSONObject> callback){
		postAsUserWithParams(path, null, callback);
	}
	
	public void postAsUserWithParams(String path, Map<String, Object> params, final ApiCallback<JSONObject> callback){
		// Without a logged-in session the request is not sent and the callback is never called.
		if(!isLoggedIn()){
			return;
		}
		if(params == null){
			params = new HashMap<String, Object>();
		}
		// This writes into the caller's map when one is passed in.
		params.put(KEY_USER_ID, session.getUserId());
		params.put(KEY_TOKEN, session.getToken());
		post(path, params, callback);
	}
	
	private void doPost(String path, int appId, Map<String, Object> params, 
			final Map<String, Object> content, final ApiCallback<JSONObject> callback){
		
		final HttpPost request = new HttpPost(BASE_URL + path);
		
		if(params == null){
			params = new HashMap<String, Object>();
		}
		// Common keys overwrite any same-named entries the caller supplied; the channel is only
		// added when non-empty, and the version only when not -1.
		params.put(KEY_APP_ID, appId);
		if(appVersion != -1){
			params.put(KEY_APP_VERSION, appVersion);
		}
		params.put(KEY_LANG, AppInfo.getLanguage(context));
		params.put(KEY_TIME_ZONE, AppInfo.getTimeZone());
		if(channel != null && channel.length() > 0){
			params.put(KEY_CHANNEL, channel);
		}
		
		// The snapshot is taken before handing off to the worker thread, so later changes to the
		// caller's map do not reach the request being sent.
		final Map<String, Object> paramsCopy = new HashMap<String, Object>(params);
		
		runAsync(new Runnable(){			
			public void run(){
				ResultHandler<JSONObject> resultHandler = null;	
				if(callback != null){
					// Built on the worker thread but bound to the main looper, so callback methods
					// run on the main thread.
					resultHandler = new ResultHandler<JSONObject>(context.getMainLooper(), callback);
				}
				
				final HttpClient client = new DefaultHttpClient();
				try{
					// Every caller in this class passes null content, so the form branch is the
					// one taken.
					if(content == null){
						final HttpEntity entity = encodeForm(paramsCopy);
						// The encoded form is read into bytes to measure its size and to compress
						// it if needed.
						final byte[] bytes = EntityUtils.toByteArray(entity);
						// small bodies are sent as is, larger ones gzip-compressed
						if(bytes.length < AndroidHttpClient.getMinGzipSize(context.getContentResolver())){
							request.setEntity(entity);
						}else{
							request.addHeader("Content-Encoding", "gzip");
							request.setEntity(AndroidHttpClient.getCompressedEntity(bytes, context.getContentResolver()));
						}
					}

					final HttpResponse response = client.execute(request);
					if(resultHandler != null){
						final int code = response.getStatusLine().getStatusCode();
						if(code == 200){
							final String responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
							final JSONObject jsonResult = new JSONObject(responseText);
							
							// optInt returns 0 when "ret" is missing or not numeric, so such
							// replies count as success.
							final int result = jsonResult.optInt("ret");
							if(result == 0){
								resultHandler.sendSuccess(jsonResult);
							}else{
								resultHandler.sendFailure(result, jsonResult.optString("msg"));
							}
						}else{
							// Non-200 statuses and thrown exceptions both report code -1; an
							// exception may give a null message.
							resultHandler.sendFailure(-1, "Server error: "+code);
						}
					}
				}catch(final Exception e){
					if(resultHandler != null){
						resultHandler.sendFailure(-1, e.getLocalizedMessage());
					}
				}finally{
					// Each request has a client of its own: shutting it down frees its connection.
					client.getConnectionManager().shutdown();
				}
			}
		});		
	}
	
	private HttpEntity encodeForm(Map<String, Object> params) throws UnsupportedEncodingException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for(final Map.Entry<String, Object> param: params.entrySet()){
			// String.valueOf turns each value into text, so a null value is sent as "null" and
			// {app_id=5} becomes app_id=5.
			pairs.add(new BasicNameValuePair(param.getKey(), String.valueOf(param.getValue())));
		}
		
		return new UrlEncodedFormEntity(pairs, "UTF-8");
	}
	
	/** Delivers request results to the callback on the looper's thread. */
	private static class ResultHandler<T> extends Handler{
		static final int MSG_SUCCESS = 1;
		static final int MSG_FAILURE = 2;
		
		static final String KEY_CODE = "code";
		static final String KEY_MSG = "msg";
		
		ApiCallback<T> callback;
		
		@SuppressWarnings("unchecked")
		public ResultHandler(Looper looper, ApiCallback<T> callback){
			super(looper);
			this.callback = callback;
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages with any other code fall through without a callback.
			switch(msg.what){
			case MSG_SUCCESS:
				// The success payload travels in msg.obj, while failures carry code and message in
				// the message's Bundle.
				T result = (T) msg.obj;
				callback.onSuccess(result);
				break;
			case MSG_FAILURE:
				Bundle data = msg.getData();
				callback.onFailure(data.getInt(KEY_CODE), data.getString(KEY_MSG));
			}
		}
		
		public void sendSuccess(T result){
			sendMessage(obtainMessage(MSG_SUCCESS, result));
		}
		
		public void sendFailure(int code, String msg){
			final Message message = obtainMessage(MSG_FAILURE);
			message.getData().putInt(KEY_CODE, code);
			message.getData().putString(KEY_MSG, msg);
			sendMessage(message);
		}
	}
}
