package com.pelroria.im.network.server;

import com.pelroria.im.model.License;
import com.pelroria.im.network.Callback;
import com.pelroria.im.network.JTExceptionInfo;
import com.pelroria.im.network.Packet;
import com.pelroria.im.network.XmlConstants;
import com.pelroria.im.util.Log;

import org.xmlpull.v1.XmlPullParser;

/**
 * Handles the "licenseResponse" reply to a key request ("get") or a key registration ("set"):
 * reads <license clientkey=".." keytype=".." expirationtime=".."/> from the body and keeps it for
 * getLicense(). Callers store it in the policy.
 */
public class LicenseResponseHandler implements Callback.OnResponse, XmlConstants {

	static final String LOG_TAG = "LicenseResponseHandler";

	private final String operation;
	private License license;

	public LicenseResponseHandler(String operation) {
		this.operation = operation;
	}

	public void call(Packet packet) throws Exception {
		packet.validateResponseCodeOK();
		XmlPullParser parser = packet.assertCallResultSuccessful();
		int evtType = parser.next();
		while (evtType != XmlPullParser.END_DOCUMENT) {
			if (evtType == XmlPullParser.START_TAG && "license".equals(parser.getName())) {
				String expires = parser.getAttributeValue(null, "expirationtime");
				license = new License(parser.getAttributeValue(null, "clientkey"),
						parser.getAttributeValue(null, "keytype"), expires == null ? 0 : Long.parseLong(expires));
			}
			evtType = parser.next();
		}
		if (Log.infoEnabled()) {
			Log.i(LOG_TAG, operation + " licence received: " + (license != null));
		}
	}

	public void call(JTExceptionInfo exception) {
		if (Log.errorEnabled()) {
			Log.e(LOG_TAG, operation + " licence call error " + exception);
		}
	}

	/** The licence of the reply, or null before a reply or when it held none. */
	public License getLicense() {
		return license;
	}
}
