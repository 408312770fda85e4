/*
 * Builds a scrolling form of four text fields filled from the credential's params (title, user,
 * password, hosts) and, on Done, writes them back with NVCredential.setParams, whose returned key
 * getCredentialKey then gives. A credential handle must be set through setCredentialPeer or
 * setNewCredential before the content view is made, since onGetContentView reads it. Default hosts
 * not yet matched by the credential are added to the hosts field in every mode, and nothing is
 * written until Done.
 */
package com.obvavia.longrange.privatemenu;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.CredentialManager;
import com.obvavia.longrange.NVCredential;
import com.obvavia.longrange.R;
import com.obvavia.runtime.PrivateMenuStore;
import com.obvavia.ui.Toolbar;
import com.obvavia.ui.UIUtil;

/**
 * Edits a new or an existing credential: title, user, password and the hosts it serves. Done
 * stores it; getCredentialKey then gives its key (null after Cancel). In re-enter password mode
 * the password field starts empty, must be filled, and the default hosts join the credential's.
 */
public class CredentialEditingViewController extends DialogViewController {

	private final int ACTION_DONE = 1;
	private final int ACTION_CANCEL = 2;
	private final CredentialManager mMgr;
	/**
	 * Native handle of the credential being edited; 0 until one of the two setters runs.
	 */
	private long mCredential;
	private String[] mDefaultHosts;
	private boolean mReEnterPassword;
	/**
	 * Stays null until Done stores the credential, which is how callers tell Done from Cancel.
	 */
	private String mKey;
	/**
	 * Made in onGetContentView in params order; onAction reads them on Done.
	 */
	private EditText[] mFields;

	public CredentialEditingViewController(CredentialManager mgr) {
		mMgr = mgr;
	}

	public void setCredentialPeer(long credential) {
		mCredential = credential;
	}

	public void setNewCredential(CredentialManager.CredentialType type) {
		mCredential = mMgr.newCredential(type);
	}

	/** Hosts (or URLs) that the credential is meant for; empty entries are skipped. */
	public void setDefaultParams(String[] hosts) {
		mDefaultHosts = hosts;
	}

	public void enableReEnterPassword(boolean enable) {
		mReEnterPassword = enable;
	}

	public String getCredentialKey() {
		return mKey;
	}

	@Override
	protected View onGetContentView(LayoutInflater inflater) {
		LinearLayout content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		if (mReEnterPassword) {
			TextView message = new TextView(getContext());
			message.setText(R.string.main_credentialeditor_text_reenterpassword);
			content.addView(message);
		}
		String[] params = NVCredential.getParams(mCredential);
		// One host per line; each default entry goes through PrivateMenuStore.hostName first.
		// Example: stored hosts "h1", default hosts {"", "h2"}: the empty entry is skipped and h2
		// is added when the credential does not already match it, giving "h1\nh2".
		StringBuilder hosts = new StringBuilder(params[3]);
		for (int i = 0; mDefaultHosts != null && i < mDefaultHosts.length; i++) {
			String host = PrivateMenuStore.hostName(mDefaultHosts[i]);
			if (host.length() > 0 && !NVCredential.verifyHostMatch(mCredential, host, false))
				hosts.append(hosts.length() > 0 ? "\n" : "").append(host);
		}
		params[3] = hosts.toString();
		// Re-enter mode shows the password empty so it has to be typed again.
		if (mReEnterPassword)
			params[2] = "";
		int[] hints = {R.string.main_credential_title, R.string.main_credential_user, R.string.main_credential_password, R.string.main_credential_hosts};
		mFields = new EditText[hints.length];
		for (int i = 0; i < hints.length; i++) {
			mFields[i] = new EditText(getContext());
			mFields[i].setHint(hints[i]);
			mFields[i].setText(params[i]);
			content.addView(mFields[i]);
		}
		// Masks the password; the hosts field takes several lines, one host each.
		mFields[2].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mFields[3].setSingleLine(false);
		ScrollView scrollView = new ScrollView(getContext());
		scrollView.addView(content);
		return scrollView;
	}

	@Override
	protected Toolbar.ButtonItem[] onGetToolbarItems() {
		return new Toolbar.ButtonItem[] {
				new Toolbar.ButtonItem(ACTION_DONE, R.string.main_cmd_done, 0, HorizontalAlignment.LEFT),
				new Toolbar.ButtonItem(ACTION_CANCEL, R.string.main_cmd_cancel, 0, HorizontalAlignment.LEFT)};
	}

	@Override
	protected void onAction(int actionCode) {
		if (actionCode == ACTION_DONE) {
			String[] params = new String[mFields.length];
			for (int i = 0; i < params.length; i++)
				params[i] = mFields[i].getText().toString();
			// In re-enter mode an empty password is refused and the editor stays open.
			if (mReEnterPassword && params[2].isEmpty()) {
				UIUtil.showError(getContext().getString(R.string.main_credentialeditor_error_emptypassword));
				return;
			}
			// All four fields are written, including any hosts added from the defaults.
			mKey = NVCredential.setParams(mCredential, params);
		}
		// Also reached on Cancel, which leaves mKey null.
		popViewController();
	}

	@Override
	protected int onGetTitleResId() {
		return R.string.main_credentialeditor_title;
	}
}
