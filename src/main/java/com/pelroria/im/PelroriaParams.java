package com.pelroria.im;

import java.util.UUID;

import android.content.SharedPreferences;

/**
 * Connection parameters: the gateway address (Java system property "pelroria.gateway", e.g.
 * http://127.0.0.1:8080/), this install's device id and client key, the push sender and token.
 */
public class PelroriaParams
{
	public static final String GATEWAY_PROPERTY = "pelroria.gateway";

	private static final String KEY_DEVICE_ID = "params.deviceId";
	private static final String KEY_CLIENT_KEY = "params.clientKey";
	private static final String KEY_C2DM_SENDER = "params.c2dmSender";
	private static final String KEY_PUSH_TOKEN = "params.pushToken";

	private static final PelroriaParams instance = new PelroriaParams();

	public static PelroriaParams getInstance()
	{
		return instance;
	}

	private SharedPreferences prefs()
	{
		return PelroriaIM.getInstance().getPreferences().getSharedPreferences();
	}

	/** The gateway's base URL, ending in "/"; null when the property is unset. */
	public String getServerUrl()
	{
		String url = System.getProperty(GATEWAY_PROPERTY);
		if (url == null || url.length() == 0)
			return null;
		return url.endsWith("/") ? url : url + "/";
	}

	private synchronized String getOrCreateId(String key)
	{
		String id = prefs().getString(key, null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs().edit().putString(key, id).commit();
		}
		return id;
	}

	/** A random dash-separated id, made once per install. */
	public String getDeviceID()
	{
		return getOrCreateId(KEY_DEVICE_ID);
	}

	/** The id this install names itself with to the gateway, made once per install. */
	public String getClientKey()
	{
		return getOrCreateId(KEY_CLIENT_KEY);
	}

	public String getC2DMSender()
	{
		return prefs().getString(KEY_C2DM_SENDER, null);
	}

	public void setC2DMSender(String sender)
	{
		prefs().edit().putString(KEY_C2DM_SENDER, sender).commit();
	}

	public void setPushToken(String token)
	{
		prefs().edit().putString(KEY_PUSH_TOKEN, token).commit();
	}
}
