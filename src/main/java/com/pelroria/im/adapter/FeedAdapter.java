/*
 * Adapter that lists feed entries, held as JSON objects by User, in a two-line platform row: the
 * poster's name over the text.
 */
package com.pelroria.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelroria.im.model.User;

import org.json.JSONObject;

import java.util.List;

/** The news feed items kept by User: who posted, and the text. Refreshed on notifyDataSetChanged. */
public class FeedAdapter extends BaseAdapter
{
	private final Context context;
	private List<JSONObject> items;

	public FeedAdapter(Context context)
	{
		this.context = context;
		items = User.getInstance().getFeedItems();
	}

	@Override
	public void notifyDataSetChanged()
	{
		// Fetches the list again before notifying, since User may hand back a different list
		// object.
		items = User.getInstance().getFeedItems();
		super.notifyDataSetChanged();
	}

	public int getCount()
	{
		return items.size();
	}

	public Object getItem(int position)
	{
		return items.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		// A missing "from" object gives an empty name. The text is "message", or "story" when
		// there is no message; with neither, optString yields an empty string.
		JSONObject item = items.get(position);
		JSONObject from = item.optJSONObject("from");
		((TextView) view.findViewById(android.R.id.text1)).setText(from == null ? "" : from.optString("name"));
		((TextView) view.findViewById(android.R.id.text2)).setText(item.optString("message", item.optString("story")));
		return view;
	}
}
