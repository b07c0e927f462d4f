/*
 * Stand-in for the AdWhirl SDK's AdWhirlTargeting (an ad service that cannot be had here): keeps
 * only the test-mode flag.
 */
package com.adwhirl;

public class AdWhirlTargeting {

	private static boolean testMode;

	public static void setTestMode(boolean mode) {
		testMode = mode;
	}
}
