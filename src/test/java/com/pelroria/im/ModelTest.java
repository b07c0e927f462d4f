/*
 * Checks the data model: accounts kept by the User singleton, accounts and chats reloaded after a
 * simulated restart, modes carried through an Intent parcel, and MSN points of presence.
 * restartModel clears User's static instance field, so the next getInstance builds a new model
 * from stored data. Objects from before the restart must be found again as different objects with
 * equal values, which proves they came from storage.
 */
package com.pelroria.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelroria.im.model.Chat;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.MSNPointOfPresence;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.StatusRow;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.server.ConnectionState;

import android.content.Intent;
import android.os.Parcel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /** Drops the in-memory model, as a new process would start without it. */
    private static void restartModel() throws Exception {
        // Relies on User keeping its singleton in a static field named "instance"; renaming that
        // field breaks these tests.
        java.lang.reflect.Field f = User.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void accountsAreCreatedFoundRenamedAndRemoved() {
        User user = User.getInstance();
        UserAccount alice = user.getOrCreateUserIMAccountFromService("aim", "Alice");
        assertEquals("aim", alice.getService());
        assertSame(alice, user.getUserAccountFromKey(alice.getKey()));
        assertSame(alice, user.getOrCreateUserIMAccountFromService(alice.getKey()));
        // Lookups by key and by service and name, including a differently cased name, all return
        // the same account.
        assertSame(alice, user.getOrCreateUserIMAccountFromService("aim", "alice"));

        // A rename, as AccountActivity does it: the old account goes, a new one takes the name.
        user.removeIMAccount(alice);
        UserAccount renamed = user.getOrCreateUserIMAccountFromService("aim", "Alicia");
        assertNull(user.getUserAccountFromKey(alice.getKey()));
        assertNotSame(alice, renamed);
        assertEquals(1, user.getAllUserAccountsAsList().size());
        assertFalse(user.isOnlineForIMAccounts());

        renamed.setMode(Mode.MODE_AWAY);
        assertEquals(1, user.getAllOnlineUserAccounts().size());
        // MODE_AWAY counts as online, for both the online list and isOnlineForIMAccounts.
        assertTrue(user.isOnlineForIMAccounts());

        user.removeIMAccount(renamed);
        assertEquals(0, user.getAllUserAccounts().length);
    }

    @Test
    public void accountAndSettingsSurviveRestart() throws Exception {
        UserAccount a = User.getInstance().getOrCreateUserIMAccountFromService("jabber", "me@example.org");
        a.setPassword("secret");
        a.setNickName("Work");
        a.setResourceName("phone");
        a.setPriority(5);
        a.setHost("127.0.0.1");
        a.setPort(5223);
        a.setLegacySSL(true);
        a.setProperty(Constants.PROPERTY_DISPLAYNAME, "Me");
        User.getInstance().getOrCreateUserIMAccountFromService("msn", "other@example.org");

        restartModel();
        List<UserAccount> accounts = User.getInstance().getAllUserAccountsAsList();
        assertEquals(2, accounts.size());
        UserAccount b = User.getInstance().getUserAccountFromKey(a.getKey());
        // After the restart the account is a new object, so every value below must have been
        // reloaded from storage.
        assertNotSame(a, b);
        assertTrue(b.isJabber());
        assertEquals("me@example.org", b.getUsername());
        assertEquals("secret", b.getPassword());
        assertEquals("Work", b.getNickname());
        assertEquals("phone", b.getResourceName());
        assertEquals(5, b.getPriority());
        assertEquals("127.0.0.1", b.getHost());
        assertEquals(5223, b.getPort());
        assertTrue(b.isLegacySSL());
        assertEquals("Me", b.getExtendedProperty(Constants.PROPERTY_DISPLAYNAME));
        // Online state is not restored; a reloaded account starts offline.
        assertFalse(b.isOnline());
    }

    @Test
    public void modeSurvivesAnIntentRoundTrip() {
        Intent intent = new Intent();
        intent.putExtra("MODE_SELECTED", Mode.MODE_BUSY);
        intent.putExtra("STATUS", new StatusRow(Mode.MODE_AWAY, "lunch", true));
        Parcel p = Parcel.obtain();
        // Writing to a Parcel and reading it back forces the extras to be serialized and
        // deserialized.
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent back = Intent.CREATOR.createFromParcel(p);
        p.recycle();

        // assertSame proves a deserialized mode is the same constant, so modes can be compared by
        // identity.
        assertSame(Mode.MODE_BUSY, back.getSerializableExtra("MODE_SELECTED"));
        assertSame(Mode.MODE_AWAY, ((StatusRow) back.getSerializableExtra("STATUS")).getMode());
    }

    @Test
    public void pointsOfPresenceAreParsedWithTheAppsOwnMarked() {
        // Saving "S2" as the connection state marks that point of presence as this app's.
        ConnectionState.saveConnectionState(new ConnectionState("S2"));
        List<MSNPointOfPresence> pops = MSNPointOfPresence.parse("S1=Laptop;S2=Phone;=nameless");
        // The entry with an empty id is dropped, leaving 2; entries keep their input order.
        assertEquals(2, pops.size());
        assertEquals("S1", pops.get(0).getId());
        assertEquals("Laptop", pops.get(0).getName());
        assertFalse(pops.get(0).isApp());
        assertTrue(pops.get(1).isApp());
        // null input gives an empty list.
        assertEquals(0, MSNPointOfPresence.parse(null).size());
    }

    @Test
    public void chatHistorySurvivesRestart() throws Exception {
        UserAccount me = User.getInstance().getOrCreateUserIMAccountFromService("yahoo", "me");
        Chat chat = User.getInstance().chatFromBuddyAccount(me.getOrCreateBuddy("bob"), true);
        chat.addMessage(new InstantMessage(chat.getUserAccount(), "bob", "first", false));
        chat.addMessage(new InstantMessage(chat.getUserAccount(), "bob", "second", true));
        String key = chat.getChatKey();

        restartModel();
        Chat again = User.getInstance().chatFromChatKey(key, false);
        List<InstantMessage> msgs = again.getMessages();
        assertEquals(2, msgs.size());
        assertEquals("first", msgs.get(0).getText());
        assertTrue(msgs.get(1).isOutgoing());
        // After reload both messages count as unread, the outgoing one included.
        assertEquals(2, again.getUnreadCount());
        again.markChatRead();
        assertEquals(0, again.getUnreadCount());
        // The reloaded chat's peer is the same object that the chat key finds as a buddy key.
        assertSame(again.getPeerAccount(), User.getInstance().getBuddyAccountFromKey(key));
    }
}
