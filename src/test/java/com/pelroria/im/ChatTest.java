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
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.User;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.persist.Persist;
import com.pelroria.im.util.AdUtils;
import com.pelroria.im.view.ChatView;

import gateway.GatewayServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A chat with buddy bob, signed in from a second session straight over the wire. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private GatewayServer gateway;
	private String base;
	private String bob;
	private final StringBuilder bobReceived = new StringBuilder();

	@Before
	public void setUp() throws Exception {
		gateway = GatewayServer.start(0);
		base = "http://127.0.0.1:" + gateway.getPort() + "/";
		System.setProperty("pelroria.gateway", base);
		// the ads' fixed addresses go to the gateway replacement (unknown there), never out
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(gateway.getPort()));
		Matcher m = Pattern.compile(" s=\"([^\"]+)\"").matcher(post("session", "paid", "0", "clientkey", "", "device", "bob"));
		assertTrue(m.find());
		bob = m.group(1);
		post("login", "s", bob, "account", "b", "service", "aim", "user", "bob", "password", "b", "mode", "1", "msg", "");
		User.getInstance().getOrCreateUserIMAccountFromService("aim", "alice").setPassword("a");
	}

	@After
	public void tearDown() {
		Server.getInstance().stopServer(null);
		gateway.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		AdUtils.adsEnabled = false;
	}

	@Test
	public void typedMessagesAreSentShownDeliveredAndKept() throws Exception {
		ChatActivity chat = openChat();
		EditText input = chat.findViewById(R.id.edtInput);

		input.setText("one");
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
		input.setText("two");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		idle();
		input.setText("three ");
		chat.findViewById(R.id.btn_send).performClick();
		idle();
		input.setText("   ");
		chat.findViewById(R.id.btn_send).performClick();
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();

		assertEquals("[one, two, three]", history(chat).toString());
		waitUntil(() -> bobPolled().contains(">three</m>"));
		assertTrue(bobReceived.toString().matches(".*f=\"alice\"[^>]*>one</m>.*>two</m>.*"));
		List<InstantMessage> kept = chat(chat).getMessages();
		assertEquals(3, kept.size());
		assertEquals("three", ((InstantMessage) Persist.selectByID("message", kept.get(2).getId())).getText());
	}

	@Test
	public void buddysReplyAndStatusChangeShowInTheOpenChat() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(PelroriaIM.getInstance()).edit()
				.putString(Constants.PREF_SOUND_THEME, "vibrate").commit();
		NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_SETTINGS_CHANGED, null, Constants.PREF_SOUND_THEME);
		((AudioManager) PelroriaIM.getInstance().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // past the vibration pause of an earlier alert
		ChatActivity chat = openChat();

		post("message", "s", bob, "account", "b", "to", "alice", "text", "hi alice");
		waitUntil(() -> history(chat).contains("hi alice"));
		Vibrator vibrator = (Vibrator) PelroriaIM.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
		waitUntil(() -> shadowOf(vibrator).isVibrating());

		post("status", "s", bob, "account", "b", "mode", "2", "msg", "lunch");
		post("status", "s", bob, "account", "b", "mode", "2", "msg", "still lunch");
		post("message", "s", bob, "account", "b", "to", "alice", "text", "back soon");
		waitUntil(() -> history(chat).contains("back soon"));
		assertEquals("[hi alice, bob is Away, back soon]", history(chat).toString());
	}

	@Test
	public void reopeningTheChatShowsItsHistory() throws Exception {
		ChatActivity chat = openChat();
		post("message", "s", bob, "account", "b", "to", "alice", "text", "hello");
		waitUntil(() -> history(chat).contains("hello"));
		EditText input = chat.findViewById(R.id.edtInput);
		input.setText("bye");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		idle();
		chat.finish();

		Intent again = new Intent(PelroriaIM.getInstance(), ChatActivity.class)
				.putExtra(ChatActivity.CHAT_KEY, chat(chat).getChatKey());
		assertEquals("[hello, bye]", history(Robolectric.buildActivity(ChatActivity.class, again).setup().get()).toString());
	}

	@Test
	public void theAdHidesWhileTheInputBubbleIsUp() throws Exception {
		ChatActivity chat = openChat();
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
	}

	@Test
	public void theSwitchViewLeadsToAnotherOpenChat() throws Exception {
		ChatActivity chat = openChat();
		Chat carol = User.getInstance().chatFromBuddyAccount(
				User.getInstance().getUserAccountFromKey("aim:alice").getOrCreateBuddy("carol"), true);
		shadowOf(chat).clickMenuItem(0);
		ViewGroup switcher = chat.findViewById(R.id.chatSwitchView);
		assertEquals(View.VISIBLE, switcher.getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.adview).getVisibility());
		assertEquals(1, switcher.getChildCount());

		switcher.getChildAt(0).performClick();
		assertEquals(carol.getChatKey(), shadowOf(chat).getNextStartedActivity().getStringExtra(ChatActivity.CHAT_KEY));
		assertTrue(chat.isFinishing());
	}

	@Test
	public void aHardwareKeyboardOpenedInLandscapeIsLaidOutWithTheSoftKeyboardDown() throws Exception {
		ChatActivity chat = openChat();
		ChatView view = chat.findViewById(R.id.chatView);
		view.setKeyboardState(true);
		RuntimeEnvironment.setQualifiers("+land");
		Configuration opened = new Configuration(chat.getResources().getConfiguration());
		opened.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		chat.onConfigurationChanged(opened);
		assertFalse(view.isKeyboardUp());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, chat.findViewById(R.id.chatInputBubble).getVisibility());
	}

	// ---- helpers

	/** Signs alice in from the home screen and opens bob's chat from its row there. */
	private ChatActivity openChat() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
				new Intent().putExtra(Constants.INTENT_KEY_HOME_LOGIN_ACCOUNT, "aim:alice")).setup().get();
		ListView buddies = home.findViewById(R.id.buddy_list);
		waitUntil(() -> buddies.getCount() == 1);
		buddies.performItemClick(null, 0, 0);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		idle();
		return chat;
	}

	private static Chat chat(ChatActivity a) {
		return User.getInstance().chatFromChatKey(a.getIntent().getStringExtra(ChatActivity.CHAT_KEY), false);
	}

	/** The rows of the chat's history as shown. */
	private static List<String> history(ChatActivity a) {
		ListView list = a.findViewById(R.id.history);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
		}
		return rows;
	}

	private String bobPolled() {
		try {
			bobReceived.append(post("poll", "s", bob, "w", "1"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return bobReceived.toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private String post(String method, String... kv) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(base + method).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(b.toString().getBytes("UTF-8"));
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}
}
