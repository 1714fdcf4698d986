/*
 * Keeps a static provider built by init from a context and passes the debug switch to
 * DebugFlags.enabled; the other hooks do nothing.
 */
package com.melnovan.mynt.api;

import android.content.Context;

import com.melnovan.mynt.api.internal.DebugFlags;

final class GlobalApi {


	interface GlobalApiProvider {

	}
	static GlobalApiProvider provider;

	public static void init(Context context) {
		provider = new GlobalApiImpl(context);
	}

	public static void setDebug(boolean debug) {
		DebugFlags.enabled = debug;
	}

	public static void setFlag(boolean flag) {
	}

	public static void onReset() {
	}

	public static void onRelease() {
	}
}
