package com.pelroria.im.controller;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.pelroria.im.Constants;
import com.pelroria.im.R;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.NetworkState;
import com.pelroria.im.util.FacebookUtils;
import com.pelroria.im.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Signs in to Facebook with the SDK's login dialog, builds the fbim account from the Graph "me"
 * answer and hands it to the listener on the UI thread. A cancel or a failure shows its message
 * and is reported as a cancel.
 */
public class FBConnect
{
	private static final String LOG_TAG = "FBConnect";

	public interface Listener
	{
		void onFBConnectionComplete(UserAccount account);

		void onFBConnectionCancelled();
	}

	private final Activity activity;
	private final Listener listener;
	private final Facebook facebook = new Facebook(Constants.FACEBOOK_APP_ID);

	public FBConnect(Activity activity, Listener listener)
	{
		this.activity = activity;
		this.listener = listener;
	}

	/** Call on the UI thread: the login dialog shows over the activity. */
	public void connect()
	{
		if (NetworkState.isNotConnected())
		{
			failed(activity.getString(R.string.error_authorizing_facebook) + ": " + NetworkState.getErrorMessage());
			return;
		}
		facebook.authorize(activity, FacebookUtils.permissions(), -1, new Facebook.DialogListener()
		{
			public void onComplete(Bundle values)
			{
				requestMe();
			}

			public void onFacebookError(FacebookError e)
			{
				failed(activity.getString(R.string.error_authorizing_facebook) + ": " + e.getMessage());
			}

			public void onError(DialogError e)
			{
				failed(activity.getString(R.string.error_authorizing_facebook) + ": " + e.getMessage());
			}

			public void onCancel()
			{
				failed(activity.getString(R.string.fb_signin_cancelled));
			}
		});
	}

	private void requestMe()
	{
		new AsyncFacebookRunner(facebook).request("me", new AsyncFacebookRunner.RequestListener()
		{
			public void onComplete(String response)
			{
				final UserAccount account = FacebookUtils.updateAccountFromResponse(response);
				if (account == null)
				{
					notConnected(null);
					return;
				}
				account.setProperty(Constants.PROPERTY_FB_ACCESS_TOKEN, facebook.getAccessToken());
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						listener.onFBConnectionComplete(account);
					}
				});
			}

			public void onIOException(IOException e)
			{
				notConnected(e);
			}

			public void onFileNotFoundException(FileNotFoundException e)
			{
				notConnected(e);
			}

			public void onMalformedURLException(MalformedURLException e)
			{
				notConnected(e);
			}

			public void onFacebookError(FacebookError e)
			{
				notConnected(e);
			}
		});
	}

	private void notConnected(Throwable e)
	{
		if (Log.errorEnabled())
			Log.e(LOG_TAG, "request me", e);
		failed(activity.getString(R.string.error_connecting_to_facebook));
	}

	/** Shows the message and reports a cancel, on the UI thread. */
	private void failed(final String message)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				listener.onFBConnectionCancelled();
			}
		});
	}
}
