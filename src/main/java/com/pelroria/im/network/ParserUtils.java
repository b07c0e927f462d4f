/*
 * Turns the children of a gateway event body into model objects, one static reader per tag. Each
 * reader reads the attributes of the current start tag first. It then calls readContent, which
 * consumes the element's text and nested elements and checks the closing tag. Accounts come from
 * the attribute a, resolved through User's key lookup. Elements that no reader knows are passed to
 * handleUnexpectedTag, which skips them whole.
 */
package com.pelroria.im.network;

import com.pelroria.im.events.AccountPropertyEvent;
import com.pelroria.im.events.AccountStatusChangeEvent;
import com.pelroria.im.events.BuddyIconEvent;
import com.pelroria.im.events.ContactEvent;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.ChatRoomEvent;
import com.pelroria.im.model.ChatRoomInvite;
import com.pelroria.im.model.FileTransferRequest;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.Util;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Readers for the tags of a gateway event body (see stubs/gateway). Each starts on its element's start
 * tag and leaves the parser on that element's end tag.
 */
public class ParserUtils implements XmlConstants {

    private static String attr(XmlPullParser p, String name) {
        return p.getAttributeValue(null, name);
    }

    /**
     * The returned account is whatever User's lookup gives for the key; readers do not check it
     * themselves.
     */
    private static UserAccount account(XmlPullParser p) {
        return User.getInstance().getUserAccountFromKey(attr(p, ATTR_ACCOUNT));
    }

    /**
     * The element's text; child elements are skipped whole, except p (name, value) children,
     * which go into props when it is not null.
     */
    private static String readContent(XmlPullParser p, Map<String, String> props)
            throws XmlPullParserException, IOException {
        String tag = p.getName();
        StringBuilder text = new StringBuilder();
        // The loop stops at the first END_TAG it sees, which must be this element's own end tag,
        // because every nested element is consumed to its end first. For example, <c>away<p
        // n="x">1</p> now</c> gives the text "away now" and props {x:"1"}.
        for (int evt = p.next(); evt != XmlPullParser.END_TAG; evt = p.next()) {
            if (evt == XmlPullParser.TEXT) {
                text.append(p.getText());
            } else if (evt == XmlPullParser.START_TAG) {
                if (props != null && "p".equals(p.getName())) {
                    String name = attr(p, "n");
                    // nextText leaves the parser on the </p> end tag, so the loop's next call
                    // moves past it. A repeated n overwrites the earlier value.
                    props.put(name, p.nextText());
                } else {
                    handleUnexpectedTag(p, p.getName());
                }
            } else if (evt == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unclosed " + tag);
            }
        }
        // This confirms the closing tag matches the element the reader started on, so the caller
        // is left exactly on it.
        p.require(XmlPullParser.END_TAG, null, tag);
        return text.toString();
    }

    public static ConnectionEvent readConnectionEvent(XmlPullParser p) throws XmlPullParserException, IOException {
        // Attributes are only readable while the parser is on the start tag, so each reader
        // gathers them before readContent moves the parser.
        UserAccount acct = account(p);
        // Only the exact value "1" means connected; a missing or other value means disconnected.
        boolean connected = "1".equals(attr(p, "c"));
        String error = attr(p, "e");
        readContent(p, null);
        return new ConnectionEvent(acct, connected, error == null ? null : new JTExceptionInfo(error));
    }

    public static BuddyAccount readContact(XmlPullParser p) throws XmlPullParserException, IOException {
        BuddyAccount buddy = new BuddyAccount(account(p), attr(p, "u"));
        buddy.setNickName(attr(p, "n"));
        buddy.setMode(Mode.fromInt(Util.toInt(attr(p, "m"), 0)));
        Map<String, String> props = new java.util.HashMap<String, String>();
        // The element's text becomes the status message, and the p children are copied onto the
        // buddy only after it is built.
        buddy.setStatusMessage(readContent(p, props));
        for (Map.Entry<String, String> e : props.entrySet()) {
            buddy.setProperty(e.getKey(), e.getValue());
        }
        return buddy;
    }

    public static BuddyIconEvent readIconEvent(XmlPullParser p) throws XmlPullParserException, IOException {
        UserAccount acct = account(p);
        String user = attr(p, "u");
        String hash = attr(p, "h");
        // A missing hash becomes an empty string, and the element's text is passed on as the icon
        // data.
        return new BuddyIconEvent(acct, user, hash == null ? "" : hash, readContent(p, null));
    }

    public static ContactEvent readContactEvent(XmlPullParser p) throws XmlPullParserException, IOException {
        BuddyAccount contact = new BuddyAccount(account(p), attr(p, "u"));
        String type = attr(p, "t");
        return new ContactEvent(contact, type, readContent(p, null));
    }

    public static ChatRoomInvite readRoomInvite(XmlPullParser p) throws XmlPullParserException, IOException {
        UserAccount acct = account(p);
        String room = attr(p, "r");
        String from = attr(p, "f");
        readContent(p, null);
        return new ChatRoomInvite(acct, room, from);
    }

    public static ChatRoomEvent readChatRoomEvent(XmlPullParser p) throws XmlPullParserException, IOException {
        ChatRoomEvent evt = new ChatRoomEvent(account(p), attr(p, "r"), attr(p, "t"));
        String ts = attr(p, "ts");
        if (ts != null) {
            // A ts value that is not a number makes Long.parseLong throw NumberFormatException,
            // which aborts this reader.
            evt.setServerTime(Long.parseLong(ts));
        }
        // The text is a comma-separated list of user names, and empty pieces are dropped. For
        // example, "ann,,bob" adds ann and bob, and empty text adds no one.
        for (String name : readContent(p, null).split(",")) {
            if (name.length() > 0) {
                evt.addUserName(name);
            }
        }
        return evt;
    }

    public static AccountPropertyEvent readAccountProperty(XmlPullParser p) throws XmlPullParserException, IOException {
        UserAccount acct = account(p);
        String name = attr(p, "n");
        return new AccountPropertyEvent(acct, name, readContent(p, null));
    }

    public static InstantMessage readMessage(XmlPullParser p) throws XmlPullParserException, IOException {
        UserAccount acct = account(p);
        String from = attr(p, "f");
        String room = attr(p, "r");
        String id = attr(p, "id");
        String ts = attr(p, "ts");
        InstantMessage msg = new InstantMessage(acct, from, readContent(p, null), false);
        msg.setRoomName(room);
        msg.setMessageNo(id);
        if (ts != null) {
            msg.setServerTime(Long.parseLong(ts));
        }
        return msg;
    }

    public static AccountStatusChangeEvent readAccountStatusChange(XmlPullParser p)
            throws XmlPullParserException, IOException {
        UserAccount acct = account(p);
        Mode mode = Mode.fromInt(Util.toInt(attr(p, "m"), 0));
        return new AccountStatusChangeEvent(acct, mode, readContent(p, null));
    }

    public static FileTransferRequest readFileTransferRequest(XmlPullParser p)
            throws XmlPullParserException, IOException {
        UserAccount acct = account(p);
        String from = attr(p, "f");
        String name = attr(p, "n");
        int length = Util.toInt(attr(p, "l"), 0);
        String mime = attr(p, "mt");
        String token = attr(p, "tk");
        readContent(p, null);
        // The link is built by Server.getFileUrl from the token alone, and it is null when no
        // gateway address is set.
        return new FileTransferRequest(acct, from, token, name, length, mime, Server.getInstance().getFileUrl(token));
    }

    /** Skips the element the parser is on, with all it holds, ending on its end tag. */
    public static void handleUnexpectedTag(XmlPullParser p, String tagName) throws XmlPullParserException, IOException {
        if (Log.debugEnabled()) {
            Log.d("ParserUtils", "skipping unexpected tag " + tagName);
        }
        // Depth starts at 1 because the parser is already inside the start tag. For <x><y/></x>,
        // the y start tag gives 2, the y end tag gives 1, and the x end tag gives 0, which stops
        // the loop on </x>.
        int depth = 1;
        while (depth > 0) {
            int evt = p.next();
            if (evt == XmlPullParser.START_TAG) {
                depth++;
            } else if (evt == XmlPullParser.END_TAG) {
                depth--;
            } else if (evt == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unclosed " + tagName);
            }
        }
        p.require(XmlPullParser.END_TAG, null, tagName);
    }
}
