/*
 * Receives an outcome: data on success, or a code and message on failure.
 */
package com.melnovan.api.client;

public interface ApiCallback<T> {
	public void onSuccess(T data);
	public void onFailure(int code, String msg);
}
