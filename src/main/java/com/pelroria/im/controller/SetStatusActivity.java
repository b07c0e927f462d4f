/*
 * Lets the user pick a presence mode and an optional custom message, either for the one account
 * named by the ACCOUNT_SELECTED intent extra or, without that extra, for the user's accounts
 * together, and handles the license errors that setting status can raise. onResume registers for
 * four notification types and rebuilds a list of tappable rows, each tagged with a StatusRow. A
 * tap either opens AddCustomStatusActivity or calls doSetStatus, which shows a progress dialog,
 * arms a timeout task and issues a login, logout or status update. The result comes back as a
 * notification whose data cancelProgressDialog turns into an error dialog, a license flow or
 * finish(). The dialog and timeoutTask fields are shared by these paths and by the license
 * callbacks, which reach the UI through runOnUiThread.
 */
package com.pelroria.im.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.licensing.BeejiveGooglePolicy;
import com.android.vending.licensing.Policy;
import com.pelroria.im.PelroriaIM;
import com.pelroria.im.InvalidLicenseKeyException;
import com.pelroria.im.LocalNotification;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.R;
import com.pelroria.im.model.License;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.StatusRow;
import com.pelroria.im.model.Theme;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.Callback;
import com.pelroria.im.network.InvocationBasedPacketHandler;
import com.pelroria.im.network.JTExceptionInfo;
import com.pelroria.im.network.Packet;
import com.pelroria.im.network.server.LicenseResponseHandler;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.GUIUtil;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.util.Util;
import com.pelroria.im.view.BackgroundStateListDrawable;
import com.pelroria.im.view.ContainerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SetStatusActivity extends AbstractPelroriaActivity implements Notifiable, View.OnClickListener {

	/**
	 * REGISTER and EMPTY_KEY are showDialog ids that onCreateDialog dispatches on, so the two must
	 * differ; DELETE_CUSTOM_STATUS is the context menu item id.
	 */
	static final int REGISTER = 2;
	static final int EMPTY_KEY = 3;
	public static final int DELETE_CUSTOM_STATUS = 1;

	static final String LOG_TAG = "SetStatusActivity";
	/**
	 * Holds the progress dialog currently shown, whether for setting status, registering a key or
	 * fetching a license, so that any later callback can cancel it; some callbacks also reset it
	 * to null after cancelling.
	 */
	ProgressDialog dialog = null;
	/**
	 * Pending timeout from the latest doSetStatus; it is cancelled and cleared on a completion
	 * notification, on a failure in the set-status runnable, and in the offline-to-offline case.
	 */
	Runnable timeoutTask = null; 

    private LinearLayout statusContainer;

    private UserAccount userAccount;
	private Mode currentMode;
	private String currentStatusMessage;
	/**
	 * Records whether the target was offline when the last doSetStatus began; cancelProgressDialog
	 * reads it after the notification arrives to tell whether success means a fresh login.
	 */
	private boolean wasOffline;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_linearscrollable);

    	statusContainer = (LinearLayout) findViewById(R.id.screenlayout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause means results only reach this activity
		// while it is in the foreground.
		NotificationCenter.sharedCenter().registerNotification(Type.NOTIFICATION_CUSTOM_STATUS_SAVED, null, this);
		NotificationCenter.sharedCenter().registerNotification(Type.ACCOUNTS_DATA_CHANGED, null, this);
		NotificationCenter.sharedCenter().registerNotification(Type.NOTIFICATION_SETSTATUS_ERROR, null, this);
		NotificationCenter.sharedCenter().registerNotification(Type.NOTIFICATION_LICENSE_KEY_RECEIVED, null, this);

		// The account, mode and message are re-read on every resume, so status changes made
		// elsewhere show up when the screen returns.
		buildView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		NotificationCenter.sharedCenter().unregisterNotification(Type.NOTIFICATION_CUSTOM_STATUS_SAVED, null, this);
		NotificationCenter.sharedCenter().unregisterNotification(Type.ACCOUNTS_DATA_CHANGED, null, this);
		NotificationCenter.sharedCenter().unregisterNotification(Type.NOTIFICATION_SETSTATUS_ERROR, null, this);
		NotificationCenter.sharedCenter().unregisterNotification(Type.NOTIFICATION_LICENSE_KEY_RECEIVED, null, this);
	}

	private void buildView() {
		// With no key, status applies across accounts and currentMode and currentStatusMessage
		// stay null, so isCurrentStatus can only mark the Offline row.
		String accountKey = getIntent().getStringExtra("ACCOUNT_SELECTED");
		if (accountKey != null) {
			this.userAccount = User.getInstance().getUserAccountFromKey(accountKey); 
			this.currentMode = userAccount.getMode();
			this.currentStatusMessage = userAccount.getStatusMessage();
		} else {
			this.userAccount = null;
			this.currentMode = null;
			this.currentStatusMessage = null;
		}
		updateView();
	}

	private void updateView() {
		// updateView runs on every resume and after each custom-status change; without clearing
		// first the rows would be duplicated.
		statusContainer.removeAllViews();
		
		// The map is keyed by the integer from Mode.getMode() and may be null or lack a mode, both
		// of which addStatusGroup checks. The resulting order is Offline, the Available group,
		// then for other accounts the Away and Busy groups and Invisible.
		HashMap<Integer, List<StatusRow>> customStatuses = PelroriaIM.getInstance().getCustomStatuses();
		addSingleStatus(Mode.MODE_OFFLINE);
		addStatusGroup(Mode.MODE_AVAILABLE, customStatuses);
		
		// Facebook accounts only offer offline and available
		if (userAccount == null || userAccount.isFBIM() == false){
			addStatusGroup(Mode.MODE_AWAY, customStatuses);
			addStatusGroup(Mode.MODE_BUSY, customStatuses);
			addSingleStatus(Mode.MODE_INVISIBLE);
		}
	}
	
	/**
	 * Because && binds tighter than ||, this reads as A || B || (C && D). The Offline row is
	 * current when the user is offline for IM accounts or the selected account is offline. Any
	 * other row must match both the mode and the exact message text. Example: an account in Away
	 * whose message equals the Away display string checks the Away header row, while a message
	 * "Lunch" checks only the saved "Lunch" row.
	 */
	private boolean isCurrentStatus(StatusRow row) {
		return
			(User.getInstance().isOnlineForIMAccounts() == false && row.getMode() == Mode.MODE_OFFLINE) ||
			(userAccount != null && userAccount.isOnline() == false && row.getMode() == Mode.MODE_OFFLINE) ||
			(currentMode != null && currentStatusMessage != null) && 
				(currentMode.equals(row.getMode()) && currentStatusMessage.equals(row.getStatusMessage())); 			
	}

	private void addSingleStatus(Mode mode) {
		// Each single status gets its own container holding one row; the view is inflated without
		// attaching and then added explicitly.
		ContainerView groupview = (ContainerView) mInflater.inflate(R.layout.container, statusContainer, false);
		statusContainer.addView(groupview);
		
		View view = mInflater.inflate(R.layout.container_setstatus_checkmark, statusContainer, false);
		view.setBackgroundDrawable(new BackgroundStateListDrawable('s'));
		groupview.addView(view);

		String msg = Mode.convertToDisplayStringMode(mode, this.getResources());
		StatusRow row = new StatusRow(mode, msg, false);
		view.setTag(row);
		view.setOnClickListener(this);

	    TextView textView = (TextView)view.findViewById(R.id.statusMessage);
	    textView.setText(msg);
	    textView.setTypeface(Typeface.DEFAULT_BOLD);
	    textView.setTextColor(Theme.getPrimaryTextColor());
	    
		// This comes after the primary text color is set, so setAsCurrentStatus can override it
		// with the secondary color.
		if(isCurrentStatus(row)){
			setAsCurrentStatus(view);
		}
		
		textView.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getModeIconResource(mode), 0, 0, 0);
	}

	private void setAsCurrentStatus(View view){
		TextView textView = (TextView)view.findViewById(R.id.statusMessage);
		textView.setTextColor(Theme.getSecondaryTextColor());
		ImageView checkMark = (ImageView)view.findViewById(R.id.checkmark);
		checkMark.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Builds one row of a status group. The shape char picks the row background and also its text
	 * style: 't' is bold, and every other shape gets italic text through Util.italics.
	 */
	private View getGroupStatusItem(StatusRow row, char shape){
		View view = mInflater.inflate(R.layout.container_setstatus_checkmark, statusContainer, false);
		view.setBackgroundDrawable(new BackgroundStateListDrawable(shape));
		view.setTag(row);
		view.setOnClickListener(this);

	    TextView textView = (TextView)view.findViewById(R.id.statusMessage);
	    textView.setText(row.getStatusMessage());
	    textView.setTextColor(Theme.getPrimaryTextColor());

	    if(shape == 't'){
	    	textView.setTypeface(Typeface.DEFAULT_BOLD);
	    }
	    else{
	    	textView.setText(Util.italics(textView.getText()));
	    }
	    
		// Current-status styling takes precedence over the grey text given to the add-message
		// placeholder.
		if(isCurrentStatus(row)){
			setAsCurrentStatus(view);
		} else if (row.isCustomMessagePlaceHolder()) {
			textView.setTextColor(Theme.getSecondaryTextColor());
		}
		
		// Setup Context menu for custom status message
		if (row.isCustom() && !row.isCustomMessagePlaceHolder()) {
			registerForContextMenu(view);
		}

		// A row with no mode falls back to the Available icon.
		textView.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getModeIconResource(
				row.getMode() == null ? Mode.MODE_AVAILABLE : row.getMode()), 0, 0, 0);
		
		return view;
	}

	private void addStatusGroup(Mode mode, HashMap<Integer, List<StatusRow>> customStatuses) {

		ContainerView groupview = (ContainerView) mInflater.inflate(R.layout.container, statusContainer, false);
		statusContainer.addView(groupview);

		// For FBIM accounts the group holds only its header, which then gets the same 's' shape as
		// single rows; other accounts get the bold 't' header.
		char shape;
		if(userAccount != null && userAccount.isFBIM()){
			shape = 's';
		} else{
			shape = 't';
		}
		
		View view = getGroupStatusItem(new StatusRow(mode, Mode.convertToDisplayStringMode(mode, getResources()), false), shape);
		groupview.addView(view);
		
		// If this is an FB account, don't allow the user to set the status message
		if (userAccount == null || userAccount.isFBIM() == false) {

			// For non-FBIM accounts the saved custom rows for this mode follow the header with
			// shape 'm', and the placeholder comes last with 'b'. Example: Away with two saved
			// messages yields four rows: a bold header, two italic custom rows and the grey
			// placeholder.
			if (customStatuses != null && customStatuses.get(mode.getMode()) != null) {
				for (StatusRow row : customStatuses.get(mode.getMode())) {
					view = getGroupStatusItem(row, 'm');
					groupview.addView(view);
				}
			}

			// Adding add custom message row
			StatusRow customPlaceHolder = new StatusRow(
					mode,
					this.getResources().getString(R.string.label_status_custommsg),
					true);
			// The placeholder flag routes a tap to AddCustomStatusActivity in onClick and keeps
			// the row out of the context menu.
			customPlaceHolder.setCustomMessagePlaceHolder(true);

			view = getGroupStatusItem(customPlaceHolder, 'b');
			groupview.addView(view);
		}
	}
	
	/*
	 * Implements OnClickListener
	 *
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View view) {
		// Every row built by addSingleStatus and getGroupStatusItem carries a StatusRow tag and
		// has this listener, so the cast holds for them.
		StatusRow row = (StatusRow) view.getTag();
		if (row.isCustomMessagePlaceHolder()) {
			newAddCustomMessageActivity(row.getMode());
		} else {
			doSetStatus(row);
		}
	}
	
	/**
	 * The delete listener removes the status through PelroriaIM and rebuilds the list at once,
	 * without waiting for a notification.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Object obj = v.getTag();
		if (!(obj instanceof StatusRow))
			return;
		final StatusRow toDelete = (StatusRow) obj;
		if (toDelete.isCustomMessagePlaceHolder() || !toDelete.isCustom())
			return;	// Don't allow delete of this custom status

		menu.setHeaderIcon(ResourceUtils.getModeIconResource(toDelete.getMode()));
		menu.setHeaderTitle(toDelete.getStatusMessage());

		MenuItem item = menu.add(0, DELETE_CUSTOM_STATUS, 0, R.string.menu_delete);
		item.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem menuItem) {
				PelroriaIM.getInstance().removeCustomStatus(toDelete);
				buildView();				
				return true;
			}
		});
	}

	/**
	 * Only logs; deleting is done by the listener attached to the item in onCreateContextMenu.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		if (Log.infoEnabled()) {
			Log.i(LOG_TAG, "ContextMenuInfo called on activity...:" + item);
		}
	    return false;
	}

	/**
	 * wasOnline comes from the selected account's state or, with no account, from the user's
	 * overall IM state. Example: no account selected and the user offline gives wasOnline false,
	 * so choosing Away logs in every account.
	 */
	private void doSetStatus(StatusRow row) {
		User user = User.getInstance();
        Server server = Server.getInstance();
        boolean wasOnline = (userAccount != null && userAccount.isOnline()) || 
        					(userAccount == null && user.isOnlineForIMAccounts());

        // Stored in a field because the outcome is handled later, in cancelProgressDialog.
        wasOffline = !wasOnline;
		try {
	        Runnable setStatus = new Runnable() {
	        	public void run() {
					try {
						// A one-element list for the selected account; with no account it is
						// replaced by all online accounts, which only the status-update branch
						// uses.
						List<UserAccount> accts = new ArrayList<UserAccount>(1);
						if (userAccount != null)
							accts.add(userAccount);
						else
							accts = user.getAllOnlineUserAccounts();

						// Four cases. Online to offline logs out, with null meaning all accounts.
						// Online to another mode updates status. Offline to a non-offline mode
						// logs in, which with no account selected covers every account, not only
						// online ones. Offline to offline sends nothing and completes at once.
						if (wasOnline && row.getMode() == Mode.MODE_OFFLINE) {
							if (userAccount != null)
								server.logout(userAccount);
							else
								server.logout(null);
						} else if (wasOnline) {
							server.setStatusForAccounts(accts, row.getMode(), row.getStatusMessage());
						} else if (!row.getMode().equals(Mode.MODE_OFFLINE)) {
							if (userAccount == null)
								server.loginAccounts(user.getAllUserAccountsAsList(), row.getMode(), row.getStatusMessage());
							else
								server.loginAccounts(accts, row.getMode(), row.getStatusMessage());
						} else {
							// No server request is sent, so no notification will follow; the
							// timeout is dropped here, and cancelProgressDialog(null) takes the
							// success branch and finishes the activity.
							PelroriaIM.getInstance().cancelSubmittedTaskFromMainThread(timeoutTask);
							timeoutTask = null;
							cancelProgressDialog(null);
						}
					} catch (Exception e) {
						if (Log.errorEnabled()) {
							Log.e(LOG_TAG, "Exception while setting status " + e.getMessage(), e);
						}

						// The exception becomes the event so that InvalidLicenseKeyException gets
						// its license flow in cancelProgressDialog.
						if (timeoutTask != null) {
							PelroriaIM.getInstance().cancelSubmittedTaskFromMainThread(timeoutTask);
							timeoutTask = null;
						}

						cancelProgressDialog(e);					
					}
	        	}
	        };

	    	  
	    	// A request whose dialog was cancelled with Back leaves its timeout behind.
	    	if (timeoutTask != null)
	    		PelroriaIM.getInstance().cancelSubmittedTaskFromMainThread(timeoutTask);
	    	// When it fires, the timeout cancels the progress dialog on the UI thread and shows a
	    	// timed-out error; it does not finish the activity, and any exception while showing
	    	// the error is ignored.
	    	timeoutTask = new Runnable() {
	    		public void run() {
	    			runOnUiThread(new Runnable() {
	    				public void run() {
	    					try {
	    						if (dialog != null)
	    							dialog.cancel();
	    						
	    						GUIUtil.showError(R.string.title_page_setstatus, R.string.label_error_timedout, SetStatusActivity.this);
	    					} catch (Exception e) {
	    						
	    					}
	    				}
	    			});    		
	    		}
	    	};
	    	
	    	// Scheduled with a delay value of 25000 before the dialog appears, so a hang in the
	    	// request still ends in the timed-out error.
	    	PelroriaIM.getInstance().submitTaskOnMainThread(timeoutTask, 25000L);
	    	String title = ResourceUtils.getString(R.string.alert_dialog_title_settingstatus);
	    	String msg = ResourceUtils.getString(R.string.alert_dialog_waitmsg_settingstatus);
	        // The last two arguments make the dialog indeterminate and cancelable, so Back can
	        // dismiss it while the request continues.
	        dialog = ProgressDialog.show(this, title,
	        		msg, true, true);
	        
	        // Runs synchronously on the calling thread, after the dialog and timeout exist, so
	        // even an immediate failure or the offline-to-offline branch finds both to cancel.
	        setStatus.run();
		} catch (Exception e) { 
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "Exception on doSetStatus..", e);
			};
		}
	}
	
	/**
	 * evt is notification data or an exception caught in doSetStatus. InvalidLicenseKeyException
	 * is tested before the general Exception branch; JTExceptionInfo shows its error message;
	 * anything else, null included, counts as success and finishes the activity.
	 */
	private void cancelProgressDialog(final Object evt) {
		try {
			if (dialog != null)
				dialog.cancel();
		} catch (Exception e) { 
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "exception while cancelling progress dialog", e);
			};
		}
		
		// License cases in order: an expired key opens the REGISTER dialog, an empty key goes to
		// handleEmptyKey, access denied shows an error, a PIN or key mismatch wipes the license
		// and offers to fetch a new one, and any other case shows the exception message.
		if (evt instanceof InvalidLicenseKeyException) {
			InvalidLicenseKeyException licenseException = (InvalidLicenseKeyException) evt;
			if (licenseException.isKeyExpired()) {
				if (!isFinishing())
					handleExpiredKey();
			} else if (licenseException.isKeyEmpty()) {
				if (Log.errorEnabled()) {
					Log.e(LOG_TAG, "key empty exception", licenseException);
				}
				handleEmptyKey();
			} else if (licenseException.isAccessDenied()) {
				if (Log.errorEnabled()) {
					Log.e(LOG_TAG, "Access denied");
				}
				GUIUtil.showError(R.string.alert_dialog_accessdenied, R.string.alert_dialog_accessdenied_msg, SetStatusActivity.this);
			} else if (licenseException.isPinMismatch() || licenseException.isKeyMismatch()) {
				// The stored license is wiped before the user answers, so it stays wiped even if
				// they pick Cancel, which finishes the activity.
				PelroriaIM.getInstance().wipeLicense();

				try {
					Runnable onCancel = new Runnable() {
						public void run() {
							finish();
						}
					};

					Runnable onOK = new Runnable() {
						public void run() {
							try {
								// Errors from the key request log the cause and then, on the UI
								// thread, cancel the dialog and show the REGISTER dialog, but only
								// while the dialog field is non-null; the field is cleared after
								// the cancel.
								Callback.OnResponse onPacket = new LicenseResponseHandler("get") { 
									public void call(JTExceptionInfo exceptionInfo) { 
										if (Log.errorEnabled()) {
											Log.e(LOG_TAG, "Exception on get license..", 
													exceptionInfo.getCause());
										}

										runOnUiThread(new Runnable() {
											public void run() {
												if (dialog != null) {
													dialog.cancel();
													dialog = null;

													if (!isFinishing())
														handleExpiredKey();
												}
											}
										});
									}
									public void call(Packet packet) throws Exception {
										// The license is read only after
										// LicenseResponseHandler.call has handled the packet; a
										// null license leaves the policy unchanged, and this
										// success path makes no UI change.
										super.call(packet);

										License license = getLicense();
										if (license != null) {
											PelroriaIM.getInstance().getPolicy().setLicense(license);
										}
									}
								};
	
								InvocationBasedPacketHandler licenseResponseHandler = new InvocationBasedPacketHandler(onPacket, "licenseResponse");
								Server.getInstance().requestClientKey(licenseResponseHandler, true);					
							} catch (Exception e) { 
								if (Log.errorEnabled()) {
									Log.e(LOG_TAG, "exception on getKey ", e);
								}
								dialog.cancel();
							}
						}
					};
		
					int getLicenseLabelId = R.string.alert_dialog_get_license;
					String getLicenseLabel = ResourceUtils.getString(getLicenseLabelId);
					String setStatusErrorLabel  = ResourceUtils.getString(R.string.alert_dialog_setstatus_error);
					String cancel = ResourceUtils.getString(R.string.alert_dialog_cancel);
					GUIUtil.showOkCancelDialog(setStatusErrorLabel, licenseException.getMessage(), SetStatusActivity.this,
						getLicenseLabel, onOK,
						cancel, onCancel);
				} catch (Exception e) { 
					if(Log.errorEnabled()) {
						Log.e(LOG_TAG, "", e);
					};
				}
			} else {
				String setStatusErrorLabel = ResourceUtils.getString(R.string.alert_dialog_setstatus_error);
				GUIUtil.showError(setStatusErrorLabel, licenseException.getMessage(), SetStatusActivity.this);
			}
		} else if (evt instanceof Exception) {
			Exception setStatusException = (Exception) evt;
			String setStatusError = ResourceUtils.getString(R.string.alert_dialog_setstatus_error);
			GUIUtil.showError(setStatusError, setStatusException.getMessage(), this);
		} else if (evt instanceof JTExceptionInfo) {
			String setStatusError = ResourceUtils.getString(R.string.alert_dialog_setstatus_error);
			GUIUtil.showError(setStatusError, ((JTExceptionInfo) evt).getErrorMessage(), this);
		} else {
			//Just logged in here
			if ((PelroriaIM.isWLMApp() || PelroriaIM.isYahooApp() || PelroriaIM.isAIMApp())  
					&& wasOffline && User.getInstance().isOnlineForIMAccounts()) {
				HomeActivity.justLoggedInShowBuddyListTab = true;
			}
			finish();
		}
	}
	
	/**
	 * A paid app asks through the EMPTY_KEY dialog; otherwise a key is requested at once behind a
	 * progress dialog. Neither happens once the activity is finishing.
	 */
	private void handleEmptyKey() {
		if (Log.errorEnabled()) {
			Log.e(LOG_TAG, "HANDLE EMPTY KEY ERROR");
		}

		if (!isFinishing()) {
			if (PelroriaIM.isPaidApp())
				this.showDialog(EMPTY_KEY);
			else
				getLicense("Please Wait", "Connecting to Quillon servers...");
		}

	}
	
	private void handleExpiredKey() {
		if (Log.errorEnabled()) {
			Log.e(LOG_TAG, "HANDLE EXPIRED KEY ERROR");
		}

		if (!isFinishing())
			this.showDialog(REGISTER);
	}

    /**
     * Dialogs created here are managed by showDialog and built once per id, so text chosen in the
     * builders reflects the license at first showing.
     */
    protected Dialog onCreateDialog(int id) {
		if (id == REGISTER) {
			return onRegisterCreateDialog();
		} else if (id == EMPTY_KEY) {
			return onEmptyKeyCreateDialog();
		} else{
			return super.onCreateDialog(id);
		}
    }
	
	/**
	 * Message choice: no license gives the no-license text; a beta license gives the beta text in
	 * its Google or non-Google form; otherwise the expiration date is formatted into the Google
	 * string, which the non-Google string replaces when Google licensing is off.
	 */
	private Dialog onRegisterCreateDialog() {
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    BeejiveGooglePolicy pelroriaGoogleLicensePolicy = 
	    	PelroriaIM.getInstance().getPolicy();
	    boolean usingGoogle = pelroriaGoogleLicensePolicy.usingGoogleLicensing();    
	    
	    
	    alert.setTitle(R.string.alert_dialog_register);
	    License license = pelroriaGoogleLicensePolicy.getLicense();
	    if(license != null){
	    	if(license.isBeta()){
	    		if(usingGoogle){
	    			alert.setMessage(R.string.alert_dialog_beta_license_expired_msg_withgoogle);
	    		} else {
	    			alert.setMessage(R.string.alert_dialog_beta_license_expired_msg);
	    		}
	    	} else {
	    		String msg = String.format(ResourceUtils.getString(R.string.format_licensekey_expired_msg_withgoogle), 
				        license.getExpirationDate());
	    		
	    		if(usingGoogle == false){
	    			msg = String.format(ResourceUtils.getString(R.string.format_licensekey_expired_msg), 
		    		             license.getExpirationDate());
	    		}
	    		
	    		alert.setMessage(msg);
	    	}
	    }
	    else{
	    	alert.setMessage(R.string.alert_dialog_nolicense_msg);
	    }
  
	    AlertDialog alertDialog;
	    
	    // Without Google licensing the user types a key into a single-line field and registers it;
	    // with Google licensing the OK button opens the market intent instead.
	    if(!usingGoogle){
			// Set an EditText view to get user input 
			final EditText input = new EditText(this);
			input.setSingleLine();
			alert.setView(input);

			String register = ResourceUtils.getString(R.string.alert_dialog_register);
			alert.setPositiveButton(register, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						String licenseKey = input.getText().toString();
						if (TextUtils.isNotEmpty(licenseKey)) {
							// The key is lower-cased and trimmed before it is sent to register.
							licenseKey = licenseKey.toLowerCase().trim();
							String title = ResourceUtils.getString(R.string.alert_dialog_register_license_key);
							String msg = ResourceUtils.getString(R.string.alert_dialog_waitmsg_registering);
							// Kept in the shared dialog field so the response callbacks below can
							// cancel it.
							SetStatusActivity.this.dialog = ProgressDialog.show(SetStatusActivity.this, title,msg, true, true);

							Callback.OnResponse onPacket = new LicenseResponseHandler("set") { 
								// On failure the cause is logged, and on the UI thread the
								// progress dialog is cancelled and cleared before the server's
								// error message is shown.
								public void call(JTExceptionInfo exceptionInfo) {
									Throwable th = exceptionInfo.getCause();
									if (Log.errorEnabled()) {
										Log.e(LOG_TAG, "", th);
									}

									runOnUiThread(new Runnable() {
										public void run() {
											if (SetStatusActivity.this.dialog != null) {
												SetStatusActivity.this.dialog.cancel();
												SetStatusActivity.this.dialog = null;
											}

											GUIUtil.showError(R.string.alert_dialog_register, 
												exceptionInfo.getErrorMessage(), 
												SetStatusActivity.this);
										}
									});
								}

								// On success the parsed license is stored in the policy, and then
								// on the UI thread the progress dialog is closed and a
								// license-retrieved dialog is shown.
								public void call(Packet packet) throws Exception {
									super.call(packet);

									License license = getLicense();
									if (license != null) {
										 PelroriaIM.getInstance().getPolicy().setLicense(license);
									}

									Runnable r = new Runnable() {
										public void run() {
											try {
												if (SetStatusActivity.this.dialog != null) {
													SetStatusActivity.this.dialog.cancel();
													SetStatusActivity.this.dialog = null;
												}

												GUIUtil.showOkCancelDialog(R.string.label_license, R.string.alert_dialog_licenseretrieved_msg, SetStatusActivity.this);
											} catch (Exception e) { 
												if (Log.errorEnabled()) {
													Log.e(LOG_TAG, "exception while cancelling progress dialog", e);
												};
											}
										}
									};

									runOnUiThread(r);
								}
							};

							InvocationBasedPacketHandler licenseResponseHandler = new InvocationBasedPacketHandler(onPacket, "licenseResponse");
							Server.getInstance().register(licenseKey, licenseResponseHandler, true);

						} else {
							GUIUtil.showError(R.string.alert_dialog_register, 
									R.string.alert_dialog_empty_license_warn, SetStatusActivity.this);
						}
					} catch (Exception e) { 
						if (Log.errorEnabled()) {
							Log.e(LOG_TAG, "Exception on registering", e);
						};
					}
				}
			});

			String cancel  = ResourceUtils.getString(R.string.alert_dialog_cancel);
			alert.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				    dialog.cancel();
				}
			});
			alertDialog = alert.create();
		} else {
			// Not cancelable, so Back does not dismiss it; the user must choose OK, which opens
			// the market intent, or Cancel.
			alert.setCancelable(false);
			alert.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener () {
				public void onClick(DialogInterface dialogInterface, int whichButton) {
					try {
						dialogInterface.cancel();
						Intent marketIntent = com.pelroria.im.util.Util.getMarketIntent();
						startActivity(marketIntent);
					} catch (Exception e) { 
						if (Log.errorEnabled()) {
							Log.e(LOG_TAG, "Exception on AlertDialog onClick", e);
						};
					}
				}
			});

			String cancel  = ResourceUtils.getString(R.string.alert_dialog_cancel);
			alert.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				    dialog.cancel();
				}
			});
			alertDialog = alert.create();
		}
		return alertDialog;
		
	}
	
	/**
	 * If the policy lets the user ask for a key, the positive button starts getLicense with
	 * trial-key labels and Cancel dismisses; otherwise there is a single OK that only dismisses,
	 * and Back is disabled.
	 */
	private Dialog onEmptyKeyCreateDialog() {
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);

	    alert.setTitle(R.string.alert_dialog_emptykey);
	    alert.setMessage(R.string.alert_dialog_nolicense_msg);
	  
	    Policy policy = PelroriaIM.getInstance().getPolicy();
	    boolean canUserAskForKey = policy.canUserAskForKey();
	    
	    AlertDialog alertDialog;
	    if(canUserAskForKey){
		    alert.setPositiveButton(R.string.alert_dialog_get_trialkey, new DialogInterface.OnClickListener () {
				public void onClick(DialogInterface dialogInterface, int whichButton) {
					getLicense(ResourceUtils.getString(R.string.alert_dialog_get_trialkey), 
		    				   ResourceUtils.getString(R.string.alert_dialog_waitmsg_gettingkey));
				}
			});
			
			String cancel  = ResourceUtils.getString(R.string.alert_dialog_cancel);
			alert.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				    dialog.cancel();
				}
			});
			alertDialog = alert.create();
	    } else {
	    	alert.setCancelable(false);
			alert.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener () {
				public void onClick(DialogInterface dialogInterface, int whichButton) {
					try {
						dialogInterface.cancel();
					} catch (Exception e) { 
						if (Log.errorEnabled()) {
							Log.e(LOG_TAG, "Exception on AlertDialog onClick", e);
						};
					}
				}
			});
			alertDialog = alert.create();
	    }
		return alertDialog;
	}
	
	/**
	 * Shows a progress dialog and requests a client key. Failure cancels and clears the dialog,
	 * then shows the server message in a paid app or a fixed message otherwise. Success stores any
	 * parsed license, cancels the dialog without clearing the field, and confirms only in a paid
	 * app.
	 */
	private void getLicense(String progressTitle, String progressMsg) {
		try {
			
		    dialog = ProgressDialog.show(this, progressTitle, progressMsg, true, true);
		
		    Callback.OnResponse onPacket = new LicenseResponseHandler("get") { 
				public void call(JTExceptionInfo exceptionInfo) {
					Throwable th = exceptionInfo.getCause();
					if (Log.errorEnabled()) {
						Log.e(LOG_TAG, "", th);
					}
					
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								if (dialog != null) {
									dialog.cancel();
									dialog = null;
								}
							} catch (Exception e) {
								if (Log.errorEnabled()) {
									Log.e(LOG_TAG, "Exception on cancelling dialog", e);
								}
							}
							
							if (PelroriaIM.isPaidApp())
								GUIUtil.showError(R.string.alert_dialog_get_license, 
										exceptionInfo.getErrorMessage(), 
										SetStatusActivity.this);
							else
								GUIUtil.showError("Sorry", "There was a problem contacting the Quillon servers", SetStatusActivity.this);
						}
					});
				}
	
				public void call(Packet packet) throws Exception {
					super.call(packet);
		
					License license = getLicense();
					if (license != null) {
						 PelroriaIM.getInstance().getPolicy().setLicense(license);
					}
					
					Runnable r = new Runnable() {
						public void run() {
							try {
								if (dialog != null)
									dialog.cancel();

								if (PelroriaIM.isPaidApp())
									GUIUtil.showOkCancelDialog(R.string.label_license, 
															   R.string.alert_dialog_licenseretrieved_msg, 
															   SetStatusActivity.this);
							} catch (Exception e) { 
								if (Log.errorEnabled()) {
									Log.e(LOG_TAG, "exception while cancelling progress dialog", e);
								};
							}
						}
					};

					runOnUiThread(r);
					
				}
			};

			InvocationBasedPacketHandler licenseResponseHandler = new InvocationBasedPacketHandler(onPacket, "licenseResponse");
			Server.getInstance().requestClientKey(licenseResponseHandler, true);					
		} catch (Exception e) { 
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "Exception on getting license key", e);
			};
		}
	}
    
    /**
     * Request code checked in onActivityResult; it shares the value 1 with DELETE_CUSTOM_STATUS,
     * but request codes and menu ids are separate namespaces.
     */
    public int CUSTOM_STATUS_REQUEST  = 1;

    /**
     * The mode travels as its integer value under the "Mode" extra.
     */
    private void newAddCustomMessageActivity(Mode mode) {
		int modeVal = mode.getMode();
    	Intent intent = new Intent(this, AddCustomStatusActivity.class);
		intent.putExtra("Mode", modeVal);
		startActivityForResult(intent, CUSTOM_STATUS_REQUEST);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result is used; the new StatusRow arrives as the serializable extra
        // "NEW_STATUS" and is applied at once, so a newly added message also becomes the current
        // status.
        if (requestCode == CUSTOM_STATUS_REQUEST && resultCode == AddCustomStatusActivity.RESULT_OK) {
        	StatusRow status = (StatusRow) data.getSerializableExtra("NEW_STATUS");
        	doSetStatus(status);
        }
    }

	@Override
	public void notificationReceived(LocalNotification notification) {
		if (notification.getType() == Type.NOTIFICATION_CUSTOM_STATUS_SAVED) {
			
			// Posting to the decor view runs the rebuild on the UI thread's message queue.
			getWindow().getDecorView().post(new Runnable() {
				public void run() {
					buildView();					
				}
			});
			
		} else if (notification.getType() == Type.ACCOUNTS_DATA_CHANGED || 
					notification.getType() == Type.NOTIFICATION_SETSTATUS_ERROR || notification.getType() == Type.NOTIFICATION_LICENSE_KEY_RECEIVED) {
			// All three types end the pending request: the timeout is cancelled here and the event
			// is handled on the UI thread. Data that is not an exception or JTExceptionInfo, null
			// included, takes the success branch and finishes the activity.
			final Object evt = notification.getData();
			
			if (timeoutTask != null) {
				PelroriaIM.getInstance().cancelSubmittedTaskFromMainThread(timeoutTask);
				timeoutTask = null;
			}

			runOnUiThread(new Runnable() {
				public void run() {
					cancelProgressDialog(evt);
				}
			});

		}
	}

}
