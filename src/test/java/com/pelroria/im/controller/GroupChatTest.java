/*
 * Covers joining a group chat through the join form, talking in the room, and the room info
 * screen, against the gateway that GatewayScreenTest provides. form fills in and submits the join
 * form without waiting, so its validation dialogs can be read at once. join waits for the form to
 * close and resolves the chat key handed to the chat screen. last turns a chat's newest message
 * into one "in "/"out " string that await conditions can compare.
 */
package com.pelroria.im.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroria.im.R;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.GroupChat;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.view.ChatView;
import com.pelroria.im.view.MessageItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest extends GatewayScreenTest {

    /**
     * Fills room and server by view id and presses the button with a null view; nothing is awaited
     * here, so an invalid entry can be checked right after through its dialog.
     */
    private static GroupChatJoinActivity form(UserAccount acct, String room, String server) {
        GroupChatJoinActivity a = launch(GroupChatJoinActivity.class, new Intent().putExtra("ACCTKEY", acct.getKey()));
        ((TextView) a.findViewById(R.id.chatroom)).setText(room);
        ((TextView) a.findViewById(R.id.server)).setText(server);
        a.buttonClick(null);
        return a;
    }

    /** Joins through the form and returns the room the chat screen is opened on. */
    private static GroupChat join(UserAccount acct, String room, String server) throws Exception {
        GroupChatJoinActivity a = form(acct, room, server);
        // The form finishes once it has handed over to the chat screen, so the started
        // ChatActivity intent is read only after this wait.
        await("chat screen", a::isFinishing);
        Intent chat = started(ChatActivity.class);
        // The chat screen's CHAT_KEY extra is resolved back to the model object; the cast expects
        // the key to name a room.
        return (GroupChat) User.getInstance().chatFromChatKey(chat.getStringExtra("CHAT_KEY"), false);
    }

    @Test
    public void joinFormChecksRoomAndJabberServer() throws Exception {
        UserAccount alice = signIn("jabber", "alice")[0];
        UserAccount carol = signIn("aim", "carol")[0];

        // Each empty field is reported by its own dialog and nothing is joined; the other field is
        // filled each time, so only the empty one is judged.
        form(alice, "", "conf");
        assertEquals("Please enter a chat room name.", dialogMessage());
        form(alice, "team", "");
        assertEquals("Please enter a server.", dialogMessage());
        // For Jabber the room name is room and server joined by '@': "team" and "conf" give
        // "team@conf".
        assertEquals("team@conf", join(alice, "team", "conf").getRoomName());

        // An AIM account has no server row and joins by room name alone.
        GroupChatJoinActivity a = launch(GroupChatJoinActivity.class, new Intent().putExtra("ACCTKEY", carol.getKey()));
        assertEquals(View.GONE, a.findViewById(R.id.serverRow).getVisibility());
        // The empty server is accepted here because AIM does not use it, so the name stays plain
        // "lobby".
        GroupChat lobby = join(carol, "lobby", "");
        assertEquals("lobby", lobby.getRoomName());
        assertTrue(lobby.isInRoom());

        // bob, on another client, made a room that takes a password; the form sends the one typed.
        new Peer("Desk").login("jabber", "bob", "pw", 1, "").call("joinroom", "room", "vault", "server", "conf", "password", "sesame");
        GroupChatJoinActivity vault = launch(GroupChatJoinActivity.class, new Intent().putExtra("ACCTKEY", alice.getKey()));
        ((TextView) vault.findViewById(R.id.chatroom)).setText("vault");
        ((TextView) vault.findViewById(R.id.server)).setText("conf");
        ((TextView) vault.findViewById(R.id.password)).setText("sesame");
        // The password field is sent along with room and server; the form finishing proves the
        // password-protected room was joined.
        vault.buttonClick(null);
        await("alice in the vault", vault::isFinishing);
    }

    @Test
    public void roomOpensInTheChatAndMessagesGoBothWays() throws Exception {
        UserAccount[] a = signIn("jabber", "alice", "bob");
        GroupChat aliceRoom = join(a[0], "team", "conf");
        GroupChat bobRoom = join(a[1], "team", "conf");

        // Participants exclude the viewer, so one entry means bob has arrived; sending before this
        // would risk bob missing the message.
        await("bob in alice's room", () -> aliceRoom.getChatParticipants().size() == 1);
        ChatActivity chat = launch(ChatActivity.class, new Intent().putExtra("CHAT_KEY", aliceRoom.getChatKey()));
        assertFalse(chat.isFinishing());
        ((ChatView) chat.findViewById(R.id.chatView)).sendMessage("hello room");
        // bob's copy arrives as incoming, hence the "in " prefix that last adds.
        await("bob gets it", () -> "in hello room".equals(last(bobRoom)));
        bobRoom.generateMessage("hi alice");
        await("alice gets the answer", () -> "in hi alice".equals(last(aliceRoom)));
        bobRoom.leaveChat();
        await("bob gone", () -> aliceRoom.getChatParticipants().isEmpty());

        // The reopened room shows its kept events among its messages, in time order.
        ListView history = launch(ChatActivity.class, new Intent().putExtra("CHAT_KEY", aliceRoom.getChatKey())).findViewById(R.id.history);
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < history.getCount(); i++) {
            lines.add(((MessageItem) history.getItemAtPosition(i)).getText(history.getResources()));
        }
        // Events and messages come back in one time-ordered list: alice's own message has no
        // prefix, while bob's is prefixed with his name.
        assertEquals(Arrays.asList("You joined the room", "bob joined the room", "hello room", "bob: hi alice", "bob left the room"), lines);
    }

    /**
     * Returns null for an empty chat instead of indexing at -1, so await conditions can poll
     * before anything arrives.
     */
    private static String last(Chat chat) {
        List<InstantMessage> all = chat.getMessages();
        InstantMessage m = all.isEmpty() ? null : all.get(all.size() - 1);
        return m == null ? null : (m.isOutgoing() ? "out " : "in ") + m.getText();
    }

    @Test
    public void infoListsLeaveRejoinInviteAndBuddyInfo() throws Exception {
        UserAccount[] a = signIn("jabber", "alice", "bob", "carol");
        GroupChat aliceRoom = join(a[0], "team", "conf");
        GroupChat bobRoom = join(a[1], "team", "conf");
        ChatActivity chat = launch(ChatActivity.class, new Intent().putExtra("CHAT_KEY", aliceRoom.getChatKey()));
        // The menu item starts the info screen; the intent it started is then launched so the
        // screen actually runs.
        shadowOf(chat).clickMenuItem(R.id.roomInfo);
        GroupChatInfoActivity info = launch(GroupChatInfoActivity.class, started(GroupChatInfoActivity.class));
        // bob's info screen is opened directly by his room key, so his leave and rejoin buttons
        // can be pressed.
        GroupChatInfoActivity bobInfo = launch(GroupChatInfoActivity.class, new Intent().putExtra("GCHAT_KEY", bobRoom.getChatKey()));
        // The viewer's own account is shown apart, in myAccountView, so the active table lists
        // only bob.
        await("bob listed", () -> texts(info.activeParticipantsTable, R.id.accountName).equals(Arrays.asList("bob")));
        assertEquals(Arrays.asList("alice"), texts(info.myAccountView, R.id.accountName));

        bobInfo.buttonLeave(null);
        await("bob left", () -> texts(info.inactiveParticipantsTable, R.id.accountName).equals(Arrays.asList("bob")));
        // With its only participant gone, the active table is hidden rather than shown empty.
        assertEquals(View.GONE, info.activeParticipantsTable.getVisibility());
        assertEquals(View.VISIBLE, bobInfo.buttonRejoin.getVisibility());
        assertEquals(View.GONE, bobInfo.buttonLeave.getVisibility());
        bobInfo.buttonRejoin(null);
        await("bob back", () -> texts(info.activeParticipantsTable, R.id.accountName).equals(Arrays.asList("bob")));

        // Invite offers the buddies not in the room; the picked one is invited.
        info.buttonInvite(null);
        NewChatActivity pick = launch(NewChatActivity.class, started(NewChatActivity.class));
        ListView list = (ListView) pick.findViewById(R.id.buddyList);
        // alice and bob are already in the room, so carol is the only buddy offered.
        assertEquals(1, list.getCount());
        assertEquals("carol", list.getItemAtPosition(0));
        list.setItemChecked(0, true);
        pick.buttonInvite(null);
        assertTrue(pick.isFinishing());
        // The invite is proven by carol's account now holding a chat under the key
        // GroupChat.makeKey builds from her account and "team@conf".
        await("carol invited", () -> User.getInstance().chatFromChatKey(GroupChat.makeKey(a[2], "team@conf"), false) != null);

        // A participant's row opens its buddy info.
        ((View) info.activeParticipantsTable.findViewById(R.id.accountName).getParent()).performClick();
        BuddyInfoActivity buddy = launch(BuddyInfoActivity.class, started(BuddyInfoActivity.class));
        assertEquals("bob", ((TextView) buddy.findViewById(R.id.header_accountName)).getText().toString());
    }
}
