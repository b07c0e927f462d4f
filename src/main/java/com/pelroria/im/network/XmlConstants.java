package com.pelroria.im.network;

/**
 * Names of the gateway's XML answers (see ParserUtils).
 */
public interface XmlConstants {
    String TAG_BODY = "body";
    String ATTR_RESULT = "r";
    String ATTR_MESSAGE = "msg";
    String ATTR_KEY_REASON = "k";
    String ATTR_ACCOUNT = "a";
    String RESULT_OK = "0";
}
