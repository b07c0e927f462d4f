/*
 * Handles the server reply to a disconnect request. The success path checks the response code and
 * the call result, then scans the reply body and hands each "cn" element, read as a
 * ConnectionEvent, to Server.addEvent. The error path only logs.
 */
package com.pelroria.im.network.server;

import com.pelroria.im.network.Callback;
import com.pelroria.im.network.ConnectionEvent;
import com.pelroria.im.network.JTExceptionInfo;
import com.pelroria.im.network.Packet;
import com.pelroria.im.network.ParserUtils;
import com.pelroria.im.network.XmlConstants;
import com.pelroria.im.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class LogoutResponseHandler implements Callback.OnResponse, XmlConstants {

    static final String LOG_TAG = "LoginResponseHandler";

    @Override
    public void call(Packet packet) throws Exception {

        if (Log.infoEnabled()) {
            Log.i(LOG_TAG, "Invoiking call method on " + this);
        }
        Server server = Server.getInstance();
        packet.validateResponseCodeOK();
        XmlPullParser parser = packet.assertCallResultSuccessful(); // get parser
        int evtType = parser.next(); //body
        if (Log.infoEnabled()) {
            Log.i(LOG_TAG, "Inside while evtType :" + evtType + " parser name :" + parser.getName());
        }
        // The loop stops at the first END_TAG it meets, and the require after it checks that this
        // tag is </body>; only START_TAG events named cn are read, and any other event is just
        // stepped over.
        while (evtType != XmlPullParser.END_TAG) {
            if (Log.infoEnabled()) {
                Log.i(LOG_TAG, "Inside while evtType :" + evtType + " parser name :" + parser.getName());
            }

            if (evtType == XmlPullParser.START_TAG && "cn".equals(parser.getName())) {
                ConnectionEvent evt = ParserUtils.readConnectionEvent(parser);
                if (Log.infoEnabled()) {
                    Log.i(LOG_TAG, "ConnectionEvent " + evt);
                }
                server.addEvent(evt);	
            }

            evtType = parser.next();
        }
        if (Log.infoEnabled()) {
            Log.i(LOG_TAG, "Outside while evtType :" + evtType + " parser name :" + parser.getName());
        }
        parser.require(XmlPullParser.END_TAG, null, "body");

    }

    @Override
    public void call(JTExceptionInfo exception) {
        if (Log.errorEnabled()) {
            Log.e(LOG_TAG, "Logout call error " + exception);
        }
    }
}
