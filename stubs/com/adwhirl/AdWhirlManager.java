/*
 * Stand-in for the AdWhirl SDK's AdWhirlManager (an ad service that cannot be had here): with no
 * ad networks there is no fetched configuration, so its expiry is not kept.
 */
package com.adwhirl;

public class AdWhirlManager {

	public static void setConfigExpireTimeout(long timeout) {
	}
}
