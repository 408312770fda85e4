/*
 * Shows a credential's title in a read-only field while storing its key, and lets the user pick,
 * create or edit a credential in dialogs. A normal click opens a CredentialPickingViewController.
 * A touch released near the right-edge pencil opens a CredentialEditingViewController, either on
 * the current credential or on a new one of the configured type seeded with the delegate's hosts.
 * Both dialogs report back through onDismiss, which adopts any returned key, checks a picked
 * credential against the delegate's hosts and refreshes the title. setCredentialManager should be
 * called before keys are set or dialogs opened, since every lookup passes mMgr.
 */
package com.obvavia.longrange.privatemenu;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.obvavia.EventInfo;
import com.obvavia.longrange.CredentialManager;
import com.obvavia.longrange.NVCredential;
import com.obvavia.longrange.R;
import com.obvavia.ui.ViewController;

public class CredentialEditText extends EditText implements View.OnClickListener, ViewController.OnDismissListener, CredentialPickingViewController.CredentialPickingViewControllerDelegate {

	private CredentialManager.CredentialType mType = CredentialManager.CredentialType.CREDENTIAL_TYPE_UNDEFINED;
	/**
	 * Null or empty means no credential; getCredentialKey turns null into an empty string.
	 */
	private String mCredentialKey;
	private CredentialManager mMgr;
	private CredentialPickingViewController mCredentialPickingViewController;
	
    public interface CredentialEditTextDelegate {
    	public String[] onGetDefaultHosts();
    }
	
	private CredentialEditTextDelegate mDelegate;

    public CredentialEditText(Context context) {
        super(context);
        init();
    }

    public CredentialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CredentialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    public void setCredentialManager(CredentialManager mgr) {
    	mMgr = mgr;
    }

    public void setDelegate(CredentialEditTextDelegate delegate) {
    	mDelegate = delegate;
    }

    public void setCredentialType(CredentialManager.CredentialType type) {
    	mType = type;
    }

    public void setCredentialKey(String key) {
    	mCredentialKey = key;
    	// The title is looked up through mMgr, so the manager has to be set first.
    	setText(CredentialManager.getCredentialTitle(mMgr, key));
    }

    public String getCredentialKey() {
    	return (mCredentialKey == null ? "" : mCredentialKey);
    }

    // initialize - default delegate, pencil icon and a non-editable text field
    private void init() {
    	
    	// The default delegate returns null, which onDismiss treats as no hosts to check and which
    	// is passed on unchanged as default params.
    	mDelegate = new CredentialEditTextDelegate() {
			@Override
			public String[] onGetDefaultHosts() {
				return null;
			}
		};

		this.setOnClickListener(this);
		this.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.pencilcolor,0);
        this.setText(R.string.main_credentialselector_text_notusingcredential);
        // Not focusable in touch mode, so a tap goes to the click listener rather than focusing
        // the field.
        this.setFocusableInTouchMode(false);
    	this.setInputType(InputType.TYPE_NULL); /*...to prevent opening the keyboard*/
    }
    
    /* Open a dialog to choose the credential */
    public void onClick(View v) {
    	// A new picker is created for each click and kept so onDismiss can read its selection.
    	mCredentialPickingViewController = new CredentialPickingViewController(mType, mMgr, CredentialEditText.this);
    	mCredentialPickingViewController.setOnDismissListener(CredentialEditText.this);
    	mCredentialPickingViewController.showViewControllerAsDialog();
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Restores the normal pencil on release or cancel, undoing the pressed icon set on
		// ACTION_DOWN below.
		if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			this.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.pencilcolor,0);
        }

		// Touches within the pencil's width plus 20 pixels of the right edge are consumed here and
		// never reach onClick. getX() is relative to this view, so it is compared with getWidth().
		if (event.getX() >= this.getWidth() - this.getCompoundDrawables()[2].getBounds().width() - 20) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				this.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.pencil,0);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
            	// prepare dialog box settings
            	CredentialEditingViewController ctrl = new CredentialEditingViewController(mMgr);
            	ctrl.setOnDismissListener(CredentialEditText.this);

            	// The existing credential is edited only when the key resolves; a null, empty or
            	// unresolved key falls back to creating a new one.
            	boolean putNewMode = true;
            	if (mCredentialKey != null && mCredentialKey.length() > 0) {
					long credentialPeer = mMgr.getCredentialByKeyOrPublicIdentifier(mCredentialKey);
					if (0 != credentialPeer) {
						ctrl.setCredentialPeer(credentialPeer);
						putNewMode = false;
					}
				}
            	
            	// do we need to enter a new one? set a mode and retrieve host list
            	if (putNewMode) {
            		ctrl.setNewCredential(mType);
            		ctrl.setDefaultParams( mDelegate.onGetDefaultHosts() );
            	}

				ctrl.showViewControllerAsDialog();
            }
            return true;
        }
		return super.onTouchEvent(event);
	}

	@Override
	public void onDismiss(ViewController ctrl, EventInfo info) {

		// was credential dialog controller dismissed?
		if (ctrl instanceof CredentialPickingViewController) {

			// retrieve selected key if any
			if (mCredentialPickingViewController.getSelectedCredentialKey() != null) {
				mCredentialKey = mCredentialPickingViewController.getSelectedCredentialKey();
			}
			
			// make checks
			if (mCredentialKey != null && mCredentialKey.length() > 0) {
				long credentialPeer = mMgr.getCredentialByKeyOrPublicIdentifier(mCredentialKey);
				
				// A key that no longer resolves is cleared.
				if (credentialPeer == 0) {
					mCredentialKey = null;
				} else {

					// check that the credential is valid for the desired hosts
					String[] hosts = mDelegate.onGetDefaultHosts();
					if (hosts != null) {
						for (String host : hosts) {
							// The first non-empty host that fails the match opens one
							// re-enter-password editor for this credential after a 500 ms delay
							// and stops the loop; its dismissal comes back here through the
							// editing branch.
							if (host.length() > 0 && !NVCredential.verifyHostMatch(credentialPeer, host, false)) {

								// nope? ---- so ask for the password to be entered again with a delay
								CredentialEditingViewController ctrlEdit = new CredentialEditingViewController(mMgr);
								ctrlEdit.setDefaultParams(hosts);
								ctrlEdit.setCredentialPeer(credentialPeer);
								ctrlEdit.enableReEnterPassword(true);
								ctrlEdit.showViewControllerAsDialog(500L);
								ctrlEdit.setOnDismissListener(this);

									break;
							}
						}
					}
				}
			}

		} else if (ctrl instanceof CredentialEditingViewController) {

			CredentialEditingViewController ctrlEdit =  (CredentialEditingViewController) ctrl;
			
			// A null key from the editor keeps the current one.
			if (ctrlEdit.getCredentialKey() != null) {
				mCredentialKey = ctrlEdit.getCredentialKey();
			}
		}
		
		// update display
		this.setText(CredentialManager.getCredentialTitle(mMgr, mCredentialKey));
	}

	@Override
	public String[] onGetEditingControllerDefaultParams(CredentialManager.CredentialType curCredentialType) {
		// Only IBMI credentials get the delegate's hosts as defaults; other types get null.
		return (curCredentialType == CredentialManager.CredentialType.CREDENTIAL_TYPE_IBMI ? mDelegate.onGetDefaultHosts() : null);
	}
}
