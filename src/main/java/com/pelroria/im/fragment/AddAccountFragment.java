package com.pelroria.im.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pelroria.im.LocalNotification;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.R;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.JTExceptionInfo;
import com.pelroria.im.network.NetworkException;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.TextUtils;

/**
 * The new account's form for one service: the user name gets AccountActivity's checks, then the
 * account is created and signed in; once it is online the activity (the Listener) gets
 * accountAdded. Errors go to the activity's message view and the form stays.
 */
public class AddAccountFragment extends Fragment implements View.OnClickListener, Notifiable {

	public interface Listener {
		void accountAdded(UserAccount account);

		void showError(String msg);

		void hideMessage();
	}

	private static final String ARG_SERVICE = "SERVICE_NAME";

	private EditText editUserName;
	private EditText editPassword;
	private Button btnAdd;
	/** The account being signed in, and whether this form created it. */
	private UserAccount account;
	private boolean created;

	public AddAccountFragment() {
	}

	public AddAccountFragment(String service) {
		Bundle args = new Bundle();
		args.putString(ARG_SERVICE, service);
		setArguments(args);
	}

	private String getService() {
		return getArguments().getString(ARG_SERVICE);
	}

	private Listener listener() {
		return (Listener) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.add_account, container, false);
		editUserName = (EditText) v.findViewById(R.id.username);
		editUserName.setHint(ResourceUtils.getUserNameHint(getService()));
		editPassword = (EditText) v.findViewById(R.id.password);
		editPassword.setHint(R.string.label_password);
		btnAdd = (Button) v.findViewById(R.id.btnAddAccount);
		btnAdd.setOnClickListener(this);
		return v;
	}

	@Override
	public void onDestroyView() {
		stopWaiting();
		super.onDestroyView();
	}

	public void onClick(View v) {
		listener().hideMessage();
		String service = getService();
		String userName = editUserName.getText().toString().trim();
		if (TextUtils.isEmptyTrimmed(userName)) {
			listener().showError(ResourceUtils.getUserNameLabel(service) + getString(R.string.alert_dialog_account_error2));
			return;
		}
		userName = validateNewAccountCreation(service, userName);
		if (userName == null) {
			return;
		}
		User user = User.getInstance();
		created = user.getUserAccountFromKey(UserAccount.makeKey(service, userName)) == null;
		account = user.getOrCreateUserIMAccountFromService(service, userName);
		account.setPassword(editPassword.getText().toString());

		btnAdd.setEnabled(false);
		NotificationCenter.register(Type.ACCOUNTS_DATA_CHANGED, null, this);
		try {
			Server.getInstance().login(account);
		} catch (NetworkException e) {
			signInFailed(e.getMessage());
		}
	}

	/** AccountActivity's rules: returns the user name, possibly rewritten, or null after showing the error. */
	private String validateNewAccountCreation(String service, String userName) {
		if ((service.equals("jabber") || service.equals("msn") || service.equals("msim")) && userName.indexOf("@") < 0) {
			listener().showError(getString(R.string.alert_dialog_account_enter_valid_email));
			return null;
		}
		if (service.equals("gtalk")) {
			if (userName.indexOf("@") < 0) {
				userName += "@gmail.com";
				editUserName.setText(userName);
			}
		} else if (service.equals("yahoo")) {
			if (userName.toLowerCase().indexOf("@yahoo.com") > -1) {
				userName = userName.toLowerCase().replaceAll("@yahoo.com", "");
			}
		} else if (service.equals("icq")) {
			try {
				Integer.parseInt(userName);
			} catch (NumberFormatException ex) {
				listener().showError(getString(R.string.alert_dialog_account_enter_valid_icqnumber));
				return null;
			}
		}
		return userName;
	}

	/** The sign-in's outcome: the account online, or an error (whose data is the error). */
	public void notificationReceived(LocalNotification notification) {
		Object data = notification.getData();
		if (account == null) {
			return;
		}
		if (data == account && account.isOnline()) {
			UserAccount added = account;
			stopWaiting();
			listener().accountAdded(added);
		} else if (data instanceof JTExceptionInfo) {
			signInFailed(((JTExceptionInfo) data).getErrorMessage());
		} else if (data instanceof Exception) {
			signInFailed(((Exception) data).getMessage());
		}
	}

	/** A refused sign-in takes back the account this form created and lets the user try again. */
	private void signInFailed(String msg) {
		if (created) {
			User.getInstance().removeIMAccount(account);
		}
		stopWaiting();
		listener().showError(msg);
	}

	private void stopWaiting() {
		NotificationCenter.unregister(Type.ACCOUNTS_DATA_CHANGED, null, this);
		account = null;
		if (btnAdd != null) {
			btnAdd.setEnabled(true);
		}
	}
}
