/*
 * Lets the user join a group chat room on one of their online accounts, chosen by an account key
 * in the launching intent. onCreate resolves that account, closes the screen when the key is
 * missing or the account is absent or offline, and hides the server and password rows for
 * non-Jabber accounts. buttonClick checks the form, showing an alert for the first failing check.
 * Otherwise it shows a wait dialog and asks the server to start the room. The callback either
 * opens the chat screen for the joined room or shows an error.
 */
package com.pelroria.im.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.model.ChatRoomEvent;
import com.pelroria.im.model.GroupChat;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.GUIUtil;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;

public class GroupChatJoinActivity extends AbstractPelroriaActivity {

	public static String INTENT_ACCOUNTKEY = "ACCTKEY";
	public static int RESULT_INVITEES = 33;
	
	/**
	 * Set once in onCreate. buttonClick reads it without a null check, relying on onCreate having
	 * closed the screen when no online account was found.
	 */
	UserAccount account;
	String roomName;
	String server;
	
	  /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.groupchat_join);
        
        String accountKey = getIntent().getStringExtra(GroupChatJoinActivity.INTENT_ACCOUNTKEY);
        if (accountKey == null) {
        	Log.e("GroupChatJoinActivity","Account key was empty.");
        	finish();
        	return;
        }
        
        // The lookup can return null for an unknown key. That case is handled just below, together
        // with an offline account.
        account = User.getInstance().getIMAccountFromKey(accountKey);
        if (account == null || !account.isOnline()) {
        	Log.e("GroupChatJoinActivity","Account was null or offline.");
        	finish();
        	return;
        }
        
        // Server and password are only asked for on Jabber accounts, so their rows and dividers
        // are removed from the layout for every other account type.
        if (! account.isJabber()) {
        	findViewById(R.id.serverRow).setVisibility(View.GONE);
        	findViewById(R.id.serverDivider).setVisibility(View.GONE);
        	findViewById(R.id.passwordRow).setVisibility(View.GONE);
        	findViewById(R.id.passwordDivider).setVisibility(View.GONE);        	
        }
    }
	
	
	/**
	 * Checks run in order: the room name first, then the server, but only for Jabber accounts
	 * whose room name was non-empty. For example, a Jabber account with both fields blank is told
	 * only that the room is empty, because the server field is not read at all.
	 */
	public void buttonClick(View v) {
		String errorString = null;
		String password = null;

		roomName = ((TextView) findViewById(R.id.chatroom)).getText().toString();
		if (TextUtils.isEmpty(roomName)) {
			errorString = getResources().getString(R.string.error_chatroom_empty);
		}
				
		if (account.isJabber() && errorString == null) {
			// Non-Jabber accounts never reach these assignments, so for them the server and
			// password passed to startChatRoom stay null.
			server = ((TextView) findViewById(R.id.server)).getText().toString();
			password = ((TextView) findViewById(R.id.password)).getText().toString();
			if (TextUtils.isEmpty(server)) {
				errorString = getResources().getString(R.string.error_server_empty);
			}
		}
		
		if (errorString != null) {			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(errorString)
			       .setCancelable(true)
			       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			builder.show();
		} else {
			try {
				PelroriaIM.getInstance().showWaitDialog("Group Chat", "Attempting to join \"" + roomName + "\"...");
				Server.getInstance().startChatRoom(account, roomName, server, password, null, new Server.ProgressCallback() {
					public void onTaskCompleted(boolean result, Object data) {
						PelroriaIM.getInstance().cancelWaitDialogIfPresent();
						// Only a true result that also carries data counts as success. A true
						// result with null data takes the error branch.
						if (result && data != null) {
							ChatRoomEvent evt = (ChatRoomEvent) data;
							// The chat is found or created from the room name and account carried
							// in the returned event, not from the values typed into the form.
							GroupChat newChat = User.getInstance().chatFromRoomAndUserAccountCreateIfNotExists(evt.getRoomName(), evt.getUserAccount());							
							Intent intent = new Intent(GroupChatJoinActivity.this, ChatActivity.class);
							intent.putExtra("CHAT_KEY", newChat.getChatKey());
							startActivity(intent);
							// Finishing after launching the chat removes this form, so going back
							// from the chat does not return to it.
							finish();
						} else {
							GUIUtil.showError("Group Chat","Sorry, there was an error connecting to this group chat room.", GroupChatJoinActivity.this);
						}
					}
				});
			} catch (Exception e) {
				// The wait dialog shown just above must be dismissed here, or it would stay on
				// screen after the activity closes; the toast outlives it.
				PelroriaIM.getInstance().cancelWaitDialogIfPresent();
				Log.e("AbstractPelroriaActivity", e.getMessage());
				Toast.makeText(this, "Sorry, there was an error connecting to this group chat room.", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

}
