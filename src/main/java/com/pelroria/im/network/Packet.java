package com.pelroria.im.network;

import com.pelroria.im.InvalidLicenseKeyException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Xml;

/**
 * One gateway answer: its HTTP status and its body.
 */
public class Packet implements XmlConstants {

    private final int responseCode;
    private final byte[] body;

    public Packet(int responseCode, byte[] body) {
        this.responseCode = responseCode;
        this.body = body == null ? new byte[0] : body;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public byte[] getBody() {
        return body;
    }

    public void validateResponseCodeOK() throws UnexpectedResponseCodeException {
        if (responseCode != 200) {
            throw new UnexpectedResponseCodeException(responseCode);
        }
    }

    /** A new parser over the body, at START_DOCUMENT. */
    public XmlPullParser openParser() throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(body), "UTF-8");
        return parser;
    }

    /**
     * Checks the call result (attribute r of body) and returns the parser on body's start tag.
     * A refusal throws NetworkException with the gateway's text, or InvalidLicenseKeyException
     * when it names a licence reason.
     */
    public XmlPullParser assertCallResultSuccessful() throws XmlPullParserException, IOException,
            NetworkException, InvalidLicenseKeyException {
        XmlPullParser parser = openParser();
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, TAG_BODY);
        String result = parser.getAttributeValue(null, ATTR_RESULT);
        if (!RESULT_OK.equals(result)) {
            String msg = parser.getAttributeValue(null, ATTR_MESSAGE);
            if (msg == null) {
                msg = "Request failed (" + result + ")";
            }
            String reason = parser.getAttributeValue(null, ATTR_KEY_REASON);
            if (reason != null) {
                throw new InvalidLicenseKeyException(reason, msg);
            }
            throw new NetworkException(msg);
        }
        return parser;
    }
}
