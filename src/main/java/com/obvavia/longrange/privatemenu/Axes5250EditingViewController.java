/*
 * Builds a scrollable two-tab form for one private-menu session item and moves its 13 parameters
 * between native objects and the form fields. With null params, onGetContentView creates a new
 * native session object and reads its defaults; Done then writes the edited values into that
 * object and puts it into the menu behind mMenuPeer. With given params, Done writes the values
 * straight to mMenuPeer. One CredentialManager serves the credential field and the host checks,
 * and onDestroyView disposes it along with any new native object. The content view must be built
 * before any action, since modelViewAdapter reads mContent.
 */
package com.obvavia.longrange.privatemenu;

import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.CppObjectReference;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.CredentialManager;
import com.obvavia.longrange.NVCredential;
import com.obvavia.longrange.NVPrivateUserMenu;
import com.obvavia.longrange.R;
import com.obvavia.ui.Toolbar;

public class Axes5250EditingViewController extends DialogViewController {

	private final int ACTION_DONE = 1;
	private final int ACTION_CANCEL = 2;
	private View mContent;
	/**
	 * Native handle used as the container in putItemInMenu for a new item, and as the target of
	 * setMenuParams when params were given.
	 */
	private long mMenuPeer;
	/**
	 * Positional array of 13 values: identifier, title, host, port, SSL flag, URL, URL params,
	 * credential key, definition set, program, menu, current library and show-function-buttons
	 * flag; null means a new item is created.
	 */
	private Object mParams[];
	/**
	 * Set only when a new native session object was created, so non-null marks create mode; it
	 * holds that object until onDestroyView disposes it.
	 */
	private CppObjectReference mNewMenuCppObjRef;
	/**
	 * Wraps mContent so the long form scrolls, and is also scrolled to bring the advanced options
	 * into view.
	 */
	ScrollView mContentScrollView;

	/**
	 * One instance serves the SSL checkbox, the focus changes of host and URL, and the credential
	 * field's requests for default hosts.
	 */
	private class InternalListener implements CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener, CredentialEditText.CredentialEditTextDelegate {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			EditText portView = mContent.findViewById(R.id.private_menu_edit_axes_port);
			// The port hint follows the SSL box, showing 443 when checked and 80 otherwise, the
			// usual HTTPS and HTTP ports.
			portView.setHint( ( isChecked ? "443" : "80" ) );
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Field retrieve
			EditText editHost = mContent.findViewById(R.id.private_menu_edit_axes_host);
			EditText editUrl = mContent.findViewById(R.id.private_menu_edit_axes_url);
			CredentialEditText editCredential = mContent.findViewById(R.id.private_menu_edit_axes_credential);

			String criteria = null;

			if (v == editHost) {
				criteria = editHost.getText().toString();
			} else if (v == editUrl) {
				criteria = editUrl.getText().toString();
			}

			String key = editCredential.getCredentialKey();

			// Checks run only when host or URL loses focus and a credential key is set; other
			// views leave criteria null and are skipped.
			if (criteria != null && !hasFocus && key != null && key.length() > 0) {
				long credentialPeer = mMgr.getCredentialByKeyOrPublicIdentifier(key);
				// A zero peer means the key matched no credential, and an empty field has nothing
				// to check.
				if (0 != credentialPeer && criteria.length() > 0) {
					NVCredential.verifyHostMatch(credentialPeer, criteria, true);
				}
			}
		}

		@Override
		public String[] onGetDefaultHosts() {
			// Field retrieve
			EditText editHost = mContent.findViewById(R.id.private_menu_edit_axes_host);
			EditText editUrl = mContent.findViewById(R.id.private_menu_edit_axes_url);
			
			// Host first, then URL; CredentialEditText passes these to the credential editor as
			// default params and checks each non-empty one against a picked credential.
			String[] result = {
					editHost.getText().toString(),
					editUrl.getText().toString()
			};

			return result;
		}
	}

	private InternalListener mListener = new InternalListener();
	/**
	 * Created with the controller, handed to the credential field, and disposed in onDestroyView.
	 */
	private CredentialManager mMgr = new CredentialManager();

	public Axes5250EditingViewController(long menuPeer, Object params[]) {
		mMenuPeer = menuPeer;
		mParams = params;
	}


	@Override
	protected View onGetContentView(LayoutInflater inflater) {
		mContent = inflater.inflate(R.layout.private_menu_edit_axes_session, null);

		modelViewAdapter(true);

		// The scroll view, not mContent, is what the dialog shows; mContent has already been
		// filled above.
		mContentScrollView = new ScrollView(getContext());
		mContentScrollView.addView(mContent);

		return mContentScrollView;
	}

	@Override
	protected Toolbar.ButtonItem[] onGetToolbarItems() {
		Toolbar.ButtonItem doneItem = new Toolbar.ButtonItem (ACTION_DONE, R.string.main_cmd_done, 0x0, HorizontalAlignment.LEFT);
		Toolbar.ButtonItem cancelItem = new Toolbar.ButtonItem (ACTION_CANCEL, R.string.main_cmd_cancel, 0x0, HorizontalAlignment.LEFT);
		return new Toolbar.ButtonItem[] {doneItem, cancelItem};
	}

	/**
	 * Done copies the form to the native side before closing, and Cancel just closes; for every
	 * code the base onAction still runs afterwards.
	 */
	protected void onAction(int actionCode) {
		if (actionCode == ACTION_DONE) {
			modelViewAdapter(false);
			popViewController();
		} else if (actionCode == ACTION_CANCEL) {
			popViewController();
		}
		super.onAction(actionCode);
	}

	@Override
	protected void onDestroyView() {
		mMgr.dispose();
		// The new native object reference is released whether or not Done put it into the menu.
		if (mNewMenuCppObjRef != null) {
			mNewMenuCppObjRef.dispose();
		}
		super.onDestroyView();
	}

	/**
	 * With true, sets up tabs, listeners and field values from mParams; with false, gathers the
	 * fields into a 13-element array in the same order and writes it to the native side.
	 */
	private void modelViewAdapter(boolean modelToView) {
		final EditText editTitle = mContent.findViewById(R.id.private_menu_edit_axes_title);
		final EditText editHost = mContent.findViewById(R.id.private_menu_edit_axes_host);
		final EditText editPort = mContent.findViewById(R.id.private_menu_edit_axes_port);
		final CheckBox checkUseSsl = mContent.findViewById(R.id.private_menu_edit_axes_usessl);
		final EditText editUrl = mContent.findViewById(R.id.private_menu_edit_axes_url);
		final CheckBox checkShowFunctionButtons = mContent.findViewById(R.id.private_menu_edit_axes_showfunctionbuttons);
		final CredentialEditText editCredential = mContent.findViewById(R.id.private_menu_edit_axes_credential);
		final EditText editDefinitionSet = mContent.findViewById(R.id.private_menu_edit_axes_definition_set);
		final EditText editUrlParams = mContent.findViewById(R.id.private_menu_edit_axes_urlparams);
		final EditText editProgram = mContent.findViewById(R.id.private_menu_edit_axes_program);
		final EditText editMenu = mContent.findViewById(R.id.private_menu_edit_axes_menu);
		final EditText editCurrLib = mContent.findViewById(R.id.private_menu_edit_axes_curr_lib);
		final LinearLayout advancedOptions = mContent.findViewById(R.id.private_menu_edit_axes_advanced_options);
		final TextView advancedOptionButton  = mContent.findViewById(R.id.private_menu_edit_axes_advanced_options_button);

		if (modelToView) {
			// Set up the tab host
			final TabHost tabHost = mContent.findViewById(R.id.private_menu_edit_axes_tabhost);
			// setup() must run before tabs can be added to a TabHost taken from a layout.
			tabHost.setup();

	        // tab 1
	        tabHost.setCurrentTab(0);
	        TabHost.TabSpec spec1 = tabHost.newTabSpec("tag1");
	        spec1.setContent(R.id.private_menu_edit_axes_tab1_options);
	        spec1.setIndicator(AppResourceManager.getString(R.string.main_menuitemeditor_website_tab_options_title));
	        tabHost.addTab(spec1);
	        
	        // tab 2
	        TabHost.TabSpec spec2 = tabHost.newTabSpec("tag2");
	        spec2.setContent(R.id.private_menu_edit_axes_tab2_url);
	        spec2.setIndicator(AppResourceManager.getString(R.string.main_menuitemeditor_website_tab_url_title));
	        tabHost.addTab(spec2);

	        // Once attached, stop the tab host from listening to touch mode changes
	        if (Application.getOSVersion() >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                // TabHost registers itself for touch-mode changes when attached, so the removal
                // has to wait until attachment; afterwards the tab host no longer reacts to those
                // changes by moving focus.
                tabHost.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        tabHost.getViewTreeObserver().removeOnTouchModeChangeListener(tabHost);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                    }
                });
            }

            // Set up editing controls
            editTitle.requestFocus();
            editTitle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Returns false so normal touch handling, such as cursor placement, still runs
                    // after focus is requested.
                    editTitle.requestFocusFromTouch();
                    return false;
                }
            });

            editUrlParams.setSingleLine(false);
            editUrlParams.setLines(3);
            editUrlParams.setGravity(Gravity.TOP);
            editUrlParams.setHint("param1 = value1\nparam2 = value2\nparam3 = value3");
            
	        // use a listener for the editing controls
	        editHost.setOnFocusChangeListener(mListener);
	        editUrl.setOnFocusChangeListener(mListener);
	        editUrl.setHint("http://server/ts/ts2/appmobile.html");
	        checkUseSsl.setOnCheckedChangeListener(mListener);
	        editCredential.setDelegate(mListener);
	        editCredential.setCredentialType(CredentialManager.CredentialType.CREDENTIAL_TYPE_IBMI);
	       	editCredential.setCredentialManager(mMgr);

            //Hide the advanced options initially
            advancedOptions.setVisibility(View.GONE);

            advancedOptionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //If it is not visible, then show it
                    if(advancedOptions.getVisibility() != View.VISIBLE){
                        advancedOptions.setVisibility(View.VISIBLE);
                        // The collapse icon marks the expanded state; the expand icon is restored
                        // when the section is hidden.
                        advancedOptionButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.collapse,0);
                        // Posted so it runs after layout has placed the newly visible section;
                        // positions read now would not include it.
                        mContentScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                int[] itemLocationOnScreen = new int[2];
                                int[] advancedOptionScrollViewLocationOnScreen = new int[2];
                                mContentScrollView.getLocationInWindow(advancedOptionScrollViewLocationOnScreen);
                                advancedOptionButton.getLocationInWindow(itemLocationOnScreen);
                                // Offset of the button below the scroll view's top in window
                                // coordinates; with the button at y=900 and the scroll view at
                                // y=100, the view scrolls by 800, bringing the button to the top.
                                int yPosition = itemLocationOnScreen[1] - advancedOptionScrollViewLocationOnScreen[1];
                                mContentScrollView.smoothScrollBy(0, yPosition);
                            }
                        });
                    } else {
                        //Otherwise hide it
                        advancedOptionButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.expand,0);
                        advancedOptions.setVisibility(View.GONE);
                    }
                }
            });

	        if (mParams == null) {
	        	// Create mode: a new native session supplies the default values, and the reference
	        	// keeps it for Done and for disposal.
	        	long cppObj = NVPrivateUserMenu.createNewAEXS5250Session();
	        	mNewMenuCppObjRef = new CppObjectReference(cppObj, false);
		        mParams = NVPrivateUserMenu.getMenuParams(cppObj);
	        }

	        // A null array or any other length leaves every field at its layout default.
	        if (mParams != null && mParams.length == 13) {
	        	mAdvancedOptions.setIdentifier((String) mParams[0]);
	        	editTitle.setText((String) mParams[1]);
	        	editHost.setText((String) mParams[2]);
	        	Integer port = (Integer) mParams[3];

	        	// A port of zero or less leaves the field empty and shows a default port as a hint
	        	// instead.
	        	if (port > 0)
					editPort.setText(port.toString());
				else
					editPort.setHint((checkUseSsl.isChecked() ? "443" : "80"));

	        	// The checked-change listener is already set, so this also updates the port hint.
	        	checkUseSsl.setChecked((Boolean) mParams[4]);
	        	editUrl.setText((String) mParams[5]);
	        	editUrlParams.setText((String) mParams[6]);
				// Also shows the credential's title, which is looked up through the manager set
				// above.
				editCredential.setCredentialKey((String) mParams[7]);
	        	editDefinitionSet.setText((String) mParams[8]);
	        	editProgram.setText((String) mParams[9]);
	        	editMenu.setText((String) mParams[10]);
	        	editCurrLib.setText((String) mParams[11]);
		        checkShowFunctionButtons.setChecked( (Boolean) mParams[12] );
	        }
		} else {
			// Empty, non-numeric or too large port text makes valueOf throw, and the catch keeps
			// 0; for example "" or "abc" saves port 0.
			Integer port = 0;

			try {
				Integer val = Integer.valueOf(editPort.getText().toString());
				if (val != null) {
					port = val;
				}
			} catch(Exception e) {
			}

			// The order must match the indices read above, since the native side receives a
			// positional array.
			Object[] params = new Object[] {
					mAdvancedOptions.getIdentifier(),
					editTitle.getText().toString(),
					editHost.getText().toString(),
					port,
					checkUseSsl.isChecked(),
					editUrl.getText().toString(),
					editUrlParams.getText().toString(),
					editCredential.getCredentialKey(),
					editDefinitionSet.getText().toString(),
					editProgram.getText().toString(),
					editMenu.getText().toString(),
					editCurrLib.getText().toString(),
					checkShowFunctionButtons.isChecked()
			};

			// In create mode the values go into the new object, which is then put into the menu;
			// otherwise they overwrite the existing item.
			if (mNewMenuCppObjRef != null) {
				NVPrivateUserMenu.setMenuParams(mNewMenuCppObjRef.getCppObject(), params);
				NVPrivateUserMenu.putItemInMenu(mMenuPeer, mNewMenuCppObjRef.getCppObject());
			} else {
				NVPrivateUserMenu.setMenuParams(mMenuPeer, params);
			}
		}
	}

	@Override
	protected boolean onEnableAdvancedOptionsEditing() {
		return true;
	}

	protected int onGetTitleResId() {
		return R.string.main_menuitemeditor_editaxes_title;
	}
}
