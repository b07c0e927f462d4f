package com.pelroria.im.util;

import com.facebook.android.AsyncFacebookRunner;
import com.pelroria.im.Constants;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.model.ExternalImage;
import com.pelroria.im.model.UserAccount;

import org.json.JSONObject;

/** The Facebook account's picture, fetched from Graph "me/picture". */
public class FacebookIcons
{
	/** Fetches the picture in the background and shows it as the account's icon; none for null. */
	public static void requestIcon(final UserAccount account)
	{
		if (account == null)
			return;
		new AsyncFacebookRunner(FacebookUtils.session(account)).request("me/picture", new AsyncFacebookRunner.RequestListener()
		{
			public void onComplete(String response)
			{
				try
				{
					JSONObject picture = com.facebook.android.Util.parseJson(response).getJSONObject("data");
					if (picture.optBoolean("is_silhouette", true))
						return;
					account.setProperty(Constants.PROPERTY_BUDDY_ICON_DATA, picture.getString("jpeg"));
					ExternalImage.remove(account.getIconCacheKey());
					NotificationCenter.sharedCenter().postNotification(Notifiable.Type.ACCOUNTS_DATA_CHANGED, null, account);
				}
				catch (Exception e)
				{
					Log.e("FacebookIcons", "picture of " + account, e);
				}
			}
		});
	}
}
