/*
 * Tests a file received from a buddy. Before each test bob signs in on a Peer session and alice
 * signs in through Server, both on "jabber", and a 640 by 480 JPEG is encoded. offer() has bob's
 * session send a file as base64 through "sendfile". It then waits until the last message of
 * alice's chat with bob is a FileTransfer of that name. The tests then work through the screens
 * that show, view, play, save and forward the file, each launched from the intent the previous
 * screen started.
 */
package com.pelroria.im.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelroria.im.R;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.FileTransfer;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.util.Util;
import com.pelroria.im.view.ChatView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** A file offered by bob's own session (spoken to on the wire) to alice, signed in in the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileTest extends GatewayScreenTest {
    private Peer bob;
    private UserAccount alice;
    private byte[] jpeg;

    @Before
    public void signInBoth() throws Exception {
        bob = new Peer("Desk").login("jabber", "bob", "pw", 1, "");
        alice = signIn("jabber", "alice")[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap compressed at quality 80 gives real JPEG bytes that the viewer can
        // decode.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        jpeg = out.toByteArray();
    }

    /** Bob offers the file; returns it once alice's app has fetched and stored it. */
    private FileTransfer offer(String name, String mime, byte[] data) throws Exception {
        bob.call("sendfile", "to", "alice", "name", name, "mime", mime,
                "data", Base64.getEncoder().encodeToString(data));
        Chat[] chat = new Chat[1];
        // The array carries the chat out of the lambda; the wait ends once the chat exists and its
        // newest message has this file name.
        await(name + " kept", () -> (chat[0] = User.getInstance().chatFromChatKey(BuddyAccount.makeKey(alice, "bob"), false)) != null
                && name.equals(((FileTransfer) chat[0].getMessages().get(chat[0].getMessages().size() - 1)).getFileName()));
        return (FileTransfer) chat[0].getMessages().get(chat[0].getMessages().size() - 1);
    }

    private static FileInfo info(int id) {
        // Launched for any message id, including one that does not exist.
        return launch(FileInfo.class, new Intent().putExtra(FileInfo.INTENT_MESSAGE_ID, id));
    }

    @Test
    public void offeredFileIsKeptShownViewedAtScreenWidthAndVoiceNotePlayed() throws Exception {
        FileTransfer ft = offer("photo.jpg", "image/jpeg", jpeg);
        File kept = new File(ft.getFileUri().getPath());
        // The kept file must hold exactly the bytes bob sent.
        assertArrayEquals(jpeg, Files.readAllBytes(kept.toPath()));

        ChatActivity chat = launch(ChatActivity.class, new Intent().putExtra(ChatActivity.CHAT_KEY, BuddyAccount.makeKey(alice, "bob")));
        ListView history = (ListView) chat.findViewById(R.id.history);
        // Clicking the last history row, the newest message, starts FileInfo for the file.
        history.performItemClick(null, history.getCount() - 1, 0);
        FileInfo info = launch(FileInfo.class, started(FileInfo.class));
        // Five lines in this order; the size and date go through the same Util formatters the
        // screen uses.
        assertEquals(List.of("File: photo.jpg", "Location: " + kept.getParent(), "Size: " + Util.formatFileLength(jpeg.length),
                "Received: " + Util.formatDateLong(ft.getLocalTime()), "From: bob"), texts(info.container, R.id.text));
        // Id 9999 matches no message, so the screen shows no lines and does not fail.
        assertEquals(0, info(9999).container.getChildCount());

        info.findViewById(R.id.viewImg).performClick();
        ImageViewer viewer = launch(ImageViewer.class, started(ImageViewer.class));
        ImageView img = (ImageView) viewer.findViewById(R.id.fileView);
        await("image shown", () -> img.getDrawable() != null);
        // The image is scaled to the display width; 640 pixels in become the display's width out.
        assertEquals(viewer.getWindowManager().getDefaultDisplay().getWidth(),
                ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
        shadowOf(viewer).clickMenuItem(R.id.fileinfo);
        assertEquals(ft.getId(), started(FileInfo.class).getIntExtra(FileInfo.INTENT_MESSAGE_ID, -1));
        // The viewer's file-info item starts FileInfo for the same message and closes the viewer.
        assertTrue(viewer.isFinishing());

        FileTransfer note = offer("note.amr", "audio/amr", new byte[] { 1, 2, 3 });
        Button listen = (Button) info(note.getId()).findViewById(R.id.viewImg);
        assertEquals("Listen", listen.getText().toString());
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // With the microphone feature off, Listen shows a dialog instead of starting playback.
        pm.setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        listen.performClick();
        assertEquals("This device has no microphone, so voice notes are not available.", dialogMessage());
        pm.setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        listen.performClick();
        Intent play = started(VoiceNoteActivity.class);
        assertEquals(note.getFileUri(), play.getData());
        // A MediaInfo of 1000 ms duration and 0 preparation delay lets the shadow player prepare
        // at once, so playback has started after setup.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        VoiceNoteActivity player = launch(VoiceNoteActivity.class, play);
        assertTrue(player.player.isPlaying());
        assertEquals("Pause", player.playButton.getText().toString());
    }

    @Test
    public void saveCopiesOnceIntoDownloadsAndForwardOpensAChatWithTheLink() throws Exception {
        FileTransfer ft = offer("photo.jpg", "image/jpeg", jpeg);
        FileInfo info = info(ft.getId());
        Button save = (Button) info.findViewById(R.id.saveTo);
        // With storage reported removed, saving shows a dialog and copies nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        save.performClick();
        assertEquals("The SD card is not available.", dialogMessage());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        boolean[] closed = { false };
        // The file's URI is served from this stream, whose close sets a flag, showing whether
        // saving closes the input.
        shadowOf(info.getContentResolver()).registerInputStream(ft.getFileUri(), new ByteArrayInputStream(jpeg) {
            public void close() {
                closed[0] = true;
            }
        });
        save.performClick();
        assertArrayEquals(jpeg, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Downloads/photo.jpg").toPath()));
        assertTrue("the file's stream is closed", closed[0]);
        assertEquals("Saved to SD card: photo.jpg", ShadowToast.getTextOfLatestToast());
        // The second save finds Downloads/photo.jpg already present and is refused.
        save.performClick();
        assertEquals("A file with this name is already saved.", dialogMessage());

        info.findViewById(R.id.forwardLink).performClick();
        // Forward starts NewChatActivity, which lists the buddy with the owning account in
        // parentheses.
        NewChatActivity pick = launch(NewChatActivity.class, started(NewChatActivity.class));
        ListView list = (ListView) pick.findViewById(R.id.buddyList);
        assertEquals("bob (alice)", list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        ChatActivity chat = launch(ChatActivity.class, started(ChatActivity.class));
        assertEquals(ft.getLinkUrl(), ((ChatView) chat.findViewById(R.id.chatView)).getTextInputView().getText().toString());
        // The link holds no session of the app's; whoever has it gets the file.
        assertFalse(ft.getLinkUrl().contains("s="));
        // openStream makes a fresh request carrying only the link itself.
        assertArrayEquals(jpeg, new URL(ft.getLinkUrl()).openStream().readAllBytes());
    }
}
