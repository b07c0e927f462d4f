/*
 * Shows the signed-in user's news feed as a list. onCreate installs an adapter and starts an
 * asynchronous feed request with this activity as its listener. onComplete adds each returned
 * entry to the User singleton's feed items, then has the adapter refresh on the UI thread. Every
 * failure callback goes to showLoadError, which replaces the list's empty text with the error
 * message. The paging cursors are kept in next and previous, and buddy icon and state
 * notifications are received only between onResume and onPause.
 */
package com.pelroria.im.controller;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelroria.im.LocalNotification;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.R;
import com.pelroria.im.adapter.FeedAdapter;
import com.pelroria.im.model.User;
import com.pelroria.im.util.FacebookUtils;
import com.pelroria.im.util.Log;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedActivity extends AbstractPelroriaListActivity implements Notifiable, AdapterView.OnItemClickListener,  AsyncFacebookRunner.RequestListener
{
	public static final String LOG_TAG = "FeedActivity";
	
	/**
	 * Cursor values cut from the paging URLs by getNextPreviousId. Both are null when the response
	 * has no paging object or a URL lacks its marker.
	 */
	String next;
	String previous;
	
	FeedAdapter feedAdapter = null;
	
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_list);
		
		getListView().setDividerHeight(0);
		getListView().setDivider(null);
		registerForContextMenu(getListView());
		getListView().setOnItemClickListener(this);
		
		((TextView) findViewById(android.R.id.empty)).setText("Loading News Feed...");

		feedAdapter = new FeedAdapter(this);
		
		setListAdapter(feedAdapter);
		
		// The request is asynchronous. The empty-list text stays on screen until onComplete has
		// added items and the adapter has been notified, or a failure replaces it.
		FacebookUtils.getFeed(User.getInstance().getFacebookAppUserAccount(), this);
	}

    /**
     * A response without a data array adds nothing and skips the adapter refresh, but paging is
     * still updated. Parse errors and error payloads raised as FacebookError are both logged and
     * then shown in place of the loading text.
     */
    public void onComplete(String response)
    {
    	try 
    	{
			JSONObject json = Util.parseJson(response);
			
            JSONArray entries = json.optJSONArray("data");
            if (entries != null) 
            {
            	for (int i = 0; i < entries.length(); i++)
                {
            		// Entries that are not JSON objects reach addFeedItem as null from
            		// optJSONObject.
            		User.getInstance().addFeedItem(entries.optJSONObject(i));
                }
            	this.runOnUiThread(new Runnable()
                {
            		@Override
                    public void run()
                    {
            			feedAdapter.notifyDataSetChanged();
                    }
                });
            }
            
            JSONObject paging = json.optJSONObject("paging");
            if (paging != null)
            {
            	// Everything after the marker is kept, so "...&since=42&x=1" yields "42&x=1", not
            	// just "42".
            	next = getNextPreviousId(paging.optString("next"),"&since=");
            	previous = getNextPreviousId(paging.optString("previous"),"&until=");
            }
            else
            {
            	next = null;
            	previous = null;
            }
		} 
		catch (FacebookError e) 
		{
			if (Log.errorEnabled())
				Log.e(LOG_TAG, "checking permissions", e);
			showLoadError(e);
		} 
		catch (JSONException e) 
		{
			if (Log.errorEnabled())
				Log.e(LOG_TAG, "checking permissions", e);
			showLoadError(e);
		}
    }

    public void onIOException(final IOException e)
    {
    	showLoadError(e);
    }

    public void onFileNotFoundException(final FileNotFoundException e) 
    {
    	showLoadError(e);
    }

    public void onMalformedURLException(final MalformedURLException e)
    {
    	showLoadError(e);
    }

    public void onFacebookError(final FacebookError e) 
    {
    	showLoadError(e);
    }

    /** Replaces the loading text with the failure; the request callbacks come off the UI thread. */
    private void showLoadError(final Exception e)
    {
    	this.runOnUiThread(new Runnable()
        {
    		@Override
            public void run()
            {
    			((TextView) findViewById(android.R.id.empty)).setText("Could not load News Feed: " + e.getMessage());
            }
        });
    }

	/**
	 * Returns the rest of url after the first occurrence of marker. It returns null when url is
	 * null or does not contain the marker, which includes a missing paging key, since that text
	 * has no marker.
	 */
	private String getNextPreviousId(String url,String marker)
	{
		if (url != null)
		{
			int index = url.indexOf(marker);
			
			if (index != -1)
			{
				url = url.substring(index + marker.length());
			}
			else
			{
				url = null;
			}
		}
		
		return url;
    }

    @Override
	protected void onResume() 
    {
		super.onResume();
		
		// onPause unregisters with the same type, null and this arguments. Keep each pair
		// identical so every registration is undone.
		NotificationCenter.sharedCenter().registerNotification(Type.NOTIFICATION_BUDDY_ICON_CHANGE, null, this);
		NotificationCenter.sharedCenter().registerNotification(Type.NOTIFICATION_BUDDY_STATE_CHANGE, null, this);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		
		NotificationCenter.sharedCenter().unregisterNotification(Type.NOTIFICATION_BUDDY_ICON_CHANGE, null, this);
		NotificationCenter.sharedCenter().unregisterNotification(Type.NOTIFICATION_BUDDY_STATE_CHANGE, null, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		if (feedAdapter == null)
		{
			if(Log.errorEnabled())
				Log.e(LOG_TAG, "FeedAdapter null, ignoring...");
		}
		else
		{
			// The clicked position goes straight to the adapter, and feedClick receives whatever
			// item object the adapter returns for it.
			feedClick(feedAdapter.getItem(position));
		}
	}

	public void feedClick(Object feedItem) 
	{
		
	}

	@Override
	public void notificationReceived(LocalNotification localNotification) 
	{
		// Logs the type of each notification that arrives while the activity is resumed.
		if(Log.infoEnabled())
			Log.i(LOG_TAG, "Notification received " + localNotification.getType());
		
		if (localNotification.getType() != Type.NOTIFICATION_BUDDY_STATE_CHANGE)
		{
			
		}
		else if (localNotification.getType() == Type.NOTIFICATION_BUDDY_ICON_CHANGE)
		{
			
		}
	}
}
