/*
 * Shows one chat stream as a wallpapered message list with a floating text-input bubble, and keeps
 * the bubble, its minimized icon, the soft keyboard and the ads in step with taps, key presses,
 * rotation and size changes. onFinishInflate wires the child views and listeners; setChatStream
 * must come after it, because it builds the MessageAdapter and registers for the notifications
 * that notificationReceived later turns into list items. Keyboard state is kept in keyboardUp; in
 * portrait it is recomputed by comparing the view height with a static keyboard-down height
 * captured in onSizeChanged. Several focus and bubble changes are delayed through
 * PelroriaIM.submitTaskOnMainThread.
 */
package com.pelroria.im.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.pelroria.im.PelroriaIM;
import com.pelroria.im.Constants;
import com.pelroria.im.LocalNotification;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.R;
import com.pelroria.im.adapter.MessageAdapter;
import com.pelroria.im.controller.ChatActivity;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.ChatRoomEventItemDerived;
import com.pelroria.im.model.ChatStream;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.Wallpaper;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.util.AdUtils;
import com.pelroria.im.util.AlertUtils;
import com.pelroria.im.util.GUIUtil;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.Util;

/**
 * UI component for displaying a conversation.
 * 
 * Consists of the wallpaper, message history
 * and input area.
 *
 */
public class ChatView extends FrameLayout
	implements Notifiable, Constants, View.OnTouchListener, View.OnKeyListener {
	static final String LOG_TAG = "ChatView";

	/**
	 * Static, so one manager is shared by every ChatView; getInputMethodManager fills it on first
	 * use.
	 */
	private static InputMethodManager inputMethodManager;
	
	/**
	 * Longest time, in the event clock's milliseconds, between down and up for a touch to count as
	 * a tap; 150 passes, 200 does not.
	 */
	private static long clickDelta = 200;

    private ChatStream chatStream;

    private ListView mHistory;

    private EditText mTextInput;
    
    private ScrollView mScrollView;
    
    private ChatInputBubbleLayout mInputBubble;
    
    private WallpaperLayout mHistoryContainer;
    
    private ImageView mInputBubbleMin;
    
    private ChatSwitchView chatSwitchView;
    
	private AdWhirlLayout adView;
	private AdCloseButton adViewCloseBtn;
    
    /**
     * Position and down time of the last ACTION_DOWN on the history; clearClick zeroes them so
     * that a later ACTION_UP fails the time check.
     */
    private int oldX, oldY;
    private long clickStart;
    
    /**
     * When true, incoming messages for this chat are marked read as soon as they are posted.
     */
    boolean active = false;

    Display display;
    
    /**
     * Last known keyboard state; in portrait isKeyboardUp overwrites it from the view height, in
     * landscape only the explicit setters change it.
     */
    boolean keyboardUp;
    
	/**
	 * Content heights with the keyboard down, measured once per orientation and shared by every
	 * instance; zero means not yet measured, and isKeyboardUp and orientationChanged test for
	 * that.
	 */
	static int keyboardDownHeightPortrait = 0;
	static int keyboardDownHeightLandscape = 0;
    /**
     * Set by orientationChanged and cleared once onSizeChanged sees the portrait keyboard-down
     * height again; while set, onSizeChanged neither measures nor hides the bubble.
     */
    boolean isRotating = false;
    
    /**
     * Peer mode most recently shown in the history, so a buddy-state notification only adds an
     * item when the mode really changes.
     */
    private Mode lastUpdateMode;
    
    private MessageAdapter mMessageAdapter;
    
    private Animation minimizedAnimation;
    
    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Loaded once and reused by every fadeInMinimized call.
        minimizedAnimation = AnimationUtils.loadAnimation(context, R.anim.chatminimized_in);
       
        // Used by setDisplayPortrait to pick smaller margins on short screens.
        display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
     
    
    /**
     * Sets which chat stream (p2p or group) to display
     */
    public void setChatStream(ChatStream chatStream) {
        // Uses mHistory and chatSwitchView, so it must run after onFinishInflate has looked them
        // up.
        this.chatStream = chatStream;
        
        mHistory.setDivider(null);
        mHistory.setItemsCanFocus(false);
        mHistory.setClickable(true);
        
        mMessageAdapter = new MessageAdapter(chatStream, this);
        mHistory.setAdapter(mMessageAdapter);
        
        // Seeds the mode so that the first buddy-state notification carrying the same mode adds
        // nothing to the history.
        lastUpdateMode = chatStream.getModeForDisplay();
       
		NotificationCenter.sharedCenter().registerNotification(
				Notifiable.Type.NOTIFICATION_CHAT_MESSAGE_POSTED, chatStream, this);
		
		// Room events are only subscribed for group chats, buddy state only for the peer account
		// of a one-to-one chat; message posts are subscribed for both.
		if(chatStream.isGroupChat()) {
			NotificationCenter.sharedCenter().registerNotification(
					Notifiable.Type.NOTIFICATION_CHAT_ROOM_EVENT, chatStream, this);
		}
		
		if(chatStream.isP2PChat()) {
			NotificationCenter.sharedCenter().registerNotification(
					Notifiable.Type.NOTIFICATION_BUDDY_STATE_CHANGE, chatStream.getPeerAccount(), this);
		}
		chatSwitchView.setChat(this, chatStream);
	}

    public ChatSwitchView getChatSwitchView() {
    	return chatSwitchView;
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        mHistory = (ListView) findViewById(R.id.history);
        mHistoryContainer = (WallpaperLayout) findViewById(R.id.historyContainer);
        mTextInput = (EditText) findViewById(R.id.edtInput);
        // Makes the soft keyboard report IME_ACTION_SEND, which the editor-action listener below
        // turns into a send.
        mTextInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
        mScrollView = (ScrollView) findViewById(R.id.chatInputScrollView);

        // Runs before the text watcher is added, so this clear cannot trigger bubble logic.
        clearInput();
        mInputBubble = (ChatInputBubbleLayout) findViewById(R.id.chatInputBubble);
        
        mInputBubbleMin = (ImageView) findViewById(R.id.chatBubbleMinimized);
        chatSwitchView = (ChatSwitchView) findViewById(R.id.chatSwitchView);
        
        adView = (AdWhirlLayout)findViewById(R.id.adview);
        adViewCloseBtn = (AdCloseButton) findViewById(R.id.adview_close);
                
        // Key presses on the history go to onKey, which pops up the bubble and forwards the key
        // into the input field.
        mHistoryContainer.setOnKeyListener(this);
        mHistory.setOnTouchListener(this);
        mHistory.setOnKeyListener(this);
        mInputBubble.setHidden();
             

        updateWallpaper();
        
        // Only ACTION_DOWN is handled: the D-pad centre sends, Enter sends unless Alt is held, in
        // which case a newline is inserted instead; other keys return false and get default
        // handling.
        mTextInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            sendMessage();
                            return true;
                        case KeyEvent.KEYCODE_ENTER:
                            if (event.isAltPressed()) {
                                mTextInput.append("\n");
                                return true;
                            }
                            sendMessage();
                            return true;
                    }
                }
                return false;
            }
        });
        
        mTextInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        		
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// An Alt-held key returns false so the framework handles it; every other
					// action is consumed, but only IME_ACTION_SEND actually sends.
					if (event != null && event.isAltPressed()) {
						return false;
	                }

					if (actionId == EditorInfo.IME_ACTION_SEND) {
						ChatView.this.sendMessage();
	                }
					return true;
				}
        	});
        
        mTextInput.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each edit re-evaluates the bubble, so typing the first character can open it and
				// deleting the last one closes it.
				showChatBubbleIfNecessary(s);
			}
        	
        });
        
        
        // Registered with a null sender; notificationReceived then reacts only to the bubble,
        // autocorrect and capitalize preference keys.
        NotificationCenter.sharedCenter().registerNotification(
				Notifiable.Type.NOTIFICATION_SETTINGS_CHANGED, null, this);
        
        setChatInputPreferences();
    }
    
    /**
     * Empty text hides a shown bubble. Non-empty text opens a hidden bubble only in portrait or
     * with a hardware keyboard out; landscape with the soft keyboard leaves the bubble as it is.
     */
    private void showChatBubbleIfNecessary(CharSequence inputText) {
		if(isEmptyInputText(inputText)) {
			//If all text is deleted then close chat input bubble
			if(chatBubbleShown()) {
				hideChatBubble();
			}
		}
		else if(!chatBubbleShown() && (Util.isPortrait() || 
				Util.isHardKeyboardShown())) {
			showChatBubble();
		}
    }
    
    private boolean hasMessages() {
         return !chatStream.isEmpty();
    }

    public void updateChatBubbleForWallpaper(boolean darkwallpaper) {
    	
    }
    
    public void updateWallpaper() {
    	
    	// The dark flag picks the input background drawable and the triangle colour, so both match
    	// the wallpaper.
    	Wallpaper wallpaper = Wallpaper.getCurrentWallpaper();
    	
    	boolean isDark = Wallpaper.isDarkWallpaper();
    	   	
    	mHistoryContainer.updateWallpaper(wallpaper);
    	
    	findViewById(R.id.chatInputBackground).setBackgroundResource(
    			isDark ? R.drawable.chatinputbubble_darkwallaper : R.drawable.chatinputbubble);
    	
    	TriangleImageView triangleView = (TriangleImageView) findViewById(R.id.triangle);
    	triangleView.updateColor(isDark);
    }

    
    private void clearClick() {
    	clickStart = 0;
    	oldX = 0;
    	oldY = 0;
    }
    
    public ChatActivity getMyContext() {
    	return (ChatActivity) getContext();
    }
    
    private boolean isWithinAllowableClickPositionRange(MotionEvent event) {
    	// The pointer must stay under 10 pixels from the down point on both axes: down at
    	// (100,200) and up at (109,195) qualifies, up at (110,200) does not.
    	return (Math.abs(event.getX() - oldX) < 10) && (Math.abs(event.getY() - oldY) < 10);
    }
    
    private boolean isWithinAllowableClickTimeRange(MotionEvent event) {
    	// The down time must equal clickStart, so a gesture cleared by clearClick or begun
    	// elsewhere never counts, and it must last under clickDelta.
    	return (event.getDownTime() == clickStart) 
    			&& (event.getEventTime() - event.getDownTime()) < clickDelta;
    }
        
    /**
     * A tap on the history toggles the input bubble and consumes the event; anything else returns
     * false so the list still scrolls normally.
     */
    public boolean onTouch(View v, MotionEvent event) {
    	try {
    	    boolean isClick = false;
    		if(event.getAction() == MotionEvent.ACTION_DOWN) {
    			oldX = (int)event.getX();
    			oldY = (int)event.getY();
    			clickStart = event.getDownTime();
    		}
    		else if(event.getAction() == MotionEvent.ACTION_UP) {   		
    			if(isWithinAllowableClickPositionRange(event) && 
    					isWithinAllowableClickTimeRange(event)) {
    				isClick= true;
    			}
    			else {
    				isClick = false;
    			}	
    		}
    		else if(event.getAction() == MotionEvent.ACTION_MOVE) {
    			// Moving 10 pixels or more cancels the tap by clearing the stored down time.
    			if(!isWithinAllowableClickPositionRange(event)) {
    				clearClick();
    			}
    		}
    		else {
    		    // Every other action, such as a cancel, also clears the pending tap.
    		    clearClick();
    		}
    		
    		if (isClick) {
    			toggleChatInputBubble();
    			
                return true;
    		}
    	}
    	catch(ArrayIndexOutOfBoundsException e) {
    		if(Log.errorEnabled()) {
    			Log.e(LOG_TAG, e.getMessage());
    		}
    	}
    	
        return false;
    }

    public void onActivityResume() {
    	// Re-applies everything that may have changed while paused: active flag, wallpaper,
    	// orientation layout, ad close button, chat switcher and the send-button preference.
    	setActive(true);
    	updateWallpaper();
   	
    	if(Util.isPortrait()) {
    		setPortraitOrientation();
    	}
    	else {
    		setLandscapeOrientation();
    	}
    		
    	updateAdLayout();
    	chatSwitchView.update();
    	    	
        findViewById(R.id.btn_send).setVisibility(
                Preferences.showChatSendButton() ? View.VISIBLE : View.GONE);

        requestLayout();
    }

	/**
	 * Pins the ad close button to the top with a top margin of toPixels(38) and a right margin of
	 * toPixels(12); it sits at the right edge in portrait and is centred in landscape.
	 */
	public void updateAdLayout() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int l = 0;
		int t = ResourceUtils.toPixels(38);
		int r = ResourceUtils.toPixels(12);
		int b = 0;
		
		params.setMargins(l, t, r, b);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		if(Util.isPortrait()) {
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		else {
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		}
		
		
		adViewCloseBtn.setLayoutParams(params);
	}

    
    public void showAd() {
    	adView.showAd();
    }
    
    public void hideAd() {
    	adView.hideAd();
    }

    /**
     * With text, the bubble is shown. Without text it is hidden, and the keyboard is hidden only
     * when the chat has messages and the keyboard is down; an empty chat, or a keyboard already
     * up, leads to showKeyboard.
     */
    public void setPortraitOrientation() {
    	setDisplayPortrait();
    	if(hasTextInput()) {
    		showChatBubble();
    	}
    	else {
    		hideChatBubble();
    		if(hasMessages() && !isKeyboardUp()) {
    			hideKeyboard();
    		}
    		else {
    			showKeyboard();
    		}
    	}    	    	
    }
    
    public void setLandscapeOrientation() {
    	setDisplayLandscape();
    	
    	mInputBubbleMin.setVisibility(View.GONE);
    	
    	if(hasTextInput()) {
    		showChatBubble();
        }
    	else {
    		hideChatBubble();
        }
	}
    
    private void setDisplayPortrait() {
    	
    	// A display 480 pixels tall or less gets a bottom margin of toPixels(10) instead of
    	// toPixels(30) and an input scroll height of toPixels(49) instead of toPixels(65).
    	boolean shorterScreen = display.getHeight() <= 480;
		
    	// generateLayoutParams builds a FrameLayout params object from the bubble's current
    	// params, so those fields are carried over before the ones below are overwritten.
    	FrameLayout.LayoutParams params = (LayoutParams) generateLayoutParams(mInputBubble.getLayoutParams());
    	params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
    	params.leftMargin = ResourceUtils.toPixels(45);
    	params.bottomMargin = ResourceUtils.toPixels(shorterScreen ? 10 : 30);
    	params.rightMargin = ResourceUtils.toPixels(20);
    	params.width = LayoutParams.MATCH_PARENT;
    	params.height = LayoutParams.WRAP_CONTENT;
       	
       	mInputBubble.setLayoutParams(params);
       	mScrollView.getLayoutParams().height = ResourceUtils.toPixels(shorterScreen ? 49 : 65);
    }

    /**
     * Same as the portrait layout but with a wider left margin and a fixed toPixels(49) scroll
     * height.
     */
    private void setDisplayLandscape() {
    	FrameLayout.LayoutParams params = (LayoutParams) generateLayoutParams(mInputBubble.getLayoutParams());
    	params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
    	params.leftMargin = ResourceUtils.toPixels(130);
    	params.bottomMargin = ResourceUtils.toPixels(30);
    	params.rightMargin = ResourceUtils.toPixels(20);
    	params.width = LayoutParams.MATCH_PARENT;
    	params.height = LayoutParams.WRAP_CONTENT;
       	
       	mInputBubble.setLayoutParams(params);
       	mScrollView.getLayoutParams().height = ResourceUtils.toPixels(49);
    }
    
    /**
     * Only the appearance of a hardware keyboard is handled: the landscape layout is applied with
     * the keyboard treated as down, which hides the bubble.
     */
    public void hardwareKBStateChanged(boolean hardwareKBShown) {
    	if(hardwareKBShown) {
    		updateLandscapeOrientation(false);
    	}
    }
    
	public void orientationChanged(final boolean isPortrait) {
		// The keyboard state is read now, before the rotation changes the view height, and handed
		// to the delayed update.
		final boolean kbup = isKeyboardUp();
		// isRotating is only set once a portrait keyboard-down height exists, because
		// onSizeChanged clears it by matching that height.
		if(keyboardDownHeightPortrait != 0) { //Only check on non-first rotates
		    isRotating = true;
		}
		
		// The layout update waits 100 through submitTaskOnMainThread rather than running inside
		// the rotation callback.
		PelroriaIM.getInstance().submitTaskOnMainThread(
				new Runnable() {

					public void run() {
						if(isPortrait) {
							updatePortraitOrientation(kbup);
						}
						else {
							updateLandscapeOrientation(kbup);
						}
					}
				}, 100);
		
	}
	
	/**
	 * With the keyboard up, the bubble follows the input text through showChatBubbleIfNecessary;
	 * with it down, the bubble is hidden.
	 */
	public void updatePortraitOrientation(boolean keyboardUp) {
		setDisplayPortrait();
		if(keyboardUp) {
			showChatBubbleIfNecessary(mTextInput.getText());
		}
		else {
			hideChatBubble();
		}
	}
	
	public void updateLandscapeOrientation(boolean keyboardUp) {
		setDisplayLandscape();
		mInputBubbleMin.setVisibility(View.GONE);
		if(keyboardUp) {
			showChatBubbleIfNecessary(mTextInput.getText());
		}
		else {
			hideChatBubble();
		}
	}
	
    /**
     * Listener for the history list and its container. While the bubble is hidden, a key down for
     * a system, navigation or media key is only logged; any other key down, or an ACTION_MULTIPLE
     * that carries characters, schedules showChatBubble on the main thread.
     */
    public boolean onKey(View v, int keyCode, final KeyEvent event) {
		boolean showBubble = false;
		
		if (event.getAction() == KeyEvent.ACTION_DOWN && !chatBubbleShown()) {
			switch (keyCode) {
	        case KeyEvent.KEYCODE_UNKNOWN:
	        case KeyEvent.KEYCODE_SOFT_LEFT:
	        case KeyEvent.KEYCODE_SOFT_RIGHT:
	        case KeyEvent.KEYCODE_HOME:
	        case KeyEvent.KEYCODE_BACK:
	        case KeyEvent.KEYCODE_CALL:
	        case KeyEvent.KEYCODE_ENDCALL:
	        case KeyEvent.KEYCODE_DPAD_UP:
	        case KeyEvent.KEYCODE_DPAD_DOWN:
	        case KeyEvent.KEYCODE_DPAD_LEFT:
	        case KeyEvent.KEYCODE_DPAD_RIGHT:
	        case KeyEvent.KEYCODE_DPAD_CENTER:
	        case KeyEvent.KEYCODE_VOLUME_UP:
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	        case KeyEvent.KEYCODE_POWER:
	        case KeyEvent.KEYCODE_CAMERA:
	        case KeyEvent.KEYCODE_EXPLORER:
	        case KeyEvent.KEYCODE_GRAVE:
	        case KeyEvent.KEYCODE_HEADSETHOOK:
	        case KeyEvent.KEYCODE_FOCUS:
	        case KeyEvent.KEYCODE_MENU:
	        case KeyEvent.KEYCODE_NOTIFICATION:
	        case KeyEvent.KEYCODE_SEARCH:
	        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
	        case KeyEvent.KEYCODE_MEDIA_STOP:
	        case KeyEvent.KEYCODE_MEDIA_NEXT:
	        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
	        case KeyEvent.KEYCODE_MEDIA_REWIND:
	        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
	        case KeyEvent.KEYCODE_MUTE:
				if (Log.debugEnabled()) {
					Log.d(LOG_TAG, "GOT event " + event+ ", but not launching bubble?");
				}
				break;
	        default:
				showBubble = true;
				break;
			}
		}
		else if (event.getAction() == KeyEvent.ACTION_MULTIPLE
				&& !TextUtils.isEmpty(event.getCharacters())) {
			showBubble = true;
		}
        
		if (showBubble) {
			PelroriaIM.getInstance().submitTaskOnMainThread(new Runnable() {
	        	public void run() {
	        		showChatBubble();
	        	}
			});
		}	
		
        // Every event, including those that opened the bubble, is dispatched to the input field,
        // so the first typed key lands in the text; its result becomes this listener's result.
        return event.dispatch(mTextInput);
    }
    
	private void doSendMessage(String msg) {
		boolean messageSent = false;
		// A thrown exception is logged and shown as an error dialog; the sent-message alert plays
		// only when generateMessage returns true.
		try {
			messageSent = chatStream.generateMessage(msg);
		} catch (Exception e) {
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "Unable to Send Message chat " + chatStream, e);
			}
			GUIUtil.showError("Send Message Error", e.getMessage(), getContext());
		}
		if(messageSent) {
			AlertUtils.sentMessageAlert();
		}
		
		// The input is cleared whether or not sending succeeded; the clear also fires the text
		// watcher, which hides the bubble.
		clearInput();
		
		
		// In landscape without a hardware keyboard, the soft keyboard is toggled after each send.
		if(!Util.isPortrait() && !Util.isHardKeyboardShown()) {
		    getInputMethodManager().toggleSoftInput(0, 0);
		}
	}
	
    public void sendMessage() {
		// Trimming makes whitespace-only input empty, so the overload below ignores it.
		String msg = mTextInput.getText().toString().trim();
		sendMessage(msg);
	}
    
    public void sendMessage(final String msg) {
		// Null or empty text is ignored; otherwise the send is posted to the view's queue, so it
		// runs after the current key or editor callback returns.
		if (!TextUtils.isEmpty(msg)) {
			post(new Runnable() {

				public void run() {
					doSendMessage(msg);
				}
			});
		}
	
    }
	
    
    private boolean isEmptyInputText(CharSequence text) {
		return TextUtils.isEmpty(text);
    }

    public boolean hasTextInput() {
    	return !isEmptyInputText(mTextInput.getText());
    }
    
    public EditText getTextInputView() {
        return mTextInput;
    }
    
    public boolean isActive() {
    	return active;
    }
    
    public void setActive(boolean active) {
    	this.active = active;
    }
        
    /**
     * With needFocus the text is appended at the end; otherwise it is inserted at the current
     * selection start.
     */
    public void insertText(String text, boolean needFocus) {
    	if(needFocus) {
    		mTextInput.getText().append(text);
    	}
    	else {
    		mTextInput.getText().insert(mTextInput.getSelectionStart(), text);
    	}
    }
    
    public void setInputFocus() {
    	mTextInput.requestFocus();
    }
    
    public void clearInput() {
        if (mTextInput.getText() != null) {
            mTextInput.getText().clear();
        }
	}

	/**
	 * Senders are compared by identity with this view's stream or peer account, so notifications
	 * for other chats are ignored; null data is ignored too.
	 */
	public void notificationReceived(LocalNotification notification) {
		Notifiable.Type type = notification.getType();
		
		if (type == Notifiable.Type.NOTIFICATION_CHAT_MESSAGE_POSTED) {
			Chat chat = (Chat) notification.getSender();
			if (chat == chatStream) {
				InstantMessage message = (InstantMessage) notification.getData();
				
				if(message != null) {
					// Outgoing messages, and incoming ones while this view is active, mark the
					// chat read; incoming messages received while inactive stay unread.
					if (message.isOutgoing() || isActive()) {
						chat.markChatRead();
					}

					mMessageAdapter.messagePosted(new MessageItem(message));
				}
			}
		} 
		else if (type == Notifiable.Type.NOTIFICATION_CHAT_ROOM_EVENT) {
			Chat chat = (Chat) notification.getSender();
			if (chat == chatStream) {
				ChatRoomEventItemDerived item = (ChatRoomEventItemDerived) notification.getData();
				
				if(item != null) {
					mMessageAdapter.messagePosted(new MessageItem(item));
				}				
			}
		}
		else if (type == Notifiable.Type.NOTIFICATION_BUDDY_STATE_CHANGE) {
			BuddyAccount acct = (BuddyAccount) notification.getSender();
			// A status item is added only when the peer's mode differs from lastUpdateMode: a move
			// from mode A to B adds one item, and a later B to B adds nothing.
			if ((acct == chatStream.getPeerAccount())
					&& acct.getMode() != lastUpdateMode) {
				mMessageAdapter.messagePosted(new MessageItem(acct.getMode(),
						System.currentTimeMillis(), acct));
				lastUpdateMode = acct.getMode();

			}
		} 
		else if (notification.getType() == Notifiable.Type.NOTIFICATION_SETTINGS_CHANGED) {
			if( PREF_CHAT_BUBBLE_INCOMING.equals(notification.getData()) ||
				PREF_CHAT_BUBBLE_OUTGOING.equals(notification.getData())) {
				// Bubble style preferences only need a redraw; autocorrect and capitalize
				// preferences need a new key listener.
				invalidate();
			}
			if( PREF_CHAT_AUTOCORRECT.equals(notification.getData()) ||
					PREF_CHAT_CAPITALIZE.equals(notification.getData())) {
				setChatInputPreferences();
			}
		}
	}
	
	public void notifyDataSetChanged() {
		if(mMessageAdapter != null) {
			mMessageAdapter.notifyDataSetChanged();
		}
	}
	
	public void setChatInputPreferences() {
		// A new listener is built each time: sentence capitalization when autoCapitalize is on,
		// otherwise none, with autotext set from autoCorrect.
		mTextInput.setKeyListener(new TextKeyListener( 
				(Preferences.autoCapitalize() ? 
						TextKeyListener.Capitalize.SENTENCES : TextKeyListener.Capitalize.NONE) , Preferences.autoCorrect()));
	}
	   
	/**
	 * An open chat switcher is only closed. Otherwise, with the keyboard up, a hidden bubble means
	 * the keyboard and minimized icon are dismissed, and a shown bubble is hidden. With the
	 * keyboard down, the bubble opens if there is text, or else only the keyboard opens.
	 */
	public void toggleChatInputBubble() {
    	if(chatSwitchView.getVisibility() == View.VISIBLE) {
    		chatSwitchView.slideClosed();
    	}
    	else {
	    	final boolean kbUp = isKeyboardUp();
	    	if(kbUp) {
	    		if(mInputBubble.isHidden()) {
	    			hideKeyboard();
	    			mInputBubbleMin.setVisibility(View.GONE);
	    		}
	    		else {
	    			hideChatBubble();
	    		}
	    	}
	    	else {
	    		if(hasTextInput()) {
	    			showChatBubble();
	    		}
	    		else {
	    			showKeyboard();
	    		}
	    		// On attempt to show the bubble when the landscape keyboard is hidden
	    		// Bring back the keyboard
	    		if(!Util.isPortrait()) {
	    			// Landscape has no height-based detection, so the flag is set here by hand.
	    			setKeyboardState(true);
	    		}
	    	}
    	}
    }
    
    /**
     * Reads isVisible, not the negation of isHidden; this class uses both methods of the bubble
     * separately.
     */
    public boolean chatBubbleShown() {
    	return mInputBubble.isVisible();
    }
    
    public void hideChatBubble() {
    	
		// With ads enabled, the portrait ad comes back whenever the bubble goes away.
		if(AdUtils.areAdsEnabled()) {
		    getMyContext().showAdPortrait();
		}
		
		boolean kbUp = isKeyboardUp();
	
		if(Util.isPortrait()) {
			// In portrait, a bubble closed while text remains and the keyboard is up leaves the
			// minimized icon behind so the user can reopen it; otherwise the icon is removed.
			boolean showMin = hasTextInput() && kbUp;
		
			mInputBubble.fadeOut(showMin);
			
			if(showMin) {
				fadeInMinimized();
			}
			else {
				mInputBubbleMin.setVisibility(View.GONE);
			}
		}
		else {
			// Landscape hides the bubble at once and marks the keyboard as down, since its state
			// there is not measured.
			mInputBubble.setHidden();
			mInputBubbleMin.setVisibility(View.GONE);
			setKeyboardState(false);
		}
		
		// Focus goes to the history after 200 and back to the input after 300, so it always ends
		// on the input field.
		PelroriaIM.getInstance().submitTaskOnMainThread(new Runnable() {
       	
			public void run() {
				mHistory.requestFocus();
			}
		
		}, 200);
		
		PelroriaIM.getInstance().submitTaskOnMainThread(new Runnable() {

				public void run() {
					mTextInput.requestFocus();
				}
		
		}, 300);
    }
    
    /**
     * Opening the chat switcher closes a visible bubble and hides the ad; closing it brings back
     * the ad and reopens the bubble only if there is text and the keyboard is up.
     */
    public void chatSwitchOpening() {
    	if(!mInputBubble.isHidden()) {
    		hideChatBubble();
    	}
		getMyContext().hideAdPortrait();
    }
    
    public void chatSwitchClosing() {
		getMyContext().showAdPortrait();
    	if(mInputBubble.isHidden() && hasTextInput() && isKeyboardUp()) {
    		showChatBubble();
    	}
    }
    
  
    public void showChatBubble() {
    	// In portrait with ads enabled, the ad is hidden while the bubble shows.
    	if(AdUtils.areAdsEnabled()) {
    	  if(Util.isPortrait()) {
    	    getMyContext().hideAdPortrait();
    	  }
    	}
    	
    	boolean kbUp = isKeyboardUp();
    	if(Util.isPortrait()) {
			// fadeIn is told whether the minimized icon was showing and whether the keyboard is
			// up; the icon is then removed.
			mInputBubble.fadeIn(mInputBubbleMin.getVisibility() == View.VISIBLE, kbUp);
			mInputBubbleMin.setVisibility(View.GONE);
		}
    	else {
    		// In landscape the bubble is made visible only with a hardware keyboard or a
    		// keyboard-down height above 500 pixels: a measured 600 shows it, 480 keeps it hidden.
    		if(Util.isHardKeyboardShown() || keyboardDownHeightLandscape > 500) {
    			mInputBubble.setVisible();
    		}
    		else {
    			mInputBubble.setHidden();
    		}
    		
    		mTextInput.requestFocus();
    	}
    	
    	// The keyboard is requested in every case, after the bubble state has been set.
    	showKeyboard();
    }

	/**
	 * Setting the animation before making the icon visible, then starting it, plays the fade-in
	 * from its first frame.
	 */
	private void fadeInMinimized() {
		mInputBubbleMin.setAnimation(minimizedAnimation);
		mInputBubbleMin.setVisibility(View.VISIBLE);
		mInputBubbleMin.startAnimation(minimizedAnimation);
	}
	
	public void setKeyboardState(boolean isUp) {
		keyboardUp = isUp;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// During a rotation, sizes are ignored until the height equals the stored portrait
		// keyboard-down height again.
		if(isRotating) {
			//second rotate is complete
			if(h == keyboardDownHeightPortrait) {
				isRotating = false;
			}	
		}
		else if(Util.isPortrait()) {
			// The first portrait size change records the content height as the keyboard-down
			// baseline.
			if(keyboardDownHeightPortrait == 0) {
					
				keyboardDownHeightPortrait = Util.getContentHeight((Activity) getContext());
			}
			
			// A later resize in which the keyboard is judged down hides the bubble. With a
			// baseline of 800, a shrink to 450 leaves it open; a return to 800 closes it.
			if(oldh != 0 && isKeyboardDown()) {
		       	hideChatBubble();
		    }
		}
		else {
			if(keyboardDownHeightLandscape == 0) {
				keyboardDownHeightLandscape = Util.getContentHeight((Activity) getContext());
			}
		}
	}

	
    public InputMethodManager getInputMethodManager() {
    	if(inputMethodManager == null) {
    		inputMethodManager = (InputMethodManager) PelroriaIM.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
    	}
    	return inputMethodManager;
    }
	
    /**
     * toggleSoftInput flips the keyboard either way, so showKeyboard and hideKeyboard check the
     * current state first and toggle only when needed.
     */
    public void toggleKeyboard() {
        getInputMethodManager().toggleSoftInput(0,0);
    }
    
	/**
	 * The flag is set to up even when no toggle was needed.
	 */
	public void showKeyboard() {
		if(isKeyboardDown()) {
			toggleKeyboard();
		}
		keyboardUp = true;
    }
    
    public void hideKeyboard() {
		if(isKeyboardUp()) {
    	    toggleKeyboard();
    	}
		keyboardUp = false;
    }
    
    /**
     * In portrait, once both the view height and the baseline are known, the keyboard is up when
     * the view is shorter than the baseline, for example 450 against 800, and that result is
     * stored in keyboardUp. In landscape, or before measuring, the stored flag is returned.
     */
    public boolean isKeyboardUp() {
   		if(Util.isPortrait()) {
    		if(getHeight() != 0 && keyboardDownHeightPortrait != 0) {
    			keyboardUp =  getHeight() < keyboardDownHeightPortrait;
    		}
    	}
    	return keyboardUp;
    }
    
    public boolean isKeyboardDown() {
    	return !isKeyboardUp();
    }
   
}
