package com.pelroria.im.network.server;

import com.pelroria.im.Constants;
import com.pelroria.im.InvalidLicenseKeyException;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.PelroriaIM;
import com.pelroria.im.PelroriaParams;
import com.pelroria.im.events.AccountsDisconnectedOnErrorEvent;
import com.pelroria.im.events.SendMessageStateEvent;
import com.pelroria.im.model.ChatRoomEvent;
import com.pelroria.im.model.ExternalImage;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.ConnectionEvent;
import com.pelroria.im.network.HttpConnection;
import com.pelroria.im.network.InvocationBasedPacketHandler;
import com.pelroria.im.network.JTExceptionInfo;
import com.pelroria.im.network.NetworkException;
import com.pelroria.im.network.NetworkState;
import com.pelroria.im.network.Packet;
import com.pelroria.im.network.ParserUtils;
import com.pelroria.im.network.UnexpectedResponseCodeException;
import com.pelroria.im.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.xmlpull.v1.XmlPullParser;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

/**
 * The client of the gateway (protocol: see the gateway replacement, stubs/gateway). It holds one
 * session, polls it for events, which EventProcessor parses and dispatches, and makes the account
 * requests. Requests run in order on one worker thread; their results come back as events.
 */
public class Server {

    static final String LOG_TAG = "Server";

    /** Called on the main thread when a request that reports back has finished. */
    public interface ProgressCallback {
        void onTaskCompleted(boolean success, Object data);
    }

    private static Server instance;

    public static synchronized Server getInstance() {
        if (instance == null) {
            instance = new Server();
        }
        return instance;
    }

    private final ExecutorService calls = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "gateway-calls");
            t.setDaemon(true);
            return t;
        }
    });
    private volatile String sessionId;
    private volatile Thread poller;
    /** The session the poll being parsed was made in. */
    private volatile String polledSession;
    private volatile int sessionTimeout = 300;

    private Server() {
        sessionId = ConnectionState.loadConnectionState().getSessionId();
    }

    // ---- transport

    private String url(String method) throws NetworkException {
        String base = PelroriaParams.getInstance().getServerUrl();
        if (base == null) {
            throw new NetworkException("No gateway address is set");
        }
        return base + method;
    }

    private void checkNetwork() throws NetworkException {
        url("");
        if (NetworkState.isNotConnected()) {
            throw new NetworkException(NetworkState.getErrorMessage());
        }
    }

    private synchronized String openSession() throws IOException, NetworkException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("paid", PelroriaIM.isPaidApp() ? "1" : "0");
        params.put("clientkey", PelroriaIM.getInstance().getLicense().getClientKey());
        params.put("device", Build.MODEL);
        Packet p = HttpConnection.call(url("session"), params, false, 20000);
        try {
            p.validateResponseCodeOK();
            sessionId = p.assertCallResultSuccessful().getAttributeValue(null, "s");
        } catch (NetworkException e) {
            throw e;
        } catch (Exception e) {
            throw new NetworkException("The gateway could not open a session", e);
        }
        EventProcessor.addEvent(new ConnectionState(sessionId));
        return sessionId;
    }

    /** The current session, opened (and polled) on first use. */
    private synchronized String ensureSession() throws IOException, NetworkException {
        if (sessionId == null) {
            openSession();
        }
        if (poller == null) {
            startPolling();
        }
        return sessionId;
    }

    /** One call in the session; a session the gateway no longer knows is replaced once. */
    private Packet call(String method, Map<String, String> params) throws Exception {
        String sid = ensureSession();
        params.put("s", sid);
        Packet p = HttpConnection.call(url(method), params, false, 20000);
        if (p.getResponseCode() == UnexpectedResponseCodeException.SESSION_GONE) {
            replaceSession(sid);
            params.put("s", ensureSession());
            p = HttpConnection.call(url(method), params, false, 20000);
        }
        return p;
    }

    /**
     * The gateway forgot session old: a new one is opened and the online accounts sign in to it
     * again. Nothing is done when the session was replaced already.
     */
    private synchronized void replaceSession(String old) throws Exception {
        if (!old.equals(sessionId)) {
            return;
        }
        openSession();
        for (UserAccount acct : onlineAccounts()) {
            callChecked("login", loginParams(acct, acct.getMode(), acct.getStatusMessage()));
        }
    }

    /** Calls and checks the result; returns the parser on the answer's body. */
    private XmlPullParser callChecked(String method, Map<String, String> params) throws Exception {
        Packet p = call(method, params);
        p.validateResponseCodeOK();
        return p.assertCallResultSuccessful();
    }

    private static Map<String, String> params(UserAccount acct, String... pairs) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (acct != null) {
            params.put("account", acct.getKey());
        }
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    /**
     * Makes a request in the session, on the request thread when async, and hands its answer or
     * error to the handler.
     */
    public void callSessionRequired(final String method, final Hashtable<String, String> params,
            final InvocationBasedPacketHandler handler, boolean async) {
        Runnable task = new Runnable() {
            public void run() {
                try {
                    handler.handle(call(method, new LinkedHashMap<String, String>(params)));
                } catch (Exception e) {
                    handler.handleError(e);
                }
            }
        };
        if (async) {
            calls.execute(task);
        } else {
            task.run();
        }
    }

    private void runCall(final String what, final Task task) {
        calls.execute(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    if (Log.errorEnabled()) {
                        Log.e(LOG_TAG, what + " failed", e);
                    }
                    fireExceptionOccured(new JTExceptionInfo(e));
                }
            }
        });
    }

    private interface Task {
        void run() throws Exception;
    }

    /** A request whose answer holds nothing: made on the request thread, a failure is reported. */
    private void runRequest(final String method, final Map<String, String> params) {
        runCall(method, new Task() {
            public void run() throws Exception {
                callChecked(method, params);
            }
        });
    }

    private void completeOnMain(final ProgressCallback cb, final boolean success, final Object data) {
        if (cb != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    cb.onTaskCompleted(success, data);
                }
            });
        }
    }

    // ---- polling

    private synchronized void startPolling() {
        final Thread t = new Thread("gateway-poll") {
            public void run() {
                pollLoop(this);
            }
        };
        t.setDaemon(true);
        poller = t;
        t.start();
    }

    private int pollWait() {
        return Math.max(1, Math.min(20, sessionTimeout / 3));
    }

    /** True on a poll thread that was stopped or replaced: its late results are dropped. */
    private boolean stalePoller() {
        Thread t = Thread.currentThread();
        return "gateway-poll".equals(t.getName()) && t != poller;
    }

    private void pollLoop(Thread self) {
        while (poller == self) {
            String sid = sessionId;
            if (sid == null) {
                return;
            }
            Packet p;
            try {
                Map<String, String> params = params(null, "s", sid, "w", String.valueOf(pollWait()));
                p = HttpConnection.call(url("poll"), params, false, (pollWait() + 15) * 1000);
            } catch (Exception e) {
                if (poller == self) {
                    stopOnError(e);
                }
                return;
            }
            if (poller != self) {
                return;
            }
            polledSession = sid;
            EventProcessor.runEvent(new EventProcessor.CallbackResult(p, new Runnable() {
                public void run() {
                    if (Log.verboseEnabled()) {
                        Log.v(LOG_TAG, "poll answer parsed");
                    }
                }
            }));
        }
    }

    private synchronized void endSession() {
        poller = null;
        if (sessionId != null) {
            sessionId = null;
            EventProcessor.addEvent(new ConnectionState(null));
        }
    }

    // ---- sign-in, status, sign-out

    public void login(UserAccount acct) throws NetworkException {
        if (acct == null) {
            return;
        }
        List<UserAccount> accts = new ArrayList<UserAccount>(1);
        accts.add(acct);
        Mode mode = acct.getMode() != null && acct.getMode().isOnline() ? acct.getMode() : Mode.MODE_AVAILABLE;
        loginAccounts(accts, mode, acct.getStatusMessage());
    }

    /**
     * Signs the accounts in with the mode and status message. Each account's result comes as a
     * connection event; an error becomes an AccountsDisconnectedOnErrorEvent, and a licence
     * refusal is also posted as the InvalidLicenseKeyException itself.
     */
    public void loginAccounts(List<UserAccount> accts, final Mode mode, final String statusMessage) throws NetworkException {
        checkNetwork();
        final List<UserAccount> todo = new ArrayList<UserAccount>(accts);
        calls.execute(new Runnable() {
            public void run() {
                while (!todo.isEmpty()) {
                    UserAccount acct = todo.get(0);
                    try {
                        callChecked("login", loginParams(acct, mode, statusMessage));
                        todo.remove(0);
                    } catch (InvalidLicenseKeyException e) {
                        EventProcessor.addEvent(e);
                        EventProcessor.addEvent(new AccountsDisconnectedOnErrorEvent(todo, new JTExceptionInfo(e)));
                        return;
                    } catch (NetworkException e) {
                        todo.remove(0);
                        List<UserAccount> failed = new ArrayList<UserAccount>(1);
                        failed.add(acct);
                        EventProcessor.addEvent(new AccountsDisconnectedOnErrorEvent(failed, new JTExceptionInfo(e)));
                    } catch (Exception e) {
                        EventProcessor.addEvent(new AccountsDisconnectedOnErrorEvent(todo, new JTExceptionInfo(e)));
                        return;
                    }
                }
            }
        });
    }

    private static Map<String, String> loginParams(UserAccount acct, Mode mode, String statusMessage) {
        return params(acct, "service", acct.getService(), "user", acct.getUsername(),
                "password", acct.isFBIM() ? acct.getExtendedProperty(com.pelroria.im.Constants.PROPERTY_FB_ACCESS_TOKEN) : acct.getPassword(), "mode", String.valueOf(mode.getMode()),
                "msg", statusMessage, "paid", PelroriaIM.isPaidApp() ? "1" : "0",
                "clientkey", PelroriaIM.getInstance().getLicense().getClientKey());
    }

    public void setStatusForAccounts(List<UserAccount> accts, Mode mode, String statusMessage)
            throws NetworkException {
        checkNetwork();
        for (UserAccount acct : accts) {
            runRequest("status", params(acct, "mode", String.valueOf(mode.getMode()), "msg", statusMessage));
        }
    }

    /** Signs one account out, or with null all of them and ends the session. */
    public void logout(final UserAccount acct) {
        if (sessionId == null) {
            removeAllLoggedInAccounts();
            return;
        }
        calls.execute(new LogoutTask(acct));
        if (acct == null) {
            calls.execute(new Runnable() {
                public void run() {
                    endSession();
                }
            });
        }
    }

    private List<UserAccount> onlineAccounts() {
        return User.getInstance().getAllOnlineUserAccounts();
    }

    public boolean isLoggedIn() {
        return !onlineAccounts().isEmpty();
    }

    public boolean isConnected() {
        return sessionId != null && poller != null;
    }

    /** The gateway's end token: every account is signed out and the session is over. */
    public void removeAllLoggedInAccounts() {
        if (stalePoller()) {
            return;
        }
        endSession();
        for (UserAccount acct : onlineAccounts()) {
            EventProcessor.addEvent(new ConnectionEvent(acct, false, null));
        }
    }

    /** Stops the session at the gateway's order; onStopped (may be null) runs afterwards. */
    public void stopServer(Runnable onStopped) {
        removeAllLoggedInAccounts();
        if (onStopped != null) {
            onStopped.run();
        }
    }

    /** The session failed: polling stops and the online accounts are reported disconnected. */
    public void stopOnError(Exception e) {
        if (stalePoller()) {
            return;
        }
        if (Log.errorEnabled()) {
            Log.e(LOG_TAG, "stopping on error", e);
        }
        endSession();
        List<UserAccount> accts = onlineAccounts();
        if (!accts.isEmpty()) {
            EventProcessor.addEvent(new AccountsDisconnectedOnErrorEvent(accts, new JTExceptionInfo(e)));
        }
    }

    /**
     * A poll answered with a bad code. When the gateway forgot the session, a new one is opened
     * and the online accounts sign in again (once, whether the poll or a request meets it first);
     * true if that was done.
     */
    public boolean tryReloginOnInvalidResponseCode(UnexpectedResponseCodeException e) {
        if (stalePoller()) {
            return false;
        }
        String current = sessionId;
        if (current != null && !current.equals(polledSession)) {
            return true; // a request has already replaced the session
        }
        if (e.getResponseCode() != UnexpectedResponseCodeException.SESSION_GONE) {
            return false;
        }
        try {
            replaceSession(polledSession);
            return true;
        } catch (Exception ex) {
            if (Log.errorEnabled()) {
                Log.e(LOG_TAG, "relogin failed", ex);
            }
            return false;
        }
    }

    public void setSessionTimeout(int seconds) {
        sessionTimeout = seconds;
    }

    public void addEvent(Object evt) {
        EventProcessor.addEvent(evt);
    }

    /** A request failed: the error goes to the screen that waits on requests. */
    public void fireExceptionOccured(JTExceptionInfo info) {
        NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_SETSTATUS_ERROR, this, info);
    }

    // ---- account properties, icon, points of presence

    public void setAccountProperty(UserAccount acct, String key, String value) throws NetworkException {
        checkNetwork();
        runRequest("property", params(acct, "n", key, "v", value));
    }

    /** Sets (jpeg) or clears (null) the account's icon; the callback gets the new icon hash. */
    public void setBuddyIconOnAccount(final UserAccount acct, final byte[] jpeg, final ProgressCallback cb)
            throws NetworkException {
        checkNetwork();
        calls.execute(new Runnable() {
            public void run() {
                try {
                    String data = jpeg == null ? "" : Base64.encodeToString(jpeg, Base64.NO_WRAP);
                    XmlPullParser p = callChecked("icon", params(acct, "data", data));
                    if (jpeg == null) { // cleared: the old picture is shown no more
                        ExternalImage.remove(acct.getIconCacheKey());
                        acct.removeExtendedProperty(Constants.PROPERTY_BUDDY_ICON_DATA);
                    }
                    completeOnMain(cb, true, p.getAttributeValue(null, "h"));
                } catch (Exception e) {
                    completeOnMain(cb, false, new JTExceptionInfo(e));
                }
            }
        });
    }

    /** Signs the account out of the location popId, or of every other location when it is "". */
    public void logoutMSNPoP(UserAccount acct, String popId) throws NetworkException {
        checkNetwork();
        runRequest("logoutpop", params(acct, "pop", popId));
    }

    // ---- messages, rooms, files

    public void sendMessage(UserAccount acct, String to, String text, InstantMessage msg) throws NetworkException {
        send(params(acct, "to", to, "text", text), msg);
    }

    public void sendChatRoomMessage(UserAccount acct, String room, String text, InstantMessage msg)
            throws NetworkException {
        send(params(acct, "room", room, "text", text), msg);
    }

    /** The message's state (sent or failed) comes back as a SendMessageStateEvent. */
    private void send(final Map<String, String> params, final InstantMessage msg) throws NetworkException {
        checkNetwork();
        calls.execute(new Runnable() {
            public void run() {
                try {
                    XmlPullParser p = callChecked("message", params);
                    if (msg != null) {
                        msg.setMessageNo(p.getAttributeValue(null, "id"));
                        EventProcessor.addEvent(new SendMessageStateEvent(msg,
                                InstantMessage.OutgoingMessageState.OutgoingMessageStateSent, null));
                    }
                } catch (Exception e) {
                    if (msg != null) {
                        EventProcessor.addEvent(new SendMessageStateEvent(msg,
                                InstantMessage.OutgoingMessageState.OutgoingMessageStateSendFailed, e));
                    }
                }
            }
        });
    }

    /**
     * Joins the room (on the server, for Jabber). The callback gets the ChatRoomEvent of the join,
     * which is also posted as an event.
     */
    public void startChatRoom(final UserAccount acct, final String room, final String server, final String password,
            final String nickname, final ProgressCallback cb) throws NetworkException {
        checkNetwork();
        calls.execute(new Runnable() {
            public void run() {
                try {
                    ChatRoomEvent evt = roomCall("joinroom", params(acct, "room", room, "server", server,
                            "password", password, "nick", nickname));
                    completeOnMain(cb, true, evt);
                } catch (Exception e) {
                    if (Log.errorEnabled()) {
                        Log.e(LOG_TAG, "joining " + room + " failed", e);
                    }
                    completeOnMain(cb, false, new JTExceptionInfo(e));
                }
            }
        });
    }

    private ChatRoomEvent roomCall(String method, Map<String, String> params) throws Exception {
        XmlPullParser p = callChecked(method, params);
        p.nextTag();
        ChatRoomEvent evt = ParserUtils.readChatRoomEvent(p);
        EventProcessor.addEvent(evt);
        return evt;
    }

    public void rejoinChatRoom(final UserAccount acct, final String room, final String password) throws NetworkException {
        checkNetwork();
        runCall("rejoin", new Task() {
            public void run() throws Exception {
                roomCall("joinroom", params(acct, "room", room, "password", password));
            }
        });
    }

    public void leaveChatRoom(final UserAccount acct, final String room) throws NetworkException {
        checkNetwork();
        runCall("leave", new Task() {
            public void run() throws Exception {
                roomCall("leaveroom", params(acct, "room", room));
            }
        });
    }

    public void inviteToChatRoom(UserAccount acct, String room, String buddy) throws NetworkException {
        checkNetwork();
        runRequest("invite", params(acct, "room", room, "to", buddy));
    }

    /** The link to an offered file: its token alone, with no session, so it can be handed on. */
    public String getFileUrl(String token) {
        String base = PelroriaParams.getInstance().getServerUrl();
        return base == null ? null : base + "file?tk=" + token;
    }

    /** The bytes of an offered file; call off the main thread. */
    public byte[] downloadFile(String token) throws NetworkException {
        try {
            Map<String, String> params = params(null, "s", sessionId, "tk", token);
            Packet p = HttpConnection.call(url("file"), params, true, 30000);
            p.validateResponseCodeOK();
            return p.getBody();
        } catch (UnexpectedResponseCodeException e) {
            throw new NetworkException("The file is no longer offered", e);
        } catch (IOException e) {
            throw new NetworkException("The file could not be fetched", e);
        }
    }

    // ---- licence

    /** Asks the gateway for a client key; the handler gets the answer. */
    public void requestClientKey(InvocationBasedPacketHandler handler, boolean async) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("device", PelroriaParams.getInstance().getDeviceID());
        params.put("paid", PelroriaIM.isPaidApp() ? "1" : "0");
        callSessionRequired("clientkey", params, handler, async);
    }

    /** Registers a licence key the user typed; the handler gets the answer. */
    public void register(String key, InvocationBasedPacketHandler handler, boolean async) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("key", key == null ? "" : key);
        callSessionRequired("register", params, handler, async);
    }
}
