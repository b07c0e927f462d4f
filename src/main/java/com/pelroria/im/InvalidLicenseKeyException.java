package com.pelroria.im;

/**
 * A licence key problem reported by the server: the key is empty, expired, denied, or its PIN or
 * key does not match. The message is shown to the user.
 */
public class InvalidLicenseKeyException extends Exception {

	public static final String KEY_EMPTY = "keyempty";
	public static final String KEY_EXPIRED = "keyexpired";
	public static final String ACCESS_DENIED = "accessdenied";
	public static final String PIN_MISMATCH = "pinmismatch";
	public static final String KEY_MISMATCH = "keymismatch";

	private final String reason;

	/**
	 * @param reason one of the constants above, as the server names it
	 */
	public InvalidLicenseKeyException(String reason, String message) {
		super(message);
		this.reason = reason;
	}

	public boolean isKeyEmpty() {
		return KEY_EMPTY.equals(reason);
	}

	public boolean isKeyExpired() {
		return KEY_EXPIRED.equals(reason);
	}

	public boolean isAccessDenied() {
		return ACCESS_DENIED.equals(reason);
	}

	public boolean isPinMismatch() {
		return PIN_MISMATCH.equals(reason);
	}

	public boolean isKeyMismatch() {
		return KEY_MISMATCH.equals(reason);
	}
}
