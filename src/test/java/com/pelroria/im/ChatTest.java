/*
 * Robolectric tests of the chat screen against a second session. The @Before method signs in the
 * buddy's Peer and gives alice's aim account a password. openChat then signs alice in from
 * HomeActivity and opens the buddy's row. Each test drives the chat's views and checks the rows
 * the history list shows, what the Peer receives and what Persist stored. history builds every
 * adapter row and reads the first child's text, so it reflects what the list would draw.
 */
package com.pelroria.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroria.im.controller.ChatActivity;
import com.pelroria.im.controller.GatewayScreenTest;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.User;
import com.pelroria.im.persist.Persist;
import com.pelroria.im.util.AdUtils;
import com.pelroria.im.view.ChatView;


import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A chat with buddy bob, signed in from a second session straight over the wire. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends GatewayScreenTest {
	private Peer bob;

	@Before
	public void signInBob() throws Exception {
		bob = new Peer("bob").login("aim", "bob", "b", 1, "");
		User.getInstance().getOrCreateUserIMAccountFromService("aim", "alice").setPassword("a");
	}

	@Test
	public void typedMessagesAreSentShownDeliveredAndKept() throws Exception {
		ChatActivity chat = openChat();
		EditText input = chat.findViewById(R.id.edtInput);

		input.setText("one");
		// Three ways to send: the Enter key, the IME send action and the send button.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
		input.setText("two");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		idle();
		// The trailing space is trimmed, so "three " is sent as "three".
		input.setText("three ");
		chat.findViewById(R.id.btn_send).performClick();
		idle();
		// Whitespace-only input is sent by neither the button nor Enter, which is why the history
		// below holds only three rows.
		input.setText("   ");
		chat.findViewById(R.id.btn_send).performClick();
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();

		assertEquals("[one, two, three]", history(chat).toString());
		bob.await(">three</m>");
		// The regex over everything the buddy's session has seen requires the sender f="alice" and
		// the order one before two.
		assertTrue(bob.seen.toString().matches(".*f=\"alice\"[^>]*>one</m>.*>two</m>.*"));
		List<InstantMessage> kept = chat(chat).getMessages();
		assertEquals(3, kept.size());
		// The third kept message is read back from Persist by its id.
		assertEquals("three", ((InstantMessage) Persist.selectByID("message", kept.get(2).getId())).getText());
	}

	@Test
	public void buddysReplyAndStatusChangeShowInTheOpenChat() throws Exception {
		// Choosing the vibrate theme takes effect only after the settings-changed notification
		// names its key.
		PreferenceManager.getDefaultSharedPreferences(PelroriaIM.getInstance()).edit()
				.putString(Constants.PREF_SOUND_THEME, "vibrate").commit();
		NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_SETTINGS_CHANGED, null, Constants.PREF_SOUND_THEME);
		((AudioManager) PelroriaIM.getInstance().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// Advances the main looper's clock a minute, so an earlier alert's vibration pause has
		// ended.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // past the vibration pause of an earlier alert
		ChatActivity chat = openChat();

		bob.message("alice", "hi alice");
		await("hi alice", () -> history(chat).contains("hi alice"));
		Vibrator vibrator = (Vibrator) PelroriaIM.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
		await("vibration", () -> shadowOf(vibrator).isVibrating());

		// Two changes to the same status value 2 give a single "bob is Away" row, and neither
		// status text appears in the history.
		bob.status(2, "lunch");
		bob.status(2, "still lunch");
		bob.message("alice", "back soon");
		await("back soon", () -> history(chat).contains("back soon"));
		assertEquals("[hi alice, bob is Away, back soon]", history(chat).toString());
	}

	@Test
	public void reopeningTheChatShowsItsHistory() throws Exception {
		ChatActivity chat = openChat();
		bob.message("alice", "hello");
		await("hello", () -> history(chat).contains("hello"));
		EditText input = chat.findViewById(R.id.edtInput);
		input.setText("bye");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		idle();
		// The chat is finished and a new ChatActivity is launched with its key, so both messages
		// must come back from storage.
		chat.finish();

		Intent again = new Intent(PelroriaIM.getInstance(), ChatActivity.class)
				.putExtra(ChatActivity.CHAT_KEY, chat(chat).getChatKey());
		assertEquals("[hello, bye]", history(launch(ChatActivity.class, again)).toString());
	}

	@Test
	public void theAdHidesWhileTheInputBubbleIsUp() throws Exception {
		ChatActivity chat = openChat();
		// Ads are on by default in this setup, so the ad view starts visible.
		assertTrue(AdUtils.areAdsEnabled());
		View ad = chat.findViewById(R.id.adview);
		View bubble = chat.findViewById(R.id.chatInputBubble);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals(View.GONE, bubble.getVisibility());

		((EditText) chat.findViewById(R.id.edtInput)).setText("typing");
		idle();
		assertEquals(View.VISIBLE, bubble.getVisibility());
		assertEquals(View.GONE, ad.getVisibility());

		chat.findViewById(R.id.btn_send).performClick();
		idle();
		assertEquals(View.GONE, bubble.getVisibility());
		assertEquals(View.VISIBLE, ad.getVisibility());

		// a paid remove-ads purchase takes the ad out of the open chat at once
		AdUtils.removeAdsPurchased();
		assertEquals(View.GONE, ad.getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.adview_close).getVisibility());
	}

	@Test
	public void theSwitchViewLeadsToAnotherOpenChat() throws Exception {
		ChatActivity chat = openChat();
		// Opens a second chat, with carol, so the switch view has another chat to list.
		Chat carol = User.getInstance().chatFromBuddyAccount(
				User.getInstance().getUserAccountFromKey("aim:alice").getOrCreateBuddy("carol"), true);
		// Menu item 0 shows the switch view and hides the ad; it lists only the other open chat.
		shadowOf(chat).clickMenuItem(0);
		ViewGroup switcher = chat.findViewById(R.id.chatSwitchView);
		assertEquals(View.VISIBLE, switcher.getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.adview).getVisibility());
		assertEquals(1, switcher.getChildCount());

		// Choosing that chat starts ChatActivity with carol's key and finishes this one.
		switcher.getChildAt(0).performClick();
		assertEquals(carol.getChatKey(), shadowOf(chat).getNextStartedActivity().getStringExtra(ChatActivity.CHAT_KEY));
		assertTrue(chat.isFinishing());
	}

	@Test
	public void aHardwareKeyboardOpenedInLandscapeIsLaidOutWithTheSoftKeyboardDown() throws Exception {
		ChatActivity chat = openChat();
		ChatView view = chat.findViewById(R.id.chatView);
		// With the soft keyboard marked up, opening a hardware keyboard in landscape lowers it.
		view.setKeyboardState(true);
		RuntimeEnvironment.setQualifiers("+land");
		Configuration opened = new Configuration(chat.getResources().getConfiguration());
		opened.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		chat.onConfigurationChanged(opened);
		assertFalse(view.isKeyboardUp());
		// One second of looper time lets posted layout work finish, after which the input bubble
		// is gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, chat.findViewById(R.id.chatInputBubble).getVisibility());
	}

	// ---- helpers

	/** Signs alice in from the home screen and opens bob's chat from its row there. */
	private static ChatActivity openChat() throws Exception {
		HomeActivity home = launch(HomeActivity.class, new Intent().putExtra(Constants.INTENT_KEY_HOME_LOGIN_ACCOUNT, "aim:alice"));
		ListView buddies = home.findViewById(R.id.buddy_list);
		// Polls until the buddy list holds exactly the one buddy, since the sign-in finishes
		// asynchronously.
		await("bob listed", () -> buddies.getCount() == 1);
		buddies.performItemClick(null, 0, 0);
		// Launches the very intent that the row click started.
		ChatActivity chat = launch(ChatActivity.class, started(ChatActivity.class));
		idle();
		return chat;
	}

	private static Chat chat(ChatActivity a) {
		// Looks up the chat by the CHAT_KEY in the activity's intent.
		return User.getInstance().chatFromChatKey(a.getIntent().getStringExtra(ChatActivity.CHAT_KEY), false);
	}

	/** The rows of the chat's history as shown. */
	private static List<String> history(ChatActivity a) {
		ListView list = a.findViewById(R.id.history);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView builds each row afresh rather than reusing one.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
		}
		return rows;
	}
}
