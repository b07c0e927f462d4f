/*
 * Lets the user add a new IM account or edit an existing one, chosen by whether the starting
 * intent carries an "ACCOUNT_KEY". For an existing account the form is built at once; for a new
 * one the service comes from the app flavour, the intent or a service-selection screen answered in
 * onActivityResult, and Facebook goes through FBConnect instead of the form. displayScreen builds
 * the header and two tables and keeps references to whichever input widgets it created, and
 * verifyAndSaveAccount reads only the widgets that exist, writes them into the account and pushes
 * profile, display name and privacy to the server. The shared account field stays null while
 * adding until a save creates it. Saves and icon changes post ACCOUNTS_DATA_CHANGED, which this
 * activity also listens for while resumed and answers by rebuilding the screen.
 */
package com.pelroria.im.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.LocalNotification;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.R;
import com.pelroria.im.model.ExternalImage;
import com.pelroria.im.model.MSNPointOfPresence;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.Theme;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.BitmapUtils;
import com.pelroria.im.util.FacebookIcons;
import com.pelroria.im.util.GUIUtil;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.util.Util;
import com.pelroria.im.view.BackgroundStateListDrawable;
import com.pelroria.im.view.ContainerTableView;
import com.pelroria.im.view.ContainerTitleView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Manages adding / editing a user account.
 * 
 */
public class AccountActivity extends AbstractPelroriaActivity implements
		FBConnect.Listener, Notifiable {

	private static final String LOG_TAG = "AddorEditAccount";
	/**
	 * Set only in onCreate when no account key is given; saveClicked uses it to send a freshly
	 * created account on to the status screen.
	 */
	boolean isNewAccount;
	// Stores user selected service type
	private String selectedService;
	/**
	 * Distinguishes the service-selection result from the icon-picker result (REQUEST_CODE_ICONS,
	 * 2) in onActivityResult.
	 */
	private static int REQUEST_CODE_SERVICE_SELECTION = 1;

	/**
	 * Each input field stays null unless displayScreen created its row for the current service and
	 * state; verifyAndSaveAccount null-checks them to decide what to save. editUserName exists
	 * only while adding an account.
	 */
	EditText editUserName;
	EditText editPassword;
	EditText editResource;
	EditText editPriority;
	EditText editDescription;
	EditText editProfile;

	EditText editDisplayName;

	Spinner editPrivacy;

	EditText editHost;
	EditText editPort;
	Spinner editSSL;
	/**
	 * Stays true for the life of the activity once the MSN locations title is inserted.
	 */
	boolean msnPoPTitleAdded;

	/**
	 * Null while adding until verifyAndSaveAccount creates the account; set in onCreate when
	 * editing, and replaced by a new object if the user name changes on save.
	 */
	UserAccount account;

	/**
	 * mainTable holds user name, password, description and online-only rows; secondaryTable holds
	 * Jabber/Google Talk connection settings or MSN locations. Both are emptied at the start of
	 * every displayScreen.
	 */
	ContainerTableView mainTable;
	ContainerTableView secondaryTable;

	LinearLayout accountLayout;

	/**
	 * Dialog id handled by onCreateDialog for the unsaved-changes warning.
	 */
	static final int DIALOG_CLOSE_EDIT = 0;

	Button btnSaveAccount;

	// ///////////////////////////////////////////////////////////////
	//
	// Activity Lifecycle
	//
	// ///////////////////////////////////////////////////////////////

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		// A missing key means a new account; a present key is looked up below as an existing one.
		String accid = i.getStringExtra("ACCOUNT_KEY");
		if (accid == null) {
			isNewAccount = true;
			setTitle(R.string.title_page_addaccount);

			// The lite build blocks adding when more than three accounts already exist: with 3
			// accounts the flow continues, with 4 the dialog appears. Both buttons finish the
			// activity.
			if (PelroriaIM.isLiteApp()) {
				ArrayList<UserAccount> accounts = User.getInstance()
						.getAllUserAccountsAsList();
				Log.i("", "accounts size " + accounts.size());
				if (accounts.size() > 3) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.alert_dialog_liteapp_three_accounts)
							.setCancelable(false)
							.setPositiveButton(
									R.string.alert_dialog_upgrade,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											Intent intent = Util
													.getWebsiteIntent(true);
											startActivity(intent);
											dialog.cancel();
											finish();
										}
									})
							.setNegativeButton(
									R.string.alert_dialog_no_thanks,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
											finish();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
					// Returns before any layout is set, so only the dialog is shown.
					return;
				}
			}

			// Single-service app flavours override whatever service the intent asked for.
			String knownService = i.getStringExtra("SERVICE_NAME");
			if (PelroriaIM.isWLMApp()) {
				knownService = "msn";
			} else if (PelroriaIM.isYahooApp()) {
				knownService = "yahoo";
			} else if (PelroriaIM.isAIMApp()) {
				knownService = "aim";
			}

			// If the staring intent had a valid service specified, we will take
			// that server into the contexts and continue with the rest of the
			// elements
			// Otherwise we are supposed to invoke the service selection screen
			if (knownService != null) {
				selectedService = knownService;
				setContentView(R.layout.account);
				displayScreen(null);
			} else if (PelroriaIM.isFacebookApp()) {
				doFBConnect();
			} else {
				invokeServiceSelectionActivity();
			}
		} else {
			setContentView(R.layout.account);
			setTitle(R.string.title_page_editaccount);
			// selectedService is copied from the loaded account so code that reads
			// selectedService, such as the user name label, sees the account's service.
			account = User.getInstance().getOrCreateUserIMAccountFromService(
					accid);
			selectedService = account.getService();
			displayScreen(account);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration is paired with the unregister in onPause, so data-change notifications are
		// only handled while the activity is in the foreground.
		NotificationCenter.register(Type.ACCOUNTS_DATA_CHANGED, null, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		NotificationCenter.unregister(Type.ACCOUNTS_DATA_CHANGED, null, this);
	}

	@Override
	public void notificationReceived(LocalNotification note) {
		// account is still null while adding, in which case the new-account form is rebuilt.
		if (note.is(Type.ACCOUNTS_DATA_CHANGED)) {
			// will rebuild header..
			displayScreen(account);
		}
	}

	private void invokeServiceSelectionActivity() {
		Intent i;
		i = new Intent(AccountActivity.this, ServiceSelectionActivity.class);
		// The answer arrives in onActivityResult under REQUEST_CODE_SERVICE_SELECTION.
		startActivityForResult(i, REQUEST_CODE_SERVICE_SELECTION);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		if (Log.infoEnabled()) {
			Log.i("AddOrEditAccount", "onActivityResult resultCode " + resultCode
					+ " requestCode:" + requestCode);
		}
		// Cancelling service selection leaves no service to build a form for, so the activity
		// ends.
		if (resultCode == Activity.RESULT_CANCELED
				&& requestCode == REQUEST_CODE_SERVICE_SELECTION) {
			if (Log.infoEnabled()) {
				Log.i(LOG_TAG, "resultCode cancelled what to do??..");
			}
			finish();
		} else if (resultCode == Activity.RESULT_OK
				&& requestCode == REQUEST_CODE_SERVICE_SELECTION
				&& intent != null) {
			selectedService = intent.getStringExtra("SELECTED_SERVICE");
			if (Log.infoEnabled())
				Log.i(LOG_TAG, "Selected Service:" + selectedService);
			// "fbim" marks Facebook, which is configured through FB Connect rather than this form.
			boolean isFB = selectedService.equals("fbim") ? true
					: false;
			// Facebook accounts are set up through FB Connect
			if (isFB) {
				doFBConnect();
			} else {
				setContentView(R.layout.account);
				displayScreen(null);

			}
		} else if (resultCode == Activity.RESULT_OK
				&& requestCode == REQUEST_CODE_ICONS
				&& intent != null) {
			try {
				// The icon pickers ask for "return-data", so the cropped bitmap arrives inline in
				// the "data" extra. Any exception here that processAndSetImage does not catch
				// itself is logged and shown as an error dialog.
				Bitmap newImage = (Bitmap) intent.getExtras().getParcelable(
						"data");
				if (Log.infoEnabled()) {
					Log.i(LOG_TAG, "GOT RESULT IMG");
				}
				processAndSetImage(newImage);
			} catch (Exception e) {
				if (Log.errorEnabled()) {
					Log.e(LOG_TAG, "IOException trying to send file.. ", e);
				}
				GUIUtil.showError(R.string.alert_dialog_filetransfer_error,
						e.getMessage(), this);
			}
		} else if (resultCode == Activity.RESULT_CANCELED
				&& requestCode == REQUEST_CODE_ICONS) {
			// A cancelled icon pick is only logged; the current icon stays.
			if (Log.debugEnabled())
				Log.d(LOG_TAG, "set icon cancelled");
		} else {
			if (Log.infoEnabled()) {
				Log.i(LOG_TAG, "In else nothing to do..");
			}
		}
	}

	/**
	 * A null bitmap means clear the icon (see launchClear), so reducedImage stays null and null is
	 * sent to the server. Otherwise the bitmap is compressed to JPEG at quality 100, the decoded
	 * result is cached under the account's icon key and a data-change notice is posted, so views
	 * can show the new icon before the server answers. The header is rebuilt again only after the
	 * server reports success.
	 */
	private void processAndSetImage(Bitmap newImage) {
		byte[] reducedImage = null;
		if (newImage != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			newImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			reducedImage = bos.toByteArray();
			ExternalImage.cache(account.getIconCacheKey(),
					BitmapUtils.getBitmapFromBytes(reducedImage));
			notifyAccountDataChange();
			if (Log.infoEnabled()) {
				Log.i(LOG_TAG, "compressed to jpeg, length: "
						+ reducedImage.length);
			}
		}

		// Indeterminate and cancelable; it is closed either by the server callback or by the catch
		// below.
		final ProgressDialog dialog = ProgressDialog.show(this,
				ResourceUtils.getString(R.string.alert_dialog_set_icon),
				ResourceUtils
						.getString(R.string.alert_dialog_set_icon_wait_msg),
				true, true);
		Server.ProgressCallback callback = new Server.ProgressCallback() {
			@Override
			public void onTaskCompleted(boolean success, Object data) {
				dialog.cancel();
				if (success) {
					// The rebuild is submitted through submitTaskOnMainThread, which is where view
					// updates must run.
					PelroriaIM.getInstance().submitTaskOnMainThread(new Runnable() {
						@Override
						public void run() {
							buildHeaderView(account);
						}
					});
				}
			}
		};
		try {
			Server.getInstance().setBuddyIconOnAccount(account, reducedImage,
					callback);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "set icon error", ex);
			// If the call itself throws, no callback will close the dialog, so it is closed here.
			dialog.cancel();
			GUIUtil.showError("Set Icon Error", ex.getMessage(), this);
		}

	}

	// ////////////////////////////////////////////////////////
	//
	// FBConnect.Listener Implementation
	//
	// ////////////////////////////////////////////////////////
	@Override
	public void onFBConnectionComplete(UserAccount account) {
		// A connected account goes to the status screen in offline mode, as saveClicked does for
		// new accounts; the activity finishes whether or not an account came back.
		FacebookIcons.requestIcon(account);
		if (account != null) {
			Intent intent = new Intent(this, SetStatusActivity.class);
			intent.putExtra("ACCOUNT_SELECTED", account.getKey());
			intent.putExtra("MODE_SELECTED", Mode.MODE_OFFLINE);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onFBConnectionCancelled() {
		// Cancelling FB Connect leaves nothing to edit, so the activity ends.
		finish();
	}

	// ///////////////////////////////////////////////////////////////
	//
	// Utils
	//
	// ///////////////////////////////////////////////////////////////
	/**
	 * Populates Account form based on existing or new Account
	 * 
	 * @param account
	 *            UserAccount Object representing the Existing or a New Account
	 */
	private void displayScreen(UserAccount account) {

		// Tables are cleared so repeated calls, for example from notificationReceived, rebuild
		// from scratch. The shape char handed to each row marks its place in the table as used
		// here: 't' first, 'm' middle, 'b' last, 's' alone.
		buildHeaderView(account);
		accountLayout = (LinearLayout) findViewById(R.id.accountlayout);
		mainTable = (ContainerTableView) findViewById(R.id.mainTable);
		secondaryTable = (ContainerTableView) findViewById(R.id.secondaryTable);
		mainTable.removeAllViews();
		secondaryTable.removeAllViews();

		TableRow row;
		TableRow inputRow;
		// An existing account's own service wins over selectedService.
		String service = selectedService;
		if (account != null)
			service = account.getService();
		boolean isFB = service.equals("fbim") ? true : false;

		// don't need to display for FB
		if (account == null && isFB) {
			// A new Facebook account skips the form and runs FB Connect instead.
			doFBConnect();
		} else {

			// Existing account - user name is shown as a label
			String usernameLabel = ResourceUtils
					.getUserNameLabel(selectedService);
			if (account != null) {
				mainTable.addLabelRow(usernameLabel,
						account.getUsernameForDisplay(), true, 't');
			} else {
				// New account - user name is editable
				boolean isICQScreeNamePin = service.equalsIgnoreCase("icq");
				// For ICQ the same boolean flag as on the priority and port rows is passed, and
				// capitals are requested; other services get an email-address keyboard.
				row = mainTable.addTextInputRow(usernameLabel, "",
						isICQScreeNamePin, 't');
				editUserName = (EditText) row.findViewById(R.id.textInput);
				editUserName
						.setHint(ResourceUtils.getUserNameHint(selectedService));
				editUserName
						.setRawInputType(isICQScreeNamePin ? InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
								: InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				// Mirrors typed text into the header name, since a new account has no display name
				// to show there yet.
				editUserName.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence text,
							int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence text, int start,
							int before, int count) {

						TextView headerAccountName = (TextView) findViewById(R.id.header_accountName);
						headerAccountName.setText(text);
					}

					@Override
					public void afterTextChanged(Editable text) {
					}
				});
			}
			// Every service except Facebook gets a password row; an existing password is prefilled
			// so passwordChanged can compare against it on save.
			if (!isFB) {
				String pwd = (account == null) ? "" : account.getPassword();
				inputRow = mainTable.addTextInputRow(
						getString(R.string.label_password), pwd, 'm');
				editPassword = (EditText) inputRow.findViewById(R.id.textInput);
				editPassword.setHint(getString(R.string.label_required));
				editPassword.setRawInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				editPassword
						.setTransformationMethod(new PasswordTransformationMethod());
			}
			// Only online OSCAR, ICQ or MSN accounts get the server-backed rows below; then
			// description is a middle row, otherwise it closes the table.
			boolean isOnline = false;
			if (account != null && account.isOnline()
					&& (account.isOSCAR() || account.isICQ() || account.isMSN())) {
				isOnline = true;
			}
			char shape = isOnline ? 'm' : 'b';

			inputRow = mainTable.addTextInputRow(
					getString(R.string.label_description),
					(account == null) ? "" : account.getNickname(), shape);
			editDescription = (EditText) inputRow.findViewById(R.id.textInput);
			editDescription.setHint(R.string.label_optional);

			if (isOnline) {

				// OSCAR gets an editable multi-line profile ("property"), MSN an editable display
				// name and ICQ a read-only display name label, which has no field and so is never
				// saved.
				if (account.isOSCAR()) {
					inputRow = mainTable.addTextInputRow(
							getString(R.string.label_buddy_profile),
							account.getExtendedProperty("property"),
							'm');
					editProfile = (EditText) inputRow.findViewById(R.id.textInput);
					editProfile.setSingleLine(false);
					editProfile.setHint(R.string.label_optional);

				} else if (account.isMSN()) {
					row = mainTable.addTextInputRow(
							getString(R.string.label_displayname),
							account.getExtendedProperty("displayName"),
							'm');
					editDisplayName = (EditText) row.findViewById(R.id.textInput);
					editDisplayName.setHint(R.string.label_optional);
				} else if (account.isICQ()) {
					mainTable
							.addLabelRow(
									getString(R.string.label_displayname),
									account.getExtendedProperty("displayName"),
									'm');
				}

				// Privacy uses the MSN list for MSN and the AIM list for OSCAR and ICQ.
				inputRow = mainTable
						.addSpinnerInputRow(getString(R.string.label_privacy), 'b');
				editPrivacy = (Spinner) inputRow.findViewById(R.id.spinnerInput);
				ArrayAdapter<CharSequence> adapter = ArrayAdapter
						.createFromResource(this,
								account.isMSN() ? R.array.msn_privacy
										: R.array.aim_privacy,
								android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				editPrivacy.setAdapter(adapter);
				String priv = account.getExtendedProperty("privacy");
				if (TextUtils.isNotEmpty(priv)) {
					// Stored privacy is 1-based while spinner positions are 0-based: a stored "2"
					// selects position 1, and verifyAndSaveAccount adds the 1 back.
					int p = Integer.parseInt(priv);
					editPrivacy.setSelection(p - 1);
				}
			}

			// Jabber and Google Talk get resource and priority rows; a new account's resource
			// defaults to the device model. A priority of 0 shows as empty with a "default" hint,
			// and empty is saved back as 0.
			if (service.equals("jabber")
					|| service.equals("gtalk")) {
				secondaryTable.setVisibility(View.VISIBLE);
				String res = (account == null) ? Build.MODEL : account
						.getResourceName();

				inputRow = secondaryTable.addTextInputRow(
						getString(R.string.label_resource), res, 't');
				editResource = (EditText) inputRow.findViewById(R.id.textInput);
				editResource.setHint(R.string.label_optional);
				String priority = (account != null && account.getPriority() != 0) ? (""
						+ account.getPriority())
						: "";
				// For Jabber more rows follow, so priority is a middle row; for Google Talk it
				// closes the table.
				shape = service.equals("jabber") ? 'm' : 'b';
				inputRow = secondaryTable.addTextInputRow(
						getString(R.string.label_priority), priority, true, shape);
				editPriority = (EditText) inputRow.findViewById(R.id.textInput);
				editPriority.setRawInputType(InputType.TYPE_CLASS_NUMBER);
				editPriority.setHint(R.string.label_default);
				if (service.equals("jabber")) {
					inputRow = secondaryTable.addTextInputRow(getString(R.string.label_host),
							(account == null) ? "" : account.getHost(), 'm');
					editHost = (EditText) inputRow.findViewById(R.id.textInput);
					editHost.setHint(R.string.label_default);

					// A port of 0 or less shows as empty and is saved back as 0.
					String port = (account != null && account.getPort() > 0) ? ""
							+ account.getPort() : "";
					inputRow = secondaryTable.addTextInputRow(getString(R.string.label_port), port, true,
							'm');
					editPort = (EditText) inputRow.findViewById(R.id.textInput);
					editPort.setHint(R.string.label_default);
					editPort.setRawInputType(InputType.TYPE_CLASS_NUMBER);

					inputRow = secondaryTable
							.addSpinnerInputRow(getString(R.string.label_ssl), 'b');
					editSSL = (Spinner) inputRow.findViewById(R.id.spinnerInput);

					ArrayAdapter<CharSequence> adapterSSL = ArrayAdapter
							.createFromResource(AccountActivity.this,
									R.array.jabber_ssl,
									android.R.layout.simple_spinner_item);
					adapterSSL
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					editSSL.setAdapter(adapterSSL);
					// SSL spinner position 1 means legacy SSL, matching the check in
					// verifyAndSaveAccount; a new account keeps the default first position.
					if (account != null)
						editSSL.setSelection(account.isLegacySSL() ? 1 : 0);
				}
			} else if (account != null && account.isOnline() && account.isMSN()) {
				ArrayList<MSNPointOfPresence> pops = MSNPointOfPresence
						.parse(account.getMSNPoP());
				secondaryTable.setVisibility(View.VISIBLE);

				// The title goes into accountLayout, which removeAllViews on the tables does not clear.
				// The flag keeps repeated rebuilds from inserting it again.
				if (!msnPoPTitleAdded) {
					ContainerTitleView title = (ContainerTitleView) mInflater
							.inflate(R.layout.container_title, null, false);
					title.setText(ResourceUtils
							.getString(R.string.label_msnpop_title));
					title.setTextColor(Theme.getSecondaryTextColor());
					// The title goes in at index 2 of the account layout, above the secondary
					// table's content.
					accountLayout.addView(title, 2);
					msnPoPTitleAdded = true;
				}

				// total counts every entry, including app entries that are skipped, while num
				// counts only rows added. Example: three entries with one app give rows 't' and
				// 'm', then the 'b' log-out-all row. With exactly two entries each shown row gets
				// 's'.
				if (pops.size() > 1) {
					int num = 0;
					int total = pops.size();
					BitmapDrawable drawable = ResourceUtils
							.getDrawableForResource(ResourceUtils
									.getModeIconResource(Mode.MODE_AVAILABLE));

					for (MSNPointOfPresence pop : pops) {

						if (pop.isApp()) {
							continue;
						}

						shape = 'm';
						if (total == 2)
							shape = 's';
						else if (num == 0)
							shape = 't';

						View view = mInflater.inflate(R.layout.container_text,
								null, false);
						view.setBackgroundDrawable(new BackgroundStateListDrawable(
								shape));
						// The tag carries the entry to the click handler, which asks to log out
						// that one location.
						view.setTag(pop);
						TextView text = (TextView) view.findViewById(R.id.text);
						text.setText(pop.getName());
						text.setTextColor(Theme.getBlueTextColor());
						text.setCompoundDrawablesWithIntrinsicBounds(drawable,
								null, null, null);
						view.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								AccountActivity.this
										.updateMSNPoP((MSNPointOfPresence) view
												.getTag());
							}
						});
						secondaryTable.addView(view);
						num++;
					}

					// The log-out-all row is added only when more than two entries exist, and
					// passes null to mean all.
					if (pops.size() > 2) {
						View view = mInflater.inflate(R.layout.container_text,
								null, false);
						view.setBackgroundDrawable(new BackgroundStateListDrawable(
								'b'));
						TextView text = (TextView) view.findViewById(R.id.text);
						text.setText(ResourceUtils
								.getString(R.string.label_msnpop_logout_all));
						text.setTextColor(Theme.getBlueTextColor());
						view.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								AccountActivity.this.updateMSNPoP(null);
							}
						});
						secondaryTable.addView(view);
					}
				} else {
					// With a single entry or none, a non-clickable italic "none" row is shown.
					View view = mInflater.inflate(R.layout.container_text, null,
							false);
					view.setBackgroundDrawable(new BackgroundStateListDrawable('s'));
					view.setClickable(false);
					TextView text = (TextView) view.findViewById(R.id.text);
					text.setText(Util.italics(getString(R.string.label_none)));
					text.setTextColor(Theme.getSecondaryTextColor());
					secondaryTable.addView(view);
				}
			} else {
				// Other services have no secondary settings, so the table is hidden.
				secondaryTable.setVisibility(View.GONE);
			}

			btnSaveAccount = (Button) findViewById(R.id.btnSave);
			// The listener is attached again on every rebuild, replacing the previous one.
			btnSaveAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveClicked();
				}
			});

			// Only reached when editing a Facebook account, since new Facebook accounts went to FB
			// Connect above.
			if(isFB) {
				Button btn = (Button) findViewById(R.id.btnFacebookProfile);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						launchFacebookProfile();	
					}
				});
			}
		}
	}

	/**
	 * A null entry means all locations and is sent to the server as an empty id. The logout runs
	 * only when the user confirms, and any exception from it is shown as an error dialog.
	 */
	private void updateMSNPoP(final MSNPointOfPresence pop) {
		String message = "Log out of "
				+ (pop == null ? "all locations?" : pop.getName() + "?");
		final String popId = pop == null ? "" : pop.getId();
		GUIUtil.showOkCancelDialog("", message, this, new Runnable() {
			public void run() {
				try {
					Server.getInstance().logoutMSNPoP(account, popId);
				} catch (Exception ex) {
					GUIUtil.showError("Log out other locations",
							"Sorry, could not log you out from other locations. Please check your connection and try again",
							AccountActivity.this);
				}
			}
		});
	}


	private void launchFacebookProfile() {
		String key = account.getKey();		
		// The uid is everything after the first ':' in the key, so a key of "x:123" gives "123"; a
		// key without ':' gives indexOf -1 + 1 = 0, so the whole key is used.
		String uid = key.substring(key.indexOf(":")+1);
		Util.facebookUserProfile(this, uid);
	}


	private void saveClicked() {
		// Nothing happens unless validation and saving succeed; a new account then goes to the
		// status screen in offline mode before the activity closes.
		if (verifyAndSaveAccount()) {
			if (isNewAccount) {
				// now we are going to prompt the user to set the status..
				Intent intent = new Intent(this, SetStatusActivity.class);
				intent.putExtra("ACCOUNT_SELECTED", account.getKey());
				intent.putExtra("MODE_SELECTED", Mode.MODE_OFFLINE);
				startActivity(intent);
			}
			finish();
		}
	}

	/**
	 * Empty when editing, since no user name field is created for existing accounts.
	 */
	private String getEditUserNameText() {
		return (editUserName != null && editUserName.getText() != null) ? editUserName
				.getText().toString()
				: "";
	}

	/**
	 * When editing, the stored user name is used because the form shows it only as a label.
	 */
	private String getUsername() {
		return (account == null) ? getEditUserNameText() : account
				.getUsername();
	}

	/**
	 * A new account shows an empty avatar and the selected service's icon, and its name is filled
	 * by the user name watcher. An existing account shows its icon, name, mode icon and status,
	 * and the avatar opens the icon chooser only when canSetIcon allows it.
	 */
	private void buildHeaderView(final UserAccount account) {
		ImageView avatarView = (ImageView) findViewById(R.id.header_avatarImg);
		TextView accountNameView = (TextView) findViewById(R.id.header_accountName);
		TextView statusView = (TextView) findViewById(R.id.header_statusMessage);
		ImageView serviceIconView = (ImageView) findViewById(R.id.header_serviceImg);

		Drawable drawable = null;

		if (account != null) {
			drawable = ResourceUtils.getModeIconDrawable(account);

			avatarView.setImageBitmap(account.iconForDisplay());
			if (account.canSetIcon()) {
				avatarView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AccountActivity.this.setBuddyIcon(account);
					}

				});
			}
		} else {
			avatarView.setImageBitmap(ResourceUtils.getEmptyIconBitmap());
		}

		if (account != null) {

			accountNameView.setText(account.getDisplay());

			String statusMsg = account.getStatusMessage();
			if (drawable != null)
				statusView.setCompoundDrawablesWithIntrinsicBounds(drawable,
						null, null, null);

			// A blank status message falls back to the display string for the account's mode.
			if (TextUtils.isEmptyTrimmed(statusMsg)) {
				statusMsg = Mode.convertToDisplayStringMode(account.getMode(),
						getResources());
			}

			statusView.setText(statusMsg);
			serviceIconView.setImageResource(ResourceUtils
					.getServiceIconResource(account.getService()));
		} else {
			serviceIconView.setImageResource(ResourceUtils
					.getServiceIconResource(selectedService));
		}
	}

	/**
	 * Requests a square 1:1 crop of 64 pixels for OSCAR and 128 otherwise, returned inline so
	 * onActivityResult can read it from "data".
	 */
	private void launchAlbum() {
		Intent photoPickerIntent = new Intent();
		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
		photoPickerIntent.setType("image/*");
		photoPickerIntent.putExtra("crop", "true");
		photoPickerIntent.putExtra("aspectX", 1);
		photoPickerIntent.putExtra("aspectY", 1);
		int outputSize = account.isOSCAR() ? 64 : 128;
		photoPickerIntent.putExtra("outputX", outputSize);
		photoPickerIntent.putExtra("outputY", outputSize);
		photoPickerIntent.putExtra("return-data", true);
		photoPickerIntent.putExtra("scale", true);
		startActivityForResult(
				Intent.createChooser(photoPickerIntent, "Select Picture"),
				REQUEST_CODE_ICONS);
	}

	/**
	 * Same crop and inline-return extras as launchAlbum, but captured from the camera with no
	 * chooser.
	 */
	private void launchCamera() {
		Intent photoPickerIntent = new Intent();
		photoPickerIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		photoPickerIntent.putExtra("crop", "true");
		photoPickerIntent.putExtra("aspectX", 1);
		photoPickerIntent.putExtra("aspectY", 1);
		int outputSize = account.isOSCAR() ? 64 : 128;
		photoPickerIntent.putExtra("outputX", outputSize);
		photoPickerIntent.putExtra("outputY", outputSize);
		photoPickerIntent.putExtra("return-data", true);
		photoPickerIntent.putExtra("scale", true);
		startActivityForResult(photoPickerIntent, REQUEST_CODE_ICONS);
	}

	private void launchClear() {
		// Passing null sends a cleared icon to the server.
		processAndSetImage(null);
	}

	/**
	 * Shared by the album and camera pickers so onActivityResult handles both the same way.
	 */
	public static final int REQUEST_CODE_ICONS = 2;

	private void setBuddyIcon(final UserAccount account) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ResourceUtils
				.getString(R.string.alert_dialog_set_icon));
		String[] items = {
				ResourceUtils
						.getString(R.string.alert_dialog_set_icon_option_album),
				ResourceUtils
						.getString(R.string.alert_dialog_set_icon_option_camera),
				ResourceUtils
						.getString(R.string.alert_dialog_set_icon_option_clear) };
		// The switch indices follow the order of items: 0 album, 1 camera, 2 clear.
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case 0:
					AccountActivity.this.launchAlbum();
					break;
				case 1:
					AccountActivity.this.launchCamera();
					break;
				case 2:
					AccountActivity.this.launchClear();
					break;
				}
			}
		});
		builder.show();
	}

	private String getService() {
		// Same account-first rule as in displayScreen.
		return (account == null) ? selectedService : account.getService();
	}

	private void doFBConnect() {
		// This activity is both context and listener; the result comes back through
		// onFBConnectionComplete or onFBConnectionCancelled.
		FBConnect fbconnect = new FBConnect(this, this);
		fbconnect.connect();
	}

	private boolean verifyAndSaveAccount() {

		// strip whitespace from the user name
		String userName = getUsername().replaceAll(" ", "");
		String service = getService();

		if (Log.debugEnabled()) {
			Log.d(LOG_TAG, "Verifying & Saving Account: " + account);
		}

		boolean isFB = service.equals("fbim") ? true : false;

		// A new non-Facebook account needs a user name; an empty one shows an error and the save
		// stops.
		if (!isFB && account == null && TextUtils.isEmptyTrimmed(userName)) {
			String errormsg = ResourceUtils
					.getString(R.string.alert_dialog_account_error2);
			GUIUtil.showError(R.string.alert_dialog_account_error,
					ResourceUtils.getUserNameLabel(service) + errormsg,
					AccountActivity.this);
			return false;
		} else {

			// A new account, or a user name that differs ignoring case, goes through validation;
			// it returns null on rejection, after showing its own error, and Facebook is exempt
			// from that check.
			if (account == null
					|| !account.getUsername().equalsIgnoreCase(userName)) {
				userName = validateNewAccountCreation(userName);
				if (TextUtils.isEmptyTrimmed(userName)
						&& !getService().equals("fbim"))
					return false;
				User user = User.getInstance();
				// A renamed account is removed and a fresh object created under the new name with
				// selectedService; the field values below are then written onto that new object.
				if (account != null) {
					// Remove the old account and create a new object under the
					// new user name
					user.removeIMAccount(account);
				}
				account = user.getOrCreateUserIMAccountFromService(
						selectedService, userName);
			}

			// Set Password if changed
			if (editPassword != null && passwordChanged()) {
				account.setPassword(editPassword.getText().toString());
			}

			if (nickNameChanged()) {
				account.setNickName(editDescription.getText().toString());
			}

			if (editResource != null) {
				account.setResourceName(editResource.getText().toString());
			}

			// Empty text means 0, the same value the form shows as empty.
			if (editPriority != null) {
				String str = editPriority.getText().toString();
				int priority = TextUtils.isEmpty(str) ? 0 : Integer
						.valueOf(str);
				account.setPriority(priority);
			}

			if (editHost != null) {
				account.setHost(editHost.getText().toString());
			}

			if (editPort != null) {
				String str = editPort.getText().toString();
				int port = TextUtils.isEmpty(str) ? 0 : Integer.valueOf(str);
				account.setPort(port);
			}

			if (editSSL != null) {
				boolean ssl = editSSL.getSelectedItemPosition() == 1;
				account.setLegacySSL(ssl);
			}

			// Profile, display name and privacy are sent to the server only when they differ from
			// the stored value, and the local copy changes only if the server call did not throw.
			// Failures are only logged, and the save still returns true.
			if (editProfile != null) {
				try {
					String currentProfile = account.getExtendedProperty("property");
					String profile = editProfile.getText().toString();
					if (!TextUtils.equalsNullableEmpty(currentProfile, profile)) {
						Server.getInstance().setAccountProperty(account,
								"property", profile);
						account.setProperty("property", profile);
					}
				} catch (Exception ex) {
					if (Log.errorEnabled())
						Log.e(LOG_TAG, "Updating Profile: " + ex.getMessage());
				}
			}

			if (editDisplayName != null) {
				try {
					String currentDisplayName = account
							.getExtendedProperty("displayName");
					String displayName = editDisplayName.getText().toString();
					if (!TextUtils.equalsNullableEmpty(currentDisplayName,
							displayName)) {
						Server.getInstance().setAccountProperty(account,
								"displayName", displayName);
						account.setProperty("displayName", displayName);
					}
				} catch (Exception ex) {
					if (Log.errorEnabled())
						Log.e(LOG_TAG,
								"Updating DisplayName: " + ex.getMessage());
				}
			}

			if (editPrivacy != null) {
				try {
					// Adds 1 back to the 0-based spinner position to match the stored 1-based
					// value.
					String privacy = String.valueOf(editPrivacy
							.getSelectedItemPosition() + 1);
					String currentPrivacy = account
							.getExtendedProperty("privacy");
					if (!TextUtils.equalsNullableEmpty(currentPrivacy, privacy)) {
						Server.getInstance().setAccountProperty(account,
								"privacy", privacy);
						account.setProperty("privacy", privacy);
					}

				} catch (Exception ex) {
					if (Log.errorEnabled())
						Log.e(LOG_TAG, "Updating Privacy: " + ex.getMessage());
				}
			}

			// Tells listeners, including this activity's header, that account data changed.
			notifyAccountDataChange();
		}
		return true;
	}

	private String validateNewAccountCreation(String userName) {

		String result = null;

		String service = getService();
		if ((service.equals("jabber") || service
				.equals("msn") || service.equals("msim"))
				&& userName.indexOf("@") < 0) {
			GUIUtil.showError(R.string.alert_dialog_account_error_invalidusername,
					R.string.alert_dialog_account_enter_valid_email,
					AccountActivity.this);
		} else {
			if (service.equals("gtalk")) {
				if (userName.indexOf("@") < 0) {
					userName += "@gmail.com";
					editUserName.setText(userName);
				}
			} else if (service.equals("yahoo")) {
				if (userName.toLowerCase().indexOf("@yahoo.com") > -1) {
					userName = userName.toLowerCase().replaceAll("@yahoo.com",
							"");
				}
			} else if (service.equals("icq")) {
				// ICQ needs a number that fits an int: "12345" passes, while "abc" or a value
				// above 2147483647 makes parseInt throw and is rejected.
				try {
					// verify if numeric username
					Integer.parseInt(userName);

				} catch (NumberFormatException ex) {
					GUIUtil.showError(
							R.string.alert_dialog_account_error_invalidusername,
							R.string.alert_dialog_account_enter_valid_icqnumber,
							AccountActivity.this);
					return null;
				}
			}
			result = userName;
		}
		return result;
	}

	private void notifyAccountDataChange() {
		// Sent with this activity as sender and the current account, which may still be null, as
		// payload.
		NotificationCenter
				.sharedCenter()
				.postNotification(
						com.pelroria.im.Notifiable.Type.ACCOUNTS_DATA_CHANGED,
						this, account);
	}

	private boolean nickNameChanged() {
		// Always false without an account.
		return account != null
				&& !TextUtils.equalsNullableEmpty(account.getNickname(),
						editDescription.getText().toString());
	}

	private boolean passwordChanged() {
		// Callers must ensure account and editPassword are non-null; verifyAndSaveAccount checks
		// editPassword and has set account by then.
		return !TextUtils.equalsNullableEmpty(account.getPassword(),
				editPassword.getText().toString());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Not cancelable: "yes" finishes without saving, "no" only closes the dialog.
		case DIALOG_CLOSE_EDIT:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.alert_dialog_unsaved_data_warn)
					.setCancelable(false)
					.setPositiveButton(R.string.alert_dialog_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							})
					.setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.addeditaccount, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The menu save runs the same path as the save button.
		case R.id.save:
			saveClicked();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
