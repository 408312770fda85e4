/*
 * Builds a scrolling list whose first row has the key "" (no credential), followed by one row per
 * stored key of the type, each titled by CredentialManager.getCredentialTitle. A tap records that
 * row's key and closes. New opens a CredentialEditingViewController on a new credential of this
 * type, with default hosts from the delegate. If that editor closes with a stored key, the picker
 * takes it and closes as well; a cancelled editor leaves the picker open, and Cancel closes with
 * the key still null.
 */
package com.obvavia.longrange.privatemenu;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvavia.EventInfo;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.CredentialManager;
import com.obvavia.longrange.R;
import com.obvavia.ui.Toolbar;
import com.obvavia.ui.ViewController;

/**
 * Lists the stored credentials of a type, and "not using a credential"; a tap chooses one and
 * closes. New opens the editor for a new credential, which is chosen when it is stored.
 * getSelectedCredentialKey gives the choice ("" for none, null after Cancel).
 */
public class CredentialPickingViewController extends DialogViewController {

	public interface CredentialPickingViewControllerDelegate {
		/**
		 * Supplies the hosts a new credential of that type is meant for; they go to the editor's
		 * setDefaultParams.
		 */
		String[] onGetEditingControllerDefaultParams(CredentialManager.CredentialType curCredentialType);
	}

	private final int ACTION_NEW = 1;
	private final int ACTION_CANCEL = 2;
	private final CredentialManager.CredentialType mType;
	private final CredentialManager mMgr;
	private final CredentialPickingViewControllerDelegate mDelegate;
	/**
	 * Null until a row is tapped or a new credential is stored.
	 */
	private String mSelectedKey;

	public CredentialPickingViewController(CredentialManager.CredentialType type, CredentialManager mgr, CredentialPickingViewControllerDelegate delegate) {
		mType = type;
		mMgr = mgr;
		mDelegate = delegate;
	}

	public String getSelectedCredentialKey() {
		return mSelectedKey;
	}

	@Override
	protected View onGetContentView(LayoutInflater inflater) {
		LinearLayout list = new LinearLayout(getContext());
		list.setOrientation(LinearLayout.VERTICAL);
		// The "" row stands for using no credential.
		addRow(list, "");
		for (String key : mMgr.getCredentialKeys(mType))
			addRow(list, key);
		ScrollView scrollView = new ScrollView(getContext());
		scrollView.addView(list);
		return scrollView;
	}

	private void addRow(LinearLayout list, final String key) {
		TextView row = new TextView(getContext());
		row.setText(CredentialManager.getCredentialTitle(mMgr, key));
		row.setPadding(16, 24, 16, 24);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each row's listener holds its own key, so choosing needs no lookup.
				mSelectedKey = key;
				popViewController();
			}
		});
		list.addView(row);
	}

	@Override
	protected Toolbar.ButtonItem[] onGetToolbarItems() {
		return new Toolbar.ButtonItem[] {
				new Toolbar.ButtonItem(ACTION_NEW, R.string.main_credentialpicker_cmd_new, 0, HorizontalAlignment.LEFT),
				new Toolbar.ButtonItem(ACTION_CANCEL, R.string.main_cmd_cancel, 0, HorizontalAlignment.LEFT)};
	}

	@Override
	protected void onAction(int actionCode) {
		if (actionCode == ACTION_NEW) {
			CredentialEditingViewController editor = new CredentialEditingViewController(mMgr);
			editor.setNewCredential(mType);
			editor.setDefaultParams(mDelegate.onGetEditingControllerDefaultParams(mType));
			// Runs when the editor closes, by Done or Cancel; only Done leaves a key.
			editor.setOnDismissListener(new ViewController.OnDismissListener() {
				@Override
				public void onDismiss(ViewController viewController, EventInfo info) {
					String key = ((CredentialEditingViewController)viewController).getCredentialKey();
					// A stored new credential is chosen at once and the picker closes behind it.
					if (key != null) {
						mSelectedKey = key;
						popViewController();
					}
				}
			});
			editor.showViewControllerAsDialog();
		} else {
			// Cancel, and any other action, closes without a choice.
			popViewController();
		}
	}

	@Override
	protected int onGetTitleResId() {
		return R.string.main_credentialpicker_title;
	}
}
