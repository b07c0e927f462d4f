/*
 * Fills the buddy-info screen from one BuddyAccount. It looks the buddy up by the key extra, and
 * if no buddy matches it finishes before touching any view. It then fills the header views from
 * the buddy and appends two text rows to a ContainerView through addRow.
 */
package com.pelroria.im.controller;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelroria.im.R;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.User;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.view.BackgroundStateListDrawable;
import com.pelroria.im.view.ContainerView;

/**
 * Shows the buddy named by "BUDDY_KEY": icon, name, status and service, then its user name and
 * the account it is a buddy of.
 */
public class BuddyInfoActivity extends AbstractPelroriaActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buddyinfo);

		// The key comes from the "BUDDY_KEY" extra. A missing extra or an unknown key gives null,
		// which is handled just below.
		BuddyAccount buddy = User.getInstance().getBuddyAccountFromKey(getIntent().getStringExtra("BUDDY_KEY"));
		if (buddy == null)
		{
			finish();
			return;
		}
		((ImageView) findViewById(R.id.header_avatarImg)).setImageBitmap(buddy.iconForDisplay());
		((TextView) findViewById(R.id.header_accountName)).setText(buddy.getDisplay());
		TextView statusView = (TextView) findViewById(R.id.header_statusMessage);
		statusView.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getModeIconDrawable(buddy), null, null, null);
		String status = buddy.getStatusMessage();
		// A blank status message falls back to the mode's display text. A message of "   " counts
		// as empty after trimming, so the mode's text is shown; any other message is shown as it
		// is.
		statusView.setText(TextUtils.isEmptyTrimmed(status) ? Mode.convertToDisplayStringMode(buddy.getMode(), getResources()) : status);
		((ImageView) findViewById(R.id.header_serviceImg)).setImageResource(ResourceUtils.getServiceIconResource(buddy.getService()));

		ContainerView container = (ContainerView) findViewById(R.id.infoLayout);
		// The two rows get the position chars 't' then 'b', which go unchanged to
		// BackgroundStateListDrawable as each row's background.
		addRow(container, getString(R.string.format_buddy_username, buddy.getUsername()), 't');
		addRow(container, getString(R.string.format_buddy_account, buddy.getUserAccount().getDisplay()), 'b');
	}

	private void addRow(ContainerView container, String value, char pos)
	{
		// Inflating with attachToRoot false returns the row itself, so its background can be set
		// before addView adds it to the container.
		View view = mInflater.inflate(R.layout.container_text, container, false);
		view.setBackgroundDrawable(new BackgroundStateListDrawable(pos));
		container.addView(view);
		((TextView) view.findViewById(R.id.text)).setText(value);
	}
}
