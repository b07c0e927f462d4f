package com.pelroria.im.util;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.facebook.android.Util;
import com.pelroria.im.Constants;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.PelroriaIM;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.server.Server;

import org.json.JSONObject;

/** The Facebook account: its permissions, building it from Graph "me", its news feed, removal. */
public class FacebookUtils
{
	private static final String LOG_TAG = "FacebookUtils";

	/** Set when Facebook refused the account's token; the account screen then signs in again. */
	public static boolean forceFBPermissinoReload = false;

	/** Chat sign-in, the news feed, and a token that does not expire. */
	public static String[] permissions()
	{
		return new String[] { "xmpp_login", "read_stream", "offline_access" };
	}

	/** The fbim account of the user in a Graph "me" answer, created or updated; null on an error answer. */
	public static UserAccount updateAccountFromResponse(String response)
	{
		try
		{
			JSONObject me = Util.parseJson(response);
			UserAccount account = User.getInstance().getOrCreateUserIMAccountFromService("fbim", me.getString("id"));
			account.setProperty(Constants.PROPERTY_DISPLAYNAME, me.optString("name"));
			account.setProperty(Constants.PROPERTY_FB_USER_NAME, me.optString("username"));
			return account;
		}
		catch (Exception e)
		{
			if (Log.errorEnabled())
				Log.e(LOG_TAG, "Facebook me: " + response, e);
			return null;
		}
	}

	/** Asks for the account's news feed (Graph "me/home"); the answer goes to the listener off the UI thread. */
	public static void getFeed(UserAccount account, AsyncFacebookRunner.RequestListener listener)
	{
		User.getInstance().clearFeedItems();
		new AsyncFacebookRunner(session(account)).request("me/home", listener);
	}

	static Facebook session(UserAccount account)
	{
		Facebook facebook = new Facebook(Constants.FACEBOOK_APP_ID);
		facebook.setAccessToken(account == null ? null : account.getExtendedProperty(Constants.PROPERTY_FB_ACCESS_TOKEN));
		return facebook;
	}

	/** Signs the account out if it is online, forgets it and the stored Facebook session. */
	public static void removeAccount(UserAccount account)
	{
		if (account == null)
			return;
		if (account.isOnline())
		{
			try
			{
				Server.getInstance().logout(account);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "logout before remove", e);
			}
		}
		User.getInstance().removeIMAccount(account);
		User.getInstance().clearFeedItems();
		SessionStore.clear(PelroriaIM.getInstance());
		NotificationCenter.sharedCenter().postNotification(Notifiable.Type.ACCOUNTS_DATA_CHANGED, null, account);
	}
}
