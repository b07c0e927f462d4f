package com.pelroria.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.FileTransfer;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.persist.Persist;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private Chat chatWithBob() {
        UserAccount me = User.getInstance().getOrCreateUserIMAccountFromService("yahoo", "me");
        BuddyAccount bob = me.getOrCreateBuddy("bob");
        return User.getInstance().chatFromBuddyAccount(bob, true);
    }

    @Test
    public void messageIsSavedAndReadBackByIdWithItsFileFields() {
        Chat chat = chatWithBob();
        FileTransfer ft = new FileTransfer(chat.getUserAccount(), "bob", "photo.png", false);
        ft.setToken("tk1");
        ft.setLength(2048);
        ft.setMimeType("image/png");
        ft.setFilePath("/data/received/photo.png");
        ft.setLinkUrl("http://127.0.0.1/file?tk=tk1");
        chat.addMessage(ft);
        InstantMessage text = new InstantMessage(chat.getUserAccount(), "bob", "hi", false);
        chat.addMessage(text);

        Object read = Persist.selectByID("message", ft.getId());
        assertTrue(read instanceof FileTransfer);
        FileTransfer back = (FileTransfer) read;
        assertEquals("photo.png", back.getFileName());
        assertEquals(2048, back.getLength());
        assertEquals("tk1", back.getToken());
        assertEquals("/data/received/photo.png", back.getFileUri().getPath());
        assertEquals("http://127.0.0.1/file?tk=tk1", back.getLinkUrl());
        assertTrue(back.isImage());
        assertFalse(back.isVoiceNote());
        assertFalse(back.isOutgoing());
        assertEquals(chat.getChatID(), back.getChatID());
        assertSame(chat.getPeerAccount(), back.getBuddyAccount());

        InstantMessage plain = (InstantMessage) Persist.selectByID("message", text.getId());
        assertFalse(plain instanceof FileTransfer);
        assertEquals("hi", plain.getText());
        assertNull(Persist.selectByID("message", 9999));
    }

    @Test
    public void chatHistorySurvivesRestart() throws Exception {
        Chat chat = chatWithBob();
        chat.addMessage(new InstantMessage(chat.getUserAccount(), "bob", "first", false));
        chat.addMessage(new InstantMessage(chat.getUserAccount(), "bob", "second", true));
        String key = chat.getChatKey();

        ModelTest.restartModel();
        Chat again = User.getInstance().chatFromChatKey(key, false);
        List<InstantMessage> msgs = again.getMessages();
        assertEquals(2, msgs.size());
        assertEquals("first", msgs.get(0).getText());
        assertTrue(msgs.get(1).isOutgoing());
        assertEquals(2, again.getUnreadCount());
        again.markChatRead();
        assertEquals(0, again.getUnreadCount());
        assertSame(again.getPeerAccount(), User.getInstance().getBuddyAccountFromKey(key));
    }
}
