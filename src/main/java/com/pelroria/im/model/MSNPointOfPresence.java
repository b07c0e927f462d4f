package com.pelroria.im.model;

import com.pelroria.im.network.server.ConnectionState;

import java.util.ArrayList;

/**
 * One place an MSN account is signed in from. The PointsOfPresence property lists them as
 * "ID=NAME;ID=NAME", the id being the gateway session; the entry of this app's own session is
 * the app's.
 */
public class MSNPointOfPresence {
    private final String id;
    private final String name;
    private final boolean app;

    public MSNPointOfPresence(String id, String name, boolean app) {
        this.id = id;
        this.name = name;
        this.app = app;
    }

    /** Never null; entries without an id are skipped. */
    public static ArrayList<MSNPointOfPresence> parse(String popData) {
        ArrayList<MSNPointOfPresence> list = new ArrayList<MSNPointOfPresence>();
        if (popData == null) return list;
        String own = ConnectionState.loadConnectionState().getSessionId();
        for (String entry : popData.split(";")) {
            int eq = entry.indexOf('=');
            String id = (eq < 0 ? entry : entry.substring(0, eq)).trim();
            if (id.length() == 0) continue;
            list.add(new MSNPointOfPresence(id, eq < 0 ? id : entry.substring(eq + 1), id.equals(own)));
        }
        return list;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public boolean isApp() { return app; }
}
