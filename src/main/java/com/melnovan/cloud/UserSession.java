/*
 * Supplies login state, user id and token for authorized cloud requests.
 */
package com.melnovan.cloud;

public interface UserSession {

	boolean isLogin();

	long getUserId();

	String getToken();

}
