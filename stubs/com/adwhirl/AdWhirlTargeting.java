/*
 * Stand-in for the AdWhirl SDK's AdWhirlTargeting (an ad service that cannot be had here): with no
 * ad networks there is nothing to target, so the test-mode flag is not kept.
 */
package com.adwhirl;

public class AdWhirlTargeting {

	public static void setTestMode(boolean mode) {
	}
}
