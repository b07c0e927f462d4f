/*
 * Stand-in for the AdWhirl SDK's AdWhirlManager (an ad service that cannot be had here): keeps
 * only how long a fetched ad configuration stays valid.
 */
package com.adwhirl;

public class AdWhirlManager {

	private static long configExpireTimeout;

	public static void setConfigExpireTimeout(long timeout) {
		configExpireTimeout = timeout;
	}
}
