/*
 * Shows a dialog asking for a local user profile and password, hands what is entered to
 * PrivateMenuStore, and tells native code whether the dialog closed by cancel. NI_presentUI opens
 * the dialog with a message and an optional prefilled profile. Done passes both fields to
 * _setLocalIBMiCredentials. The outcome arrives through NI_onSetLocalIBMICredentialsFinished,
 * which closes the dialog on success or shows the error and leaves it open. The shared mCancelled
 * flag decides what onDismissed reports.
 */
package com.obvavia.longrange.appfeatures;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvavia.EventInfo;
import com.obvavia.NativePeer;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.DialogViewController;
import com.obvavia.longrange.R;
import com.obvavia.runtime.NativeRuntime;
import com.obvavia.runtime.PrivateMenuStore;
import com.obvavia.ui.Toolbar;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewController;

public class SetLocalIBMiCredentialsFeature extends NativePeer {

    private SetLocalIBMiCredentialViewController mViewController;
    /**
     * True from the moment the dialog opens until a finish call arrives, so closing through
     * Cancel, or any other dismissal before then, reports cancelled.
     */
    private boolean mCancelled;

    private void NI_presentUI(String userProfile, String message) {
        mCancelled = true;

        mViewController = new SetLocalIBMiCredentialViewController(userProfile, message);
        mViewController.showViewControllerAsDialog();
        // The listener reads mCancelled when the dialog closes, not when it opens.
        mViewController.setOnDismissListener(new ViewController.OnDismissListener() {
            @Override
            public void onDismiss(ViewController viewController, EventInfo info) {
                _onDismissed(peer(), mCancelled);
            }
        });
    }

    private void NI_onSetLocalIBMICredentialsFinished(boolean success, String errorDesc) {
        // Any finish call, successful or not, clears the flag, so a later dismissal reports not
        // cancelled.
        mCancelled = false;

        // On failure the dialog stays open with the user's input, so it can be corrected and Done
        // pressed again.
        if (success) {
            mViewController.popViewController();
        } else {
            UIUtil.showError(errorDesc);
        }
    }

    private void _onDismissed(long controller, boolean cancelled) { NativeRuntime.event(controller, "onDismissed", cancelled); }

    /**
     * Hands the entered values, with this feature and its native peer, to PrivateMenuStore.
     */
    private void _setLocalIBMiCredentials(long controller, String userProfile, String password) { PrivateMenuStore.setLocalIBMiCredentials(this, controller, userProfile, password); }

    private class SetLocalIBMiCredentialViewController extends DialogViewController {

        private View mContent;
        private String mUserProfile;
        private String mMessage;
        /**
         * Action ids matched in onAction against the toolbar buttons built below.
         */
        private final int ACTION_DONE = 1;
        private final int ACTION_CANCEL = 2;

        public SetLocalIBMiCredentialViewController(String userProfile, String message) {
            mUserProfile = userProfile;
            mMessage = message;
        }

        @Override
        protected int onGetTitleResId() {
            // No title resource
            return 0;
        }

        @Override
        protected View onGetContentView(LayoutInflater inflater) {
            mContent = inflater.inflate(R.layout.set_local_ibmi_credential, null);
            TextView msg = mContent.findViewById(R.id.set_local_ibmi_credential_message);
            EditText userProfileView = mContent.findViewById(R.id.set_local_ibmi_credential_userprofile);
            EditText passwordView = mContent.findViewById(R.id.set_local_ibmi_crednetial_password);

            // Prefill stored data
            msg.setText(mMessage);
            // An empty profile counts as absent, leaving the field blank and focused; with a known
            // profile the cursor goes straight to the password.
            if (mUserProfile != null && mUserProfile.length() > 0) {
                userProfileView.setText(mUserProfile);
                passwordView.requestFocus();
            } else {
                userProfileView.requestFocus();
            }

            // Wrap the content in a scroll view
            ScrollView scrollView = new ScrollView(getContext());
            // The scroll wrapper lets the form scroll when it does not fit on screen.
            scrollView.addView(mContent);
            return scrollView;
        }

        @Override
        protected Toolbar.ButtonItem[] onGetToolbarItems() {
            // Create Done and Cancel toolbar buttons that will be added to the standard ViewController's toolbar.
            Toolbar.ButtonItem[] items = new Toolbar.ButtonItem[2];
            items[0] = new Toolbar.ButtonItem(ACTION_DONE, R.string.main_cmd_done, 0, HorizontalAlignment.LEFT);
            items[1] = new Toolbar.ButtonItem(ACTION_CANCEL, R.string.main_cmd_cancel, 0, HorizontalAlignment.LEFT);
            return items;
        }

        @Override
        protected void onAction(int actionId) {
            // Done does not close the dialog; it reads both fields fresh from mContent and sends
            // them as typed, empty strings included, and closing waits for a successful finish
            // call.
            if ( actionId == ACTION_DONE) {
                EditText userProfileView = mContent.findViewById(R.id.set_local_ibmi_credential_userprofile);
                EditText passwordView = mContent.findViewById(R.id.set_local_ibmi_crednetial_password);
                String userProfile = userProfileView.getText().toString();
                String password = passwordView.getText().toString();

                _setLocalIBMiCredentials(peer(), userProfile, password);
            }
            else if (actionId == ACTION_CANCEL) {
                // Cancel closes without a finish call, so unless an earlier Done already got one,
                // mCancelled is still true and onDismissed reports cancelled.
                popViewController();
            }
        }
    }
}
