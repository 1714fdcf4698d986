/*
 * Carries search and found timing values with defaults and copies them field by field to and from
 * AbstractMyntApi.Timeouts. A new field needs adding to both conversions.
 */
package com.melnovan.mynt.api;

import com.melnovan.mynt.api.ble.device.AbstractMyntApi;

public class MyntParams {

	public int searchDuration = 2000;
	public int searchInterval = 5000;
	public int searchMinimumInterval = 2000;

	public int foundTimeout = 15000;
	/**
	 * Set from the default at construction, which gives 7500; a later change to foundTimeout does
	 * not update it.
	 */
	public int foundTimeoutInterval = foundTimeout / 2;

	public static MyntParams create(AbstractMyntApi.Timeouts params) {
		MyntParams result = new MyntParams();

		result.searchDuration = params.searchDuration;
		result.searchInterval = params.searchInterval;
		result.searchMinimumInterval = params.searchMinimumInterval;

		result.foundTimeout = params.foundTimeout;
		result.foundTimeoutInterval = params.foundTimeoutInterval;

		return result;
	}

	public static AbstractMyntApi.Timeouts toControllerParams(MyntParams params) {
		AbstractMyntApi.Timeouts result = new AbstractMyntApi.Timeouts();

		result.searchDuration = params.searchDuration;
		result.searchInterval = params.searchInterval;
		result.searchMinimumInterval = params.searchMinimumInterval;

		result.foundTimeout = params.foundTimeout;
		result.foundTimeoutInterval = params.foundTimeoutInterval;

		return result;
	}
}
