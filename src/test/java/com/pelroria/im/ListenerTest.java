/*
 * Checks how events fed through EventProcessor change the model and which notifications they post.
 * setUp registers one recorder for every notification type, and creates an aim account. The event
 * helper clears the record, adds the event, then waits for the background worker and idles the
 * main looper so queued deliveries land. last then picks the latest notification of a type for the
 * assertions. Each test runs a scenario in order, so later events depend on the state earlier ones
 * left.
 */
package com.pelroria.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelroria.im.events.SendMessageStateEvent;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.ChatRoomEvent;
import com.pelroria.im.model.ChatRoomEventItemDerived;
import com.pelroria.im.model.GroupChat;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.ConnectionEvent;
import com.pelroria.im.network.JTExceptionInfo;
import com.pelroria.im.network.server.EventProcessor;
import com.pelroria.im.persist.Persist;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Events go in through EventProcessor, to the listener PelroriaIM registers at start. */
@RunWith(RobolectricTestRunner.class)
public class ListenerTest {
    /**
     * Every delivered notification in arrival order; cleared before each event so assertions see
     * only that event's output.
     */
    private final List<LocalNotification> posted = new ArrayList<LocalNotification>();
    private UserAccount me;

    @Before
    public void setUp() {
        for (Notifiable.Type t : Notifiable.Type.values()) {
            // A recorder with a null sender filter, registered for every type, so nothing posted
            // is missed.
            NotificationCenter.register(t, null, posted::add);
        }
        me = User.getInstance().getOrCreateUserIMAccountFromService("aim", "me");
    }

    /** Hands the event to the app and waits until it is handled and its notifications delivered. */
    private void event(Object evt) throws Exception {
        posted.clear();
        EventProcessor.addEvent(evt);
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued after the event; the worker runs tasks one at a time in order,
        // so it counts down only after earlier queued work is done.
        PelroriaIM.getInstance().runOnBackgroundThread(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Notifications posted from the worker wait on the main looper until this idle delivers
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the latest recorded notification of the type, failing with "<type> posted" when
     * there is none.
     */
    private LocalNotification last(Notifiable.Type type) {
        LocalNotification found = null;
        for (LocalNotification n : posted) {
            if (n.is(type)) found = n;
        }
        assertNotNull(type + " posted", found);
        return found;
    }

    @Test
    public void accountBuddiesAndMessagesAreKeptUpToDate() throws Exception {
        event(new ConnectionEvent(me, true, null));
        assertTrue(me.isOnline());
        // Going online posts ACCOUNTS_DATA_CHANGED with the account as its data.
        assertSame(me, last(Notifiable.Type.ACCOUNTS_DATA_CHANGED).getData());

        BuddyAccount parsed = new BuddyAccount(me, "bob");
        parsed.setMode(Mode.MODE_AVAILABLE);
        parsed.setStatusMessage("here");
        event(new BuddyAccount[] { parsed });
        BuddyAccount bob = me.getBuddy("bob");
        // A parsed buddy is merged into a buddy the model owns, not stored itself, and
        // notifications name the model's buddy.
        assertNotSame(parsed, bob);
        assertSame(bob, last(Notifiable.Type.NOTIFICATION_BUDDY_STATE_CHANGE).getSender());
        assertEquals("here", bob.getStatusMessage());

        BuddyAccount away = new BuddyAccount(me, "bob");
        away.setMode(Mode.MODE_AWAY);
        event(new BuddyAccount[] { away });
        // A second update for the same name changes the existing buddy in place rather than
        // replacing it.
        assertSame(bob, me.getBuddy("bob"));
        assertSame(Mode.MODE_AWAY, bob.getMode());

        InstantMessage im = new InstantMessage(me, "bob", "hello", false);
        event(im);
        // create is false, so this only finds the chat the incoming message opened.
        Chat chat = User.getInstance().chatFromBuddyAccount(bob, false);
        LocalNotification note = last(Notifiable.Type.NOTIFICATION_CHAT_MESSAGE_POSTED);
        assertSame(chat, note.getSender());
        assertSame(im, note.getData());
        // The message was also stored and can be read back by id.
        assertEquals("hello", ((InstantMessage) Persist.selectByID("message", im.getId())).getText());

        InstantMessage out = new InstantMessage(me, "bob", "bye", true);
        chat.addMessage(out);
        event(new SendMessageStateEvent(out, InstantMessage.OutgoingMessageState.OutgoingMessageStateSent, null));
        // A state event updates the stored copy of the outgoing message.
        assertSame(InstantMessage.OutgoingMessageState.OutgoingMessageStateSent,
                ((InstantMessage) Persist.selectByID("message", out.getId())).getOutgoingMessageState());

        // A disconnect with an error: offline with its buddies, the error as the data.
        event(new ConnectionEvent(me, false, new JTExceptionInfo("Wrong password")));
        assertFalse(me.isOnline());
        assertFalse(bob.isOnline());
        assertSame(bob, last(Notifiable.Type.NOTIFICATION_BUDDY_STATE_CHANGE).getSender());
        assertTrue(last(Notifiable.Type.ACCOUNTS_DATA_CHANGED).getData() instanceof JTExceptionInfo);

        // A failed sign-in of an offline account: only the error, which SetStatusActivity shows.
        event(new ConnectionEvent(me, false, new JTExceptionInfo("Wrong password")));
        // Exactly one notification: the account was already offline, so no buddy changes are
        // posted, only the error.
        assertEquals(1, posted.size());
        assertTrue(last(Notifiable.Type.ACCOUNTS_DATA_CHANGED).getData() instanceof JTExceptionInfo);
    }

    @Test
    public void roomEventsTrackWhoIsInTheRoom() throws Exception {
        event(new ConnectionEvent(me, true, null));
        ChatRoomEvent join = new ChatRoomEvent(me, "lobby", ChatRoomEvent.TYPE_SELF_JOINED);
        join.addUserName("ann");
        join.addUserName("me");
        event(join);
        GroupChat room = User.getInstance().chatFromRoomAndUserAccountCreateIfNotExists("lobby", me);
        // The self-joined event with two names marks the room as joined; the later count of 2
        // after one more join shows the account's own name is not counted as a participant.
        assertTrue(room.isInRoom());
        ChatRoomEvent ben = new ChatRoomEvent(me, "lobby", ChatRoomEvent.TYPE_JOINED);
        ben.addUserName("ben");
        event(ben);
        assertEquals(2, room.getChatParticipants().size());
        ChatRoomEvent leave = new ChatRoomEvent(me, "lobby", ChatRoomEvent.TYPE_LEFT);
        leave.addUserName("ben");
        event(leave);
        assertEquals(1, room.getChatParticipants().size());
        // A user who leaves moves to the list of those no longer in the chat.
        assertEquals("ben", room.getParticipantsNoLongerInChat().get(0).getUsername());
        LocalNotification note = last(Notifiable.Type.NOTIFICATION_CHAT_ROOM_EVENT);
        assertSame(room, note.getSender());
        // The leave is posted as a room event whose data is a derived item reading "<name> left
        // the room", followed by a state change for the room.
        assertEquals("ben left the room", ((ChatRoomEventItemDerived) note.getData()).getText());
        assertSame(room, last(Notifiable.Type.NOTIFICATION_CHAT_ROOM_STATE_CHANGE).getSender());

        event(new ChatRoomEvent(me, "lobby", ChatRoomEvent.TYPE_SELF_LEFT));
        assertFalse(room.isInRoom());
        assertTrue(room.isRejoinAvailable());
        // Leaving oneself keeps the room for rejoining and moves the remaining participant to the
        // no-longer list too, so it holds 2.
        assertEquals(2, room.getParticipantsNoLongerInChat().size());
    }
}
