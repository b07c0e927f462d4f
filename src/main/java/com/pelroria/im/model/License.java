package com.pelroria.im.model;

import java.text.DateFormat;
import java.util.Date;

/**
 * The client licence as the server describes it: the client key, its type (trial, beta or full)
 * and its expiration time in milliseconds.
 */
public class License {

	public static final String TYPE_TRIAL = "trial";
	public static final String TYPE_BETA = "beta";

	private String clientKey;
	private String licenseType;
	private long expirationTime;

	public License(String clientKey, String licenseType, long expirationTime) {
		this.clientKey = clientKey;
		this.licenseType = licenseType;
		this.expirationTime = expirationTime;
	}

	public String getClientKey() {
		return clientKey;
	}

	public void setClientKey(String clientKey) {
		this.clientKey = clientKey;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public long getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(long expirationTime) {
		this.expirationTime = expirationTime;
	}

	/** A licence exists once it holds a client key. */
	public boolean exists() {
		return clientKey != null && clientKey.trim().length() > 0;
	}

	public boolean isTrial() {
		return TYPE_TRIAL.equalsIgnoreCase(licenseType);
	}

	public boolean isBeta() {
		return TYPE_BETA.equalsIgnoreCase(licenseType);
	}

	public String getExpirationDate() {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(expirationTime));
	}
}
