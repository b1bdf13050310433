/*
 * Links a user account to an in-app purchase. On create it starts billing setup, which stores the
 * purchase receipt once setup finishes. The link button sends the username, the password and that
 * receipt through UserAccount on a new thread while a busy dialog shows. onResponseReceived hides
 * the dialog and shows the message; on success it records the primary Google account in
 * preferences and closes the screen.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.iap.IabResult;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.useraccount.UserAccount;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

public class LinkAccount extends MFActivity implements View.OnClickListener,
		UserAccount.NetworkResponseListener {
	/**
	 * Read from the CallerActivity extra; when present, cancel or back returns RESULT_OK before
	 * finishing.
	 */
	private Class<?> mCallerActivity = null;
	private ProgressDialog mBusyDlg = null;
	/**
	 * Filled asynchronously when billing setup finishes, so it is still null if linking is started
	 * earlier, and null is then sent as the receipt.
	 */
	private String purchaseReceipt = null;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.link_account);
		mCallerActivity = (Class<?>) getIntent().getSerializableExtra(
				"CallerActivity");

		setupUI();
		getPurchaseReceipt();
	}

	private void setupUI() {
		final View headerView = findViewById(R.id.header);
		UIUtils.paintBanner((ImageView) findViewById(R.id.bannerImage),
				headerView);

		mBusyDlg = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
		mBusyDlg.setMessage("Please wait...");
	}

	private void getPurchaseReceipt() {
		IABConfig iabConfig = new IABConfig(this);
		String googleLicenseKey = iabConfig.getGoogleLicenseKey();
		final IabHelper iabHelper = new IabHelper(this, googleLicenseKey);
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				purchaseReceipt = iabHelper.getPurchaseReceipt();
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.cancel || id == R.id.back) {
			if (mCallerActivity != null) {
				setResult(Activity.RESULT_OK);
			}
			finish();
		} else if (id == R.id.linkAccount) {
			linkAccount();
		} else if (id == R.id.forgotPassword) {
			finish();
		}
	}

	/**
	 * Returns silently after the field's toast when either input is empty. setReceipt runs on a
	 * new thread, and its outcome arrives through onResponseReceived.
	 */
	private void linkAccount() {
		String username = getInputText(R.id.userName, true);
		if (username == null) {
			return;
		}
		String password = getInputText(R.id.password, true);
		if (password == null) {
			return;
		}
		final Bundle params = new Bundle();
		params.putString("username", username);
		params.putString("password", password);
		params.putString("receipt", purchaseReceipt);

		mBusyDlg.show();
		new Thread() {
			@Override
			public void run() {
				new UserAccount(LinkAccount.this).setReceipt(params);
			}
		}.start();
	}

	/**
	 * Returns the raw text without trimming, so a value made only of spaces counts as entered. For
	 * a mandatory empty field, it shows a toast built from the field's hint and returns null.
	 */
	private String getInputText(int id, boolean mandatory) {
		EditText editbox = (EditText) findViewById(id);
		String input = editbox.getText().toString();
		if (mandatory && (input == null || input.length() == 0)) {
			showToast("Please enter " + editbox.getHint());
			return null;
		}
		return input.toString();
	}

	@Override
	public void onResponseReceived(boolean success, final String displayMessage) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBusyDlg.dismiss();
				showToast(displayMessage);
			}
		});
		if (success) {
			new ConfigPrefs.UserPrefs(LinkAccount.this)
					.setLinkedGoogleAccount(Utils
							.getPrimaryGoogleAccount(LinkAccount.this));
			finish();
		}
	}
}
