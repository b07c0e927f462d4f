package com.pelroria.im.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.storage.MessageDataSource;
import com.pelroria.im.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The one holder of the user's accounts (with their buddies), open chats and feed items. The
 * accounts are kept in the app's preferences and the chats in the database, so both survive a
 * restart; one instance per running app.
 */
public class User {
    private static final String LOG_TAG = "User";
    private static final String PREFS_NAME = "accounts";
    private static final String PREF_ACCOUNTS = "accounts";

    private static User instance;

    private final PelroriaIM app;
    private final Map<String, UserAccount> accounts = new LinkedHashMap<String, UserAccount>();
    private Map<String, Chat> chats;
    private final List<JSONObject> feedItems = new ArrayList<JSONObject>();

    private User(PelroriaIM app) {
        this.app = app;
    }

    public static synchronized User getInstance() {
        PelroriaIM app = PelroriaIM.getInstance();
        if (instance == null || instance.app != app) {
            instance = new User(app);
            instance.loadAccounts();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void loadAccounts() {
        try {
            JSONArray arr = new JSONArray(prefs().getString(PREF_ACCOUNTS, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                UserAccount a = UserAccount.fromJson(arr.getJSONObject(i));
                accounts.put(a.getKey(), a);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "unreadable saved accounts", e);
        }
    }

    /** Writes every account and its settings to the preferences. */
    public synchronized void saveAccounts() {
        JSONArray arr = new JSONArray();
        try {
            for (UserAccount a : accounts.values()) arr.put(a.toJson());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "cannot save accounts", e);
            return;
        }
        prefs().edit().putString(PREF_ACCOUNTS, arr.toString()).commit();
    }

    public synchronized ArrayList<UserAccount> getAllUserAccountsAsList() {
        return new ArrayList<UserAccount>(accounts.values());
    }

    public synchronized UserAccount[] getAllUserAccounts() {
        return accounts.values().toArray(new UserAccount[accounts.size()]);
    }

    public synchronized List<UserAccount> getAllOnlineUserAccounts() {
        List<UserAccount> list = new ArrayList<UserAccount>();
        for (UserAccount a : accounts.values()) {
            if (a.isOnline()) list.add(a);
        }
        return list;
    }

    public boolean isOnlineForIMAccounts() {
        return !getAllOnlineUserAccounts().isEmpty();
    }

    public synchronized UserAccount getUserAccountFromKey(String key) {
        return key == null ? null : accounts.get(key);
    }

    public UserAccount getIMAccountFromKey(String key) {
        return getUserAccountFromKey(key);
    }

    /** The account with this key ("service:username"), created and saved if there is none. */
    public UserAccount getOrCreateUserIMAccountFromService(String key) {
        int colon = key.indexOf(':');
        return getOrCreateUserIMAccountFromService(key.substring(0, colon), key.substring(colon + 1));
    }

    public synchronized UserAccount getOrCreateUserIMAccountFromService(String service, String userName) {
        String key = UserAccount.makeKey(service, userName);
        UserAccount a = accounts.get(key);
        if (a == null) {
            a = new UserAccount(service, userName);
            accounts.put(key, a);
            saveAccounts();
        }
        return a;
    }

    /** Forgets the account, its buddies and its open chats. */
    public void removeIMAccount(UserAccount account) {
        synchronized (this) {
            if (accounts.remove(account.getKey()) == null) return;
            saveAccounts();
        }
        for (Chat c : getAllChats()) {
            if (c.getUserAccount() == account) c.close();
        }
    }

    /** The Facebook account of the Facebook build (the first fbim account), or null. */
    public synchronized UserAccount getFacebookAppUserAccount() {
        for (UserAccount a : accounts.values()) {
            if (a.isFBIM()) return a;
        }
        return null;
    }

    /** The model's buddy with this key ("service:user/buddy"), or null. */
    public BuddyAccount getBuddyAccountFromKey(String key) {
        int slash = key == null ? -1 : key.indexOf('/');
        if (slash < 0) return null;
        UserAccount a = getUserAccountFromKey(key.substring(0, slash));
        return a == null ? null : a.getBuddy(key.substring(slash + 1));
    }

    private synchronized Map<String, Chat> chats() {
        if (chats == null) {
            chats = new LinkedHashMap<String, Chat>();
            for (Chat c : MessageDataSource.loadActiveChats()) chats.put(c.getChatKey(), c);
        }
        return chats;
    }

    /** Open chats, the most recent first. */
    public synchronized List<Chat> getAllChats() {
        List<Chat> list = new ArrayList<Chat>(chats().values());
        java.util.Collections.sort(list, (x, y) -> Long.compare(y.getLastMessageTime(), x.getLastMessageTime()));
        return list;
    }

    synchronized void removeChat(Chat chat) {
        chats().remove(chat.getChatKey());
    }

    /**
     * The open chat with this key: a buddy key for a one-to-one chat, GroupChat.makeKey for a room.
     * With create, a chat of a known account is opened if there is none.
     */
    public synchronized Chat chatFromChatKey(String key, boolean create) {
        Chat chat = chats().get(key);
        if (chat == null && create && key != null) {
            chat = makeChat(key);
            if (chat != null) chats().put(key, chat);
        }
        return chat;
    }

    /** A chat object for a key, of a known account, or null (also used when reading the Chat table). */
    public Chat makeChat(String key) {
        boolean room = key.startsWith("room:");
        String k = room ? key.substring(5) : key;
        int slash = k.indexOf('/');
        if (slash < 0) return null;
        UserAccount a = getUserAccountFromKey(k.substring(0, slash));
        if (a == null) return null;
        String name = k.substring(slash + 1);
        return room ? new GroupChat(a, name) : new Chat(a, a.getOrCreateBuddy(name));
    }

    public Chat chatFromBuddyAccount(BuddyAccount buddy, boolean create) {
        return chatFromChatKey(buddy.getKey(), create);
    }

    public synchronized GroupChat chatFromRoomAndUserAccountCreateIfNotExists(String roomName, UserAccount account) {
        return (GroupChat) chatFromChatKey(GroupChat.makeKey(account, roomName), true);
    }

    public void addFeedItem(JSONObject item) {
        if (item == null) return;
        synchronized (feedItems) {
            feedItems.add(item);
        }
    }

    public void clearFeedItems() {
        synchronized (feedItems) {
            feedItems.clear();
        }
    }

    public List<JSONObject> getFeedItems() {
        synchronized (feedItems) {
            return new ArrayList<JSONObject>(feedItems);
        }
    }
}
