/*
 * Stand-in for the IM gateway server that the app reaches over HTTP (the real one cannot be had).
 * A plain-Java HTTP server on a loopback port speaking the app's wire protocol: sessions with
 * long polls, sign-in and sign-out per account, presence and status, rosters (the accounts of one
 * service that have signed in here are each other's buddies), message relay, group chat rooms,
 * account properties, buddy icons, MSN points of presence, file offers and info items, and the
 * Graph calls of the Facebook stand-in (GET graph/...: a token for a user name, "me", its news
 * feed made of its fbim buddies' status messages, its picture); fbim signs in with that token. It makes
 * and grants no licence key: key requests and registrations are refused, and so is a paid build's
 * sign-in. Start: GatewayServer.start(port) in-process, or main [port]; system property
 * gateway.timeout sets the session timeout in seconds (default 300).
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class GatewayServer {

    /** A refused request: HTTP status, or (status 200) a call result with code, text and licence reason. */
    private static class Refusal extends Exception {
        final int status;
        final String code;
        final String reason;

        Refusal(int status, String code, String message, String reason) {
            super(message);
            this.status = status;
            this.code = code;
            this.reason = reason;
        }
    }

    private static class Session {
        String id;
        String device;
        boolean paid;
        long lastSeen = System.currentTimeMillis();
        int polling;
        boolean ended;
        final StringBuilder queue = new StringBuilder();
        /** Signed-in accounts with the key the client named each with. */
        final Map<Account, String> keys = new LinkedHashMap<Account, String>();
    }

    private static class Account {
        String service;
        String user;
        String password;
        int mode;
        String message = "";
        String iconHash = "";
        String iconData = "";
        final Map<String, String> properties = new LinkedHashMap<String, String>();
        final List<Session> sessions = new ArrayList<Session>();
    }

    private static class Room {
        String name;
        String password;
        final Map<Account, String> members = new LinkedHashMap<Account, String>();
    }

    private static class FileOffer {
        byte[] data;
        String mime;
        Account to;
    }

    private final Object lock = new Object();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Room> rooms = new HashMap<String, Room>();
    private final Map<String, FileOffer> files = new HashMap<String, FileOffer>();
    /** Facebook (Graph) users: id by user name, name by id, id by access token; posts {id, text, time}. */
    private final Map<String, String> fbIds = new HashMap<String, String>();
    private final Map<String, String> fbNames = new HashMap<String, String>();
    private final Map<String, String> fbTokens = new HashMap<String, String>();
    private final List<String[]> fbPosts = new ArrayList<String[]>();
    private final SecureRandom random = new SecureRandom();
    private final int timeout = Integer.getInteger("gateway.timeout", 300);
    private final HttpServer http;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> daemon(r, "gateway"));
    private final ScheduledExecutorService reaper = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "gateway-reaper"));
    private volatile boolean running = true;

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private GatewayServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.setExecutor(workers);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.start();
        reaper.scheduleWithFixedDelay(this::expireSessions, 1, 1, TimeUnit.SECONDS);
    }

    public static GatewayServer start(int port) throws IOException {
        return new GatewayServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        running = false;
        synchronized (lock) {
            lock.notifyAll();
        }
        http.stop(0);
        reaper.shutdownNow();
        workers.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        GatewayServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Gateway replacement on http://127.0.0.1:" + server.getPort() + "/");
        synchronized (server) {
            server.wait();
        }
    }

    // ---- HTTP

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "text/xml; charset=UTF-8";
        byte[] out;
        try {
            Map<String, String> q = params(ex);
            String method = ex.getRequestURI().getPath().substring(1);
            if ("file".equals(method)) {
                FileOffer f = file(q);
                out = f.data;
                type = f.mime;
            } else if (method.startsWith("graph/")) {
                type = "application/json; charset=UTF-8";
                out = graph(method.substring(6), q).getBytes("UTF-8");
            } else {
                out = ("<body r=\"0\"" + dispatch(method, q) + "</body>").getBytes("UTF-8");
            }
        } catch (Refusal r) {
            status = r.status;
            out = (type.startsWith("application/json") ? "{\"error\":{\"type\":\"OAuthException\",\"message\":" + json(r.getMessage()) + "}}"
                    : "<body r=\"" + esc(r.code) + "\" msg=\"" + esc(r.getMessage()) + "\""
                    + (r.reason != null ? " k=\"" + r.reason + "\"" : "") + "/>").getBytes("UTF-8");
        } catch (InterruptedException | RuntimeException e) {
            status = 500;
            out = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        for (String part : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static String need(Map<String, String> q, String name) throws Refusal {
        String v = q.get(name);
        if (v == null) {
            throw new Refusal(400, "400", "Missing parameter " + name, null);
        }
        return v;
    }

    private static Refusal refused(String code, String message) {
        return new Refusal(200, code, message, null);
    }

    /** The answer's attributes and children (after r="0"), starting with the rest of the start tag. */
    private String dispatch(String method, Map<String, String> q) throws Refusal, InterruptedException {
        if ("poll".equals(method)) {
            return ">" + poll(q);
        }
        synchronized (lock) {
            try {
                if ("session".equals(method)) {
                    return " s=\"" + openSession(q) + "\">";
                }
                Session s = session(q);
                switch (method) {
                    case "login": login(s, q); return ">";
                    case "status": status(s, q); return ">";
                    case "disconnect": return ">" + disconnect(s, q);
                    case "message": return message(s, q);
                    case "icon": return " h=\"" + icon(s, q) + "\">";
                    case "property": property(s, q); return ">";
                    case "logoutpop": logoutPop(s, q); return ">";
                    case "joinroom": return ">" + joinRoom(s, q);
                    case "leaveroom": return ">" + leaveRoom(s, q);
                    case "invite": invite(s, q); return ">";
                    case "sendfile": return " tk=\"" + sendFile(s, q) + "\">";
                    case "clientkey": throw refused("403", "No licence key can be issued");
                    case "register":
                        if (q.getOrDefault("key", "").trim().isEmpty()) {
                            throw refused("400", "Please enter a licence key");
                        }
                        throw refused("403", "This licence key is not valid");
                    default: throw new Refusal(404, "404", "Unknown method " + method, null);
                }
            } finally {
                lock.notifyAll();
            }
        }
    }

    // ---- sessions and polling

    private String openSession(Map<String, String> q) {
        Session s = new Session();
        s.id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        s.device = q.getOrDefault("device", "Unknown");
        s.paid = "1".equals(q.get("paid"));
        sessions.put(s.id, s);
        s.queue.append("<i n=\"timeout\">").append(timeout).append("</i><i n=\"ads\">").append(s.paid ? 0 : 1).append("</i>");
        return s.id;
    }

    private Session session(Map<String, String> q) throws Refusal {
        Session s = sessions.get(q.get("s"));
        if (s == null || s.ended) {
            throw new Refusal(410, "410", "Unknown session", null);
        }
        s.lastSeen = System.currentTimeMillis();
        return s;
    }

    private String poll(Map<String, String> q) throws Refusal, InterruptedException {
        synchronized (lock) {
            Session s = sessions.get(q.get("s"));
            if (s == null) {
                throw new Refusal(410, "410", "Unknown session", null);
            }
            long end = System.currentTimeMillis() + 1000L * Math.min(60, parseInt(q.get("w"), 20));
            s.polling++;
            try {
                long left;
                while (running && s.queue.length() == 0 && !s.ended && (left = end - System.currentTimeMillis()) > 0) {
                    lock.wait(left);
                }
            } finally {
                s.polling--;
                s.lastSeen = System.currentTimeMillis();
            }
            String events = s.queue.toString();
            s.queue.setLength(0);
            if (s.ended) {
                sessions.remove(s.id);
                return events + "<e/>";
            }
            return events.isEmpty() ? "<to/>" : events;
        }
    }

    private void expireSessions() {
        synchronized (lock) {
            long now = System.currentTimeMillis();
            for (Session s : new ArrayList<Session>(sessions.values())) {
                if (s.polling == 0 && now - s.lastSeen > timeout * 1000L) {
                    for (Account a : new ArrayList<Account>(s.keys.keySet())) {
                        signOut(s, a, null);
                    }
                    sessions.remove(s.id);
                }
            }
            lock.notifyAll();
        }
    }

    // ---- accounts and presence

    private static String id(String service, String user) {
        return service + ":" + user.toLowerCase();
    }

    /** The account this session signed in under the key in q. */
    private static Account signedIn(Session s, Map<String, String> q) throws Refusal {
        String key = need(q, "account");
        for (Map.Entry<Account, String> e : s.keys.entrySet()) {
            if (e.getValue().equals(key)) {
                return e.getKey();
            }
        }
        throw refused("notsignedin", key + " is not signed in");
    }

    private void login(Session s, Map<String, String> q) throws Refusal {
        String key = need(q, "account");
        String service = need(q, "service");
        String user = need(q, "user").trim();
        String password = q.getOrDefault("password", "");
        if (s.paid || "1".equals(q.get("paid"))) {
            boolean noKey = q.getOrDefault("clientkey", "").isEmpty();
            throw new Refusal(200, "401", noKey ? "A licence key is required to sign in" : "This licence key is not valid",
                    noKey ? "keyempty" : "keymismatch");
        }
        boolean fb = "fbim".equals(service);
        if (fb && !user.equals(fbTokens.get(password))) {
            s.queue.append(connTag(key, false, "Facebook did not accept the sign-in"));
            return;
        }
        Account a = accounts.get(id(service, user));
        if (a == null) {
            a = new Account();
            a.service = service;
            a.user = user;
            a.password = password;
            accounts.put(id(service, user), a);
            if (fb) {
                a.properties.put("displayName", fbNames.get(user));
            }
        } else if (!fb && !a.password.equals(password)) {
            s.queue.append(connTag(key, false, "Wrong password"));
            return;
        }
        int mode = parseInt(q.get("mode"), 1);
        a.mode = mode == 0 ? 1 : mode;
        a.message = q.getOrDefault("msg", "");
        if (!a.sessions.contains(s)) {
            a.sessions.add(s);
        }
        s.keys.put(a, key);
        post(a);
        s.queue.append(connTag(key, true, null)).append(statusTag(key, a));
        for (Map.Entry<String, String> p : a.properties.entrySet()) {
            s.queue.append(propertyTag(key, p.getKey(), p.getValue()));
        }
        for (Account b : buddies(a)) {
            s.queue.append(contactTag(key, b));
        }
        presenceChanged(a);
    }

    private List<Account> buddies(Account a) {
        List<Account> list = new ArrayList<Account>();
        for (Account b : accounts.values()) {
            if (b != a && b.service.equals(a.service)) {
                list.add(b);
            }
        }
        return list;
    }

    /** Tells the buddies' sessions about a, and a's sessions about its locations (msn). */
    private void presenceChanged(Account a) {
        for (Account b : buddies(a)) {
            for (Session t : b.sessions) {
                t.queue.append(contactTag(t.keys.get(b), a));
            }
        }
        if ("msn".equals(a.service)) {
            StringBuilder pops = new StringBuilder();
            for (Session t : a.sessions) {
                pops.append(pops.length() > 0 ? ";" : "").append(t.id).append('=').append(t.device);
            }
            for (Session t : a.sessions) {
                t.queue.append(propertyTag(t.keys.get(a), "PointsOfPresence", pops.toString()));
            }
        }
    }

    private void status(Session s, Map<String, String> q) throws Refusal {
        Account a = signedIn(s, q);
        a.mode = parseInt(q.get("mode"), a.mode);
        a.message = q.getOrDefault("msg", "");
        post(a);
        for (Session t : a.sessions) {
            t.queue.append(statusTag(t.keys.get(a), a));
        }
        presenceChanged(a);
    }

    private String disconnect(Session s, Map<String, String> q) throws Refusal {
        List<Account> out = new ArrayList<Account>();
        boolean all = "true".equals(q.get("all"));
        if (all) {
            out.addAll(s.keys.keySet());
        } else {
            out.add(signedIn(s, q));
        }
        StringBuilder answer = new StringBuilder();
        for (Account a : out) {
            answer.append(connTag(s.keys.get(a), false, null));
            signOut(s, a, null);
        }
        if (all) {
            s.ended = true;
        }
        return answer.toString();
    }

    /** Takes a off session s; with error, s is told why. Offline when no session is left. */
    private void signOut(Session s, Account a, String error) {
        String key = s.keys.remove(a);
        a.sessions.remove(s);
        if (error != null) {
            s.queue.append(connTag(key, false, error));
        }
        if (a.sessions.isEmpty()) {
            a.mode = 0;
            for (Room room : new ArrayList<Room>(rooms.values())) {
                if (room.members.containsKey(a)) {
                    leave(room, a);
                }
            }
        }
        presenceChanged(a);
    }

    private String message(Session s, Map<String, String> q) throws Refusal {
        Account a = signedIn(s, q);
        String text = need(q, "text");
        String msgId = Long.toHexString(random.nextLong());
        long now = System.currentTimeMillis();
        String roomName = q.get("room");
        if (roomName != null) {
            Room room = rooms.get(roomKey(a, roomName));
            if (room == null || !room.members.containsKey(a)) {
                throw refused("notinroom", "You are not in " + roomName);
            }
            for (Account m : room.members.keySet()) {
                if (m != a) {
                    deliver(m, k -> "<m a=\"" + k + "\" f=\"" + esc(room.members.get(a)) + "\" r=\"" + esc(room.name)
                            + "\" id=\"" + msgId + "\" ts=\"" + now + "\">" + esc(text) + "</m>");
                }
            }
        } else {
            Account b = online(a.service, need(q, "to"));
            deliver(b, k -> "<m a=\"" + k + "\" f=\"" + esc(a.user) + "\" id=\"" + msgId + "\" ts=\"" + now + "\">" + esc(text) + "</m>");
        }
        return " id=\"" + msgId + "\" t=\"" + now + "\">";
    }

    private Account online(String service, String user) throws Refusal {
        Account b = accounts.get(id(service, user.trim()));
        if (b == null || b.sessions.isEmpty()) {
            throw refused("offline", user + " is not online");
        }
        return b;
    }

    /** Queues the tag made for each session of b from the account key that session uses. */
    private static void deliver(Account b, Function<String, String> tag) {
        for (Session t : b.sessions) {
            t.queue.append(tag.apply(esc(t.keys.get(b))));
        }
    }

    private String icon(Session s, Map<String, String> q) throws Refusal {
        Account a = signedIn(s, q);
        a.iconData = q.getOrDefault("data", "");
        a.iconHash = a.iconData.isEmpty() ? "" : sha1(a.iconData);
        for (Account b : buddies(a)) {
            deliver(b, k -> "<bi a=\"" + k + "\" u=\"" + esc(a.user) + "\" h=\"" + a.iconHash + "\">" + a.iconData + "</bi>");
        }
        return a.iconHash;
    }

    private void property(Session s, Map<String, String> q) throws Refusal {
        Account a = signedIn(s, q);
        String name = need(q, "n");
        String value = q.getOrDefault("v", "");
        a.properties.put(name, value);
        for (Session t : a.sessions) {
            t.queue.append(propertyTag(t.keys.get(a), name, value));
        }
        if ("displayName".equals(name)) {
            presenceChanged(a);
        }
    }

    private void logoutPop(Session s, Map<String, String> q) throws Refusal {
        Account a = signedIn(s, q);
        String pop = q.getOrDefault("pop", "");
        for (Session t : new ArrayList<Session>(a.sessions)) {
            if (pop.isEmpty() ? t != s : t.id.equals(pop)) {
                signOut(t, a, "Signed out from another location");
            }
        }
    }

    // ---- rooms

    private static String roomKey(Account a, String roomId) {
        return a.service + "/" + roomId.toLowerCase();
    }

    private String joinRoom(Session s, Map<String, String> q) throws Refusal {
        Account a = signedIn(s, q);
        String name = need(q, "room").trim();
        String server = q.getOrDefault("server", "").trim();
        if (name.isEmpty()) {
            throw refused("badroom", "No room name was given");
        }
        String roomId = server.isEmpty() ? name : name + "@" + server;
        String password = q.getOrDefault("password", "");
        Room room = rooms.get(roomKey(a, roomId));
        if (room == null) {
            room = new Room();
            room.name = roomId;
            room.password = password;
            rooms.put(roomKey(a, roomId), room);
        } else if (!room.password.isEmpty() && !room.password.equals(password)) {
            throw refused("badpassword", "Wrong password for " + roomId);
        }
        if (!room.members.containsKey(a)) {
            String nick = q.getOrDefault("nick", "").trim();
            String member = nick.isEmpty() ? a.user : nick;
            Room joined = room;
            room.members.put(a, member);
            for (Account m : room.members.keySet()) {
                if (m != a) {
                    deliver(m, k -> roomTag(k, joined, "joined", member));
                }
            }
        }
        return roomTag(esc(s.keys.get(a)), room, "selfjoined", String.join(",", room.members.values()));
    }

    private String leaveRoom(Session s, Map<String, String> q) throws Refusal {
        Account a = signedIn(s, q);
        String roomId = need(q, "room");
        Room room = rooms.get(roomKey(a, roomId));
        if (room != null && room.members.containsKey(a)) {
            leave(room, a);
        }
        return "<re a=\"" + esc(s.keys.get(a)) + "\" r=\"" + esc(room != null ? room.name : roomId) + "\" t=\"selfleft\" ts=\""
                + System.currentTimeMillis() + "\"/>";
    }

    private void leave(Room room, Account a) {
        String nick = room.members.remove(a);
        for (Account m : room.members.keySet()) {
            deliver(m, k -> roomTag(k, room, "left", nick));
        }
        if (room.members.isEmpty()) {
            rooms.values().remove(room);
        }
    }

    private static String roomTag(String key, Room room, String type, String names) {
        return "<re a=\"" + key + "\" r=\"" + esc(room.name) + "\" t=\"" + type + "\" ts=\"" + System.currentTimeMillis() + "\">"
                + esc(names) + "</re>";
    }

    private void invite(Session s, Map<String, String> q) throws Refusal {
        Account a = signedIn(s, q);
        String roomId = need(q, "room");
        Room room = rooms.get(roomKey(a, roomId));
        if (room == null || !room.members.containsKey(a)) {
            throw refused("notinroom", "You are not in " + roomId);
        }
        for (String name : need(q, "to").split(",")) {
            Account b = online(a.service, name);
            deliver(b, k -> "<ri a=\"" + k + "\" r=\"" + esc(room.name) + "\" f=\"" + esc(a.user) + "\"/>");
        }
    }

    // ---- files

    private String sendFile(Session s, Map<String, String> q) throws Refusal {
        Account a = signedIn(s, q);
        FileOffer f = new FileOffer();
        f.to = online(a.service, need(q, "to"));
        f.mime = q.getOrDefault("mime", "application/octet-stream");
        try {
            f.data = Base64.getDecoder().decode(need(q, "data"));
        } catch (IllegalArgumentException e) {
            throw refused("baddata", "The file data is not base64");
        }
        String token = Long.toHexString(random.nextLong());
        String name = need(q, "name");
        files.put(token, f);
        deliver(f.to, k -> "<ft a=\"" + k + "\" f=\"" + esc(a.user) + "\" n=\"" + esc(name) + "\" l=\"" + f.data.length
                + "\" mt=\"" + esc(f.mime) + "\" tk=\"" + token + "\"/>");
        return token;
    }

    /** An offered file's bytes: for a session where its recipient is signed in, or by its link (the token alone). */
    private FileOffer file(Map<String, String> q) throws Refusal {
        synchronized (lock) {
            FileOffer f = files.get(q.get("tk"));
            if (f == null || q.containsKey("s") && !session(q).keys.containsKey(f.to)) {
                throw new Refusal(404, "404", "No such file", null);
            }
            return f;
        }
    }

    // ---- Graph calls of the Facebook stand-in

    /** A token for a user name, and with a token: "me", its news feed, its picture. */
    private String graph(String path, Map<String, String> q) throws Refusal {
        synchronized (lock) {
            if ("oauth/access_token".equals(path)) {
                String name = q.getOrDefault("user", "").trim();
                if (name.isEmpty()) {
                    throw new Refusal(400, "400", "Please enter your email or user name", null);
                }
                // Any non-empty user name gets a fresh token here, and no password, app id or app
                // secret is checked. Each call for the same name issues one more valid token. The
                // Facebook Graph API's token endpoint, unlike this stub, requires the app's
                // credentials.
                String uid = fbIds.computeIfAbsent(name.toLowerCase(), n -> String.valueOf(100001 + fbIds.size()));
                fbNames.putIfAbsent(uid, name);
                String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                fbTokens.put(token, uid);
                return "{\"access_token\":\"" + token + "\",\"expires_in\":0}";
            }
            String uid = fbTokens.get(q.get("access_token"));
            if (uid == null) {
                throw new Refusal(400, "400", "Invalid OAuth access token", null);
            }
            switch (path) {
                case "me":
                    return "{\"id\":\"" + uid + "\",\"name\":" + json(fbNames.get(uid)) + ",\"username\":"
                            + json(fbNames.get(uid).toLowerCase()) + "}";
                case "me/home":
                    StringBuilder data = new StringBuilder();
                    // The feed is made only from status messages that other fbim accounts set
                    // through this server, newest first. It is not the Graph news feed with its
                    // posts from friends and pages.
                    for (int i = fbPosts.size() - 1; i >= 0; i--) {
                        String[] p = fbPosts.get(i);
                        if (!p[0].equals(uid)) {
                            data.append(data.length() > 0 ? "," : "").append("{\"id\":\"").append(p[0]).append('_').append(i)
                                    .append("\",\"from\":{\"id\":\"").append(p[0]).append("\",\"name\":").append(json(fbNames.get(p[0])))
                                    .append("},\"message\":").append(json(p[1])).append(",\"created_time\":\"").append(p[2]).append("\"}");
                        }
                    }
                    return "{\"data\":[" + data + "]}";
                case "me/picture":
                    Account a = accounts.get(id("fbim", uid));
                    boolean none = a == null || a.iconData.isEmpty();
                    // The picture comes back inline as a "jpeg" string inside JSON and never as a
                    // redirect. The Graph API's picture edge, unlike this stub, redirects to the
                    // image by default, and with redirect=false it gives a url under data.
                    return "{\"data\":{\"is_silhouette\":" + none + (none ? "" : ",\"jpeg\":" + json(a.iconData)) + "}}";
                default:
                    throw new Refusal(404, "404", "Unknown Graph path " + path, null);
            }
        }
    }

    /** A Facebook user's new status message is a post in its buddies' feeds. */
    private void post(Account a) {
        if (!"fbim".equals(a.service) || a.message.isEmpty()) {
            return;
        }
        for (int i = fbPosts.size() - 1; i >= 0; i--) {
            if (fbPosts.get(i)[0].equals(a.user)) {
                if (fbPosts.get(i)[1].equals(a.message)) {
                    return;
                }
                break;
            }
        }
        fbPosts.add(new String[] {a.user, a.message, java.time.Instant.now().toString()});
    }

    private static String json(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : (s == null ? "" : s).toCharArray()) {
            if (ch == '"' || ch == '\\') {
                out.append('\\').append(ch);
            } else if (ch < ' ') {
                out.append(String.format("\\u%04x", (int) ch));
            } else {
                out.append(ch);
            }
        }
        return out.append('"').toString();
    }

    // ---- tags

    private static String connTag(String key, boolean connected, String error) {
        return "<cn a=\"" + esc(key) + "\" c=\"" + (connected ? 1 : 0) + "\"" + (error != null ? " e=\"" + esc(error) + "\"" : "") + "/>";
    }

    private static String statusTag(String key, Account a) {
        return "<s a=\"" + esc(key) + "\" m=\"" + a.mode + "\">" + esc(a.message) + "</s>";
    }

    private static String propertyTag(String key, String name, String value) {
        return "<ap a=\"" + esc(key) + "\" n=\"" + esc(name) + "\">" + esc(value) + "</ap>";
    }

    private static String contactTag(String key, Account b) {
        StringBuilder c = new StringBuilder("<c a=\"").append(esc(key)).append("\" u=\"").append(esc(b.user)).append('"');
        String display = b.properties.get("displayName");
        if (display != null) {
            c.append(" n=\"").append(esc(display)).append('"');
        }
        c.append(" m=\"").append(b.sessions.isEmpty() ? 0 : b.mode).append("\">").append(esc(b.sessions.isEmpty() ? "" : b.message));
        if (!b.iconHash.isEmpty()) {
            c.append("<p n=\"buddyIconHash\">").append(b.iconHash).append("</p><p n=\"buddyIconData\">").append(b.iconData).append("</p>");
        }
        return c.append("</c>").toString();
    }

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\n': out.append("&#10;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    private static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String sha1(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
