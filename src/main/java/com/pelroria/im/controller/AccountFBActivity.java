/*
 * Shows and manages one Facebook account screen. On creation it takes the first user account, or
 * starts a Facebook connect flow when there is none, and switches between the empty layout and the
 * account layout. When the connect flow completes, it stores the account, requests its icon and
 * schedules a logon on the app timer; the online/offline button calls the server's login or
 * logout. An avatar change opens a picker or the camera, and the returned bitmap is compressed to
 * JPEG and sent to the server, after which the header is rebuilt. While resumed, the activity
 * listens for account data changes and closes itself once its account is online.
 */
package com.pelroria.im.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.PelroriaParams;
import com.pelroria.im.LocalNotification;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.R;
import com.pelroria.im.model.Theme;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.NetworkException;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.FacebookIcons;
import com.pelroria.im.util.FacebookUtils;
import com.pelroria.im.util.GUIUtil;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.Util;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.TimerTask;

public class AccountFBActivity extends AbstractPelroriaActivity implements
		Notifiable, FBConnect.Listener, View.OnLongClickListener
{
	private static final String LOG_TAG = "AccountOptionsActivity";

	/**
	 * Both the album picker and the camera use this request code, so onActivityResult treats their
	 * results the same way.
	 */
	public static final int REQUEST_CODE_ICONS = 2;

	/**
	 * The account this screen shows; most methods read this field, and it is null until an account
	 * exists or a connect completes, and again after removal.
	 */
	UserAccount account;

	/**
	 * Only one of the two layouts is visible at a time; displayScreen sets which one, based on
	 * whether an account is passed.
	 */
	LinearLayout hasAccount, noAccount;

	Button tglLoginLogoff;

	/**
	 * Used by buttonClick to build the device id sent with a support email.
	 */
	PelroriaParams params = PelroriaParams.getInstance();

	@Override
	protected boolean hasTitlebar()
	{
		return true;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_fb);

		hasAccount = (LinearLayout) findViewById(R.id.hasAccount);
		noAccount = (LinearLayout) findViewById(R.id.noAccount);

		tglLoginLogoff = (Button)findViewById(R.id.tglLoginLogoff);
	    
	    // Only the first account in the list is used; any others are ignored on this screen.
	    List<UserAccount> fbAccounts = User.getInstance().getAllUserAccountsAsList();

	    UserAccount fbAccount = null;
		if( null != fbAccounts && fbAccounts.size() > 0 ){
			fbAccount = fbAccounts.get(0);
		}
		
		if( null == fbAccount ){
			displayScreen(null);
			// With no account, the empty layout is shown first, and the connect result arrives
			// later through onFBConnectionComplete or onFBConnectionCancelled.
			doFBConnect();
	    }else{
	    	account = fbAccount;
			displayScreen(account);

			// when a permission reload is forced, let the user re-grant the facebook permissions
			if( FacebookUtils.forceFBPermissinoReload ){
				doFBConnect();
				FacebookUtils.forceFBPermissinoReload = false;
			}
	    }
	}
	
	public void removeAccount()
	{
		UserAccount removed = account;
		// The field is cleared before the removal is announced, so the screen shows the empty
		// layout rather than closing for an account whose sign-out is only queued.
		account = null;
		FacebookUtils.removeAccount(removed);
		displayScreen(account);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (Log.debugEnabled())
			Log.d("AddOrEditAccount", "onActivityResult resultCode "
					+ resultCode + " requestCode:" + requestCode);
		// The picker and camera intents set return-data, so the cropped bitmap comes back inline
		// under the "data" extra rather than as a file.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_ICONS
				&& data != null)
		{
			Bitmap img = null;

			try
			{
				// get intent data
				Bundle extras = data.getExtras();

				// get bitmap
				img = (Bitmap) extras.getParcelable("data");

				if (Log.debugEnabled())
					Log.d(LOG_TAG, "GOT RESULT IMG");

				processAndSetImage(img);
			} catch (Exception e)
			{
				if (Log.errorEnabled())
					Log.e(LOG_TAG, "IOException trying to send file.. ", e);
				GUIUtil.showError(
						R.string.alert_dialog_filetransfer_error,
						e.getMessage(), this);
			}

		} else if (resultCode == RESULT_CANCELED && requestCode == REQUEST_CODE_ICONS)
		{
			if (Log.debugEnabled())
				Log.d(LOG_TAG, "set icon cancelled");
		} else
		{
			if (Log.infoEnabled())
				Log.i(LOG_TAG, "In else nothing to do..");
		}

	}

	private void processAndSetImage(Bitmap newImage)
	{
		byte data[] = null;
		// A null image (the Clear option) leaves data null, and that null array is passed
		// unchanged to setBuddyIconOnAccount.
		if( newImage != null )
		{
			ByteArrayOutputStream binary = new ByteArrayOutputStream();
			// Quality 100 is the highest JPEG quality, so the cropped 64 or 128 pixel image is
			// sent with the least compression loss.
			newImage.compress(Bitmap.CompressFormat.JPEG, 100, binary);
			data = binary.toByteArray();
			if (Log.debugEnabled())
				Log.d(LOG_TAG, "compressed to jpeg, length: " + data.length);
		}
    
		// The last two arguments make the dialog indeterminate and cancelable by the user.
		final ProgressDialog dialog = ProgressDialog.show(this,
				ResourceUtils.getString(R.string.alert_dialog_set_icon),
				ResourceUtils.getString(
                        R.string.alert_dialog_set_icon_wait_msg), true, true);
		try
		{
			Server.getInstance().setBuddyIconOnAccount(account, data,
            
					new Server.ProgressCallback()
					{
						@Override
						public void onTaskCompleted(boolean success, Object data)
						{
                        	// The progress dialog is dismissed whether or not the upload
                        	// succeeded; the header is rebuilt only on success.
                        	dialog.cancel();
                        	if( success )
                        	{
                        	// refresh the header on the main thread
								PelroriaIM.getInstance().submitTaskOnMainThread(
										new Runnable() {

											@Override
											public void run() {
												buildHeaderView(account);
											}
                            
                        			});
                        	}
                        }
				});
		} catch (Exception ex)
		{
			// Covers failures thrown synchronously by setBuddyIconOnAccount; the callback never
			// runs in that case, so the dialog is cancelled here.
			Log.e(LOG_TAG, "set icon error", ex);
			dialog.cancel();
			GUIUtil.showError("Set Icon Error", ex.getMessage(), this);
		}
	}
	
	public void onFBConnectionComplete(UserAccount account) 
	{
		this.account = account;
    	FacebookIcons.requestIcon(account);
    	
		// Logon runs as a timer task 50 ms later, not inside this callback; a NetworkException
		// there is logged and shown as a Logon error.
		PelroriaIM.getInstance().getTimer().schedule(
				new TimerTask() {
			        public void run() {
			        
			        	try {
							// logon runs on the timer's thread, so the error dialog is posted back
							// with runOnUiThread.
							logon();
						} catch (final NetworkException e) {
							if (Log.errorEnabled())
								Log.e(LOG_TAG, e.getMessage());
							runOnUiThread(new Runnable() {
								public void run() {
									GUIUtil.showError("Logon", e.getMessage(), AccountFBActivity.this);
								}
							});
						}
			        }
			     },
			    50);
		
		displayScreen(account);
    }

	public void onFBConnectionCancelled() 
	{
	}
	
	/**
	 * The parameter, not the field, decides the layout; callers pass the field, except the connect
	 * callback, which passes the newly connected account.
	 */
	private void displayScreen(UserAccount account) {

		Log.e(LOG_TAG,"Inside displayScreen..account is :"+account+" this.account:"+this.account);
		if (account == null) {
			hasAccount.setVisibility(View.GONE);
			noAccount.setVisibility(View.VISIBLE);

		} else {
			noAccount.setVisibility(View.GONE);
			hasAccount.setVisibility(View.VISIBLE);

			buildHeaderView(account);
			// The button label names the opposite of the current state, so an online account shows
			// "go offline".
			tglLoginLogoff.setText(getString(account.isOnline() ? R.string.button_go_offline : R.string.button_go_online ));

		}

		Button button = (Button) findViewById(R.id.shutdown_button);		
		// The shutdown label depends on whether the server is logged in overall, not on this
		// account's online state.
		button.setText( Server.getInstance().isLoggedIn() ? R.string.menu_logout_shutdown : R.string.menu_shutdown );
		
	}
	
	private void openFacebookHome(){
		Util.facebookAppHome(this);
	}
	
	private void openProfile(){
		String key = account.getKey();
		// The uid is everything after the first colon of the key, so a key "fb:123" gives "123"; a
		// key without a colon gives the whole key, because indexOf returns -1.
		String uid = key.substring(key.indexOf(":")+1);
		Util.facebookUserProfile(this, uid);
	}
	
	private void tglLoginLogoffClicked(){
		try {
			// The action follows the account's current online flag, the same flag displayScreen
			// uses for the button label.
			if( account.isOnline() ) {
				logoff();
			}
			else {
				logon();
			}
		} catch (NetworkException e) {
			Log.e(LOG_TAG, "NetworkException while trying to login", e );
			// The error title depends on the server's connection state at the time of the failure,
			// not on which action was tried.
			if( Server.getInstance().isConnected() ){
				GUIUtil.showError("Logoff", e.getMessage(), this);
			}
			else {
				GUIUtil.showError("Logon", e.getMessage(), this);				
			}
		}
	}

	private void logon() throws NetworkException
	{
		Server.getInstance().login(account);
		// The connection dialog opens only when login returns without throwing.
		PelroriaIM.getInstance().facebookAccountConnectionDialog();

	}
	
	private void logoff() throws NetworkException
	{
		Server.getInstance().logout(account);
		PelroriaIM.getInstance().facebookAccountDisconnectDialog();		
	}
	
	private void buildHeaderView(final UserAccount account) {
		ImageView avatarView;
		TextView accountNameView, statusView;
		Drawable modeIcon = null;

		avatarView = (ImageView) findViewById(R.id.header_avatarImg);
		accountNameView = (TextView) findViewById(R.id.header_accountName);
		statusView = (TextView) findViewById(R.id.header_statusMessage);

		accountNameView.setTextColor(Theme.getPrimaryTextColor());
		statusView.setTextColor(Theme.getSecondaryTextColor());
		
		// Without an account, the header shows the empty icon and leaves the name and status text
		// unchanged.
		if (account != null) {
			modeIcon = ResourceUtils.getModeIconDrawable(account);

			avatarView.setImageBitmap(account.iconForDisplay());
			// The avatar opens the icon options only for accounts that can set an icon; otherwise
			// no click listener is attached here.
			if( account.canSetIcon() ){
				avatarView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						 setBuddyIcon(account);
					}
				});
			}
		}
		else {
			avatarView.setImageBitmap(ResourceUtils.getEmptyIconBitmap());
		}
		
		if (account != null) {
			accountNameView.setText(account.getDisplay());
			// The mode icon is placed to the left of the status text, at its own size.
			if (modeIcon != null)
				statusView.setCompoundDrawablesWithIntrinsicBounds(modeIcon,
						null, null, null);
			statusView.setText(account.isOnline() ? "Online" : "Offline");
		}
	}	
	
	private void launchAlbum() 
	{
		Intent photoPickerIntent = new Intent();
		
		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
		photoPickerIntent.setType("image/*");
		// These crop extras ask the picker for a square image; the output size is 64 pixels for
		// OSCAR accounts and 128 pixels for all others.
		photoPickerIntent.putExtra("crop", "true");
		photoPickerIntent.putExtra("aspectX", 1);
		photoPickerIntent.putExtra("aspectY", 1);
		int outputSize;
		if (account.isOSCAR()) {
			outputSize = 64;
		} else {
			outputSize = 128;
		}
		photoPickerIntent.putExtra("outputX", outputSize);
		photoPickerIntent.putExtra("outputY", outputSize);
		photoPickerIntent.putExtra("return-data", true);
		photoPickerIntent.putExtra("scale", true);
		// A chooser wraps the intent, so the user picks which app supplies the picture.
		startActivityForResult(
				Intent.createChooser(photoPickerIntent, "Select Picture"),
				REQUEST_CODE_ICONS);
	}
	
	private void launchCamera() 
	{
		Intent photoPickerIntent = new Intent();
		// The same crop and size extras are used as in launchAlbum, but the camera intent is
		// started directly, without a chooser.
		photoPickerIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

		photoPickerIntent.putExtra("crop", "true");
		photoPickerIntent.putExtra("aspectX", 1);
		photoPickerIntent.putExtra("aspectY", 1);
		int outputSize;
		if (account.isOSCAR()) {
			outputSize = 64;
		} else {
			outputSize = 128;
		}
		photoPickerIntent.putExtra("outputX", outputSize);
		photoPickerIntent.putExtra("outputY", outputSize);
		photoPickerIntent.putExtra("return-data", true);

		photoPickerIntent.putExtra("scale", true);
		startActivityForResult(photoPickerIntent,
				REQUEST_CODE_ICONS);
	}

	private void launchClear() 
	{
		processAndSetImage( null );
	}

	
	private void setBuddyIcon(final UserAccount account)
	{
		final CharSequence[] items = {
				ResourceUtils.getString(
                        R.string.alert_dialog_set_icon_option_album),
				ResourceUtils.getString(
                        R.string.alert_dialog_set_icon_option_camera),
				ResourceUtils.getString(
                        R.string.alert_dialog_set_icon_option_clear) };
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ResourceUtils.getString(R.string.alert_dialog_set_icon));
		
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				// Each index matches the order of items above: 0 album, 1 camera, 2 clear.
				switch (item)
				{
					case 0:    // album
						launchAlbum();
						break;
						
					case 1:    // launch camera
						launchCamera();
						break;
					case 2:
						launchClear();
					default:
						;
				}
			}
		});
		
		builder.show();
	}
	
    public void doFBConnect(){
    	// This activity is both the context and the listener, so the results return to
    	// onFBConnectionComplete or onFBConnectionCancelled.
    	FBConnect connect = new FBConnect(this, this);
    	connect.connect();
    }

	@Override
	protected void onResume() {
		super.onResume();

		// register notifications
		NotificationCenter
				.sharedCenter()
				.registerNotification(
						Notifiable.Type.ACCOUNTS_DATA_CHANGED, null,
						this);

		// Refreshes the layout and labels when returning to the screen, since the account state
		// may have changed meanwhile.
		displayScreen(account);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// unregister notifications
		NotificationCenter
				.sharedCenter()
				.unregisterNotification(
						Notifiable.Type.ACCOUNTS_DATA_CHANGED, null,
						this);
	}

	/**
	 * Dialog ids are separate from activity request codes, so sharing the value 2 with
	 * REQUEST_CODE_ICONS does not clash.
	 */
	static final int DIALOG_COPY = 2;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {


		case DIALOG_COPY:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage("Copy to clipboard?").setCancelable(true)
					.setPositiveButton(
							R.string.alert_dialog_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									PelroriaIM.getInstance().wipeLicense();
								}
							})
					.setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = alert.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void notificationReceived(final LocalNotification notification) {
		if (notification.getType() == Notifiable.Type.ACCOUNTS_DATA_CHANGED) {
			// The view update is posted to the UI thread, but the wait dialog below is cancelled
			// right away, on the thread that delivered the notification.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if( account != null && account.isOnline() ){
						// account is now online: leave and show the buddy list tab
						HomeActivity.justLoggedInShowBuddyListTab = true;
						finish();
					} else {
						displayScreen(account);
					}
				}
			});
			PelroriaIM.getInstance().cancelWaitDialogIfPresent();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.accounts_fb, menu);
		return true;
	}	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem exit = menu.findItem(R.id.exit);
		// onPrepareOptionsMenu runs each time the menu is shown, so the exit title follows the
		// current login state.
		exit.setTitle(Server.getInstance().isLoggedIn() ? R.string.menu_logout_shutdown : R.string.menu_shutdown);
		return super.onPrepareOptionsMenu(menu);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {

		case R.id.removeAccount:
			removeAccount();
			handled = true;
			break;
			
		case R.id.emaillog:
			Util.emailLog(this);
			handled = true;
			break;
		case R.id.exit:
			PelroriaIM.getInstance().doLogoutAndShutdown(this );
			handled = true;
			break;
			
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public boolean onLongClick(View v) {
		boolean handled;
		// Only TextViews with a tag are handled; the tag is shown in the dialog title, and
		// returning true consumes the long click.
		if ((v instanceof TextView) && v.getTag() != null) {
			// The text is captured when the dialog is built, so the copy holds what was shown at
			// the moment of the long press.
			final String text = ((TextView) v).getText().toString();
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Copy " + v.getTag() + " to clipboard?");
			alert.setMessage(null);
			alert.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// copy to clipboard
							ClipboardManager mgr = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							mgr.setText(text);
						}
					});
			alert.setNegativeButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Canceled.
						}
					});

			alert.show();

			handled = true;
		} else
			handled = false;
		return handled;
	}

	static String getDeviceId(PelroriaParams params) {
		String did = "";
		if (params.getDeviceID() != null) {
			// break line for display
			String dids[] = params.getDeviceID().split("-");
			for (int i = 0; i < dids.length; i++) {
				did += dids[i] + "-";
				if (i == dids.length / 2)
					did += "\n";
			}
			// trim off trailing "-"
			did = did.substring(0, did.length() - 1);
		}
		return did;
	}

	/**
	 * Formats the client key in the same way getDeviceId formats the device id: a line break after
	 * the middle segment, then the trailing character trimmed.
	 */
	static String getClientId(PelroriaParams params) {
		String cid = "";
		if (params.getClientKey() != null) {
			// break line for display
			String cids[] = params.getClientKey().split("-");
			for (int i = 0; i < cids.length; i++) {
				cid += cids[i] + "-";
				if (i == cids.length / 2)
					cid += "\n";
			}
			// trim off trailing "-"
			cid = cid.substring(0, cid.length() - 1);
		}
		return cid;
	}

	public void buttonClick(View v) {
		// Dispatches on the clicked view's id; ids not listed here are ignored.
		int id = v.getId();
		if (id == R.id.review)
			startActivity(Util.getMarketIntent());
		else if (id == R.id.support) {
			startActivity(Util.getSupportSiteIntent());
		} else if (id == R.id.email)
			startActivity(Util.getEmailSupportIntent(getDeviceId(params)));
		else if (id == R.id.tglLoginLogoff)
			tglLoginLogoffClicked();
		else if (id == R.id.btnFacebookProfile)
			openProfile();
		else if (id == R.id.btnFacebookApp)
			openFacebookHome();
		else if (id == R.id.connectAccount)
			doFBConnect();
		else if (id == R.id.shutdown_button) {
			PelroriaIM.getInstance().doLogoutAndShutdown(this );
		}
	}
}
