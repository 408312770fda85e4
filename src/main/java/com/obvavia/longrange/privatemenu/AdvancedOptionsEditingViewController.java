/*
 * Edits one identifier string held in an AdvancedOptions holder. onGetContentView fills the text
 * field from the holder, and the field is copied back only when Done is pressed. A caller passes a
 * holder, or null to get a fresh one with an empty identifier, and reads the same object back
 * through getAdvancedOptions after the dialog closes.
 */
package com.obvavia.longrange.privatemenu;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.R;
import com.obvavia.ui.Toolbar;

public class AdvancedOptionsEditingViewController extends DialogViewController {

	public static class AdvancedOptions {
		private String _identifier = "";

		public String getIdentifier() {
			return _identifier;
		}

		public void setIdentifier(String identifier) {
			_identifier = identifier;
		}
	};

	private final int ACTION_DONE = 1;
	private final int ACTION_CANCEL = 2;
	private View mContent;

	/**
	 * Never null after construction, so modelViewAdapter reads and writes it without checks.
	 */
	private AdvancedOptions mOptions;

	public AdvancedOptionsEditingViewController(AdvancedOptions options) {
		mOptions = options;
		if (options == null) {
			mOptions = new AdvancedOptions();
		}
	}

	public AdvancedOptions getAdvancedOptions() {
		return mOptions;
	}

	@Override
	protected View onGetContentView(LayoutInflater inflater) {
		mContent = inflater.inflate(R.layout.private_menu_edit_advanced_options, null);

		modelViewAdapter(true);

		return mContent;
	}

	@Override
	protected Toolbar.ButtonItem[] onGetToolbarItems() {
		Toolbar.ButtonItem doneItem = new Toolbar.ButtonItem (ACTION_DONE, R.string.main_cmd_done, 0x0, HorizontalAlignment.LEFT);
		Toolbar.ButtonItem cancelItem = new Toolbar.ButtonItem (ACTION_CANCEL, R.string.main_cmd_cancel, 0x0, HorizontalAlignment.LEFT);
		return new Toolbar.ButtonItem[] {doneItem, cancelItem};
	}

	@Override
	protected void onAction(int actionCode) {
		// Cancel skips the copy back, so the holder keeps its previous identifier; both actions
		// close the dialog.
		if (actionCode == ACTION_DONE) {
			modelViewAdapter(false);
		}
		popViewController();
	}

	/**
	 * Both directions look the field up in mContent, so this can run only after onGetContentView
	 * has inflated it.
	 */
	private void modelViewAdapter(boolean modelToView) {
		final EditText editIdentifier = mContent.findViewById(R.id.private_menu_edit_advanced_options_identifier);

		if (modelToView) {
			editIdentifier.setText(mOptions.getIdentifier());
		} else {
			mOptions.setIdentifier(editIdentifier.getText().toString());
		}
	}

	@Override
	protected boolean onEnableAdvancedOptionsEditing() {
		return false;
	}

	@Override
	protected int onGetTitleResId() {
		return R.string.main_menuitemeditor_advancedoptions_title;
	}
}
