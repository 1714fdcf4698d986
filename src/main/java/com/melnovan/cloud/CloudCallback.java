/*
 * Receives a cloud request's result, or an error code and message.
 */
package com.melnovan.cloud;

public interface CloudCallback<T> {

	void onCloudSuccess(T result);

	void onCloudError(int code, String msg);

}
