/*
 * Runs one NFC tag-reading session for native code and reports how it ended through a single
 * onReadCompleted event. NI_startRead ends any earlier session and optionally shows a blocking
 * dialog. It then clears the shared tag list and counter, starts the reader and arms a timeout,
 * and each tag read is appended to that list. A session ends in one of three ways, each of which
 * calls stopNfc first and then clears the list: a result (the first tag in single-scan mode, or OK
 * or NI_stop in multiple-scan mode), a cancel from the dialog, or the timeout. The dialog, timeout
 * and scan-mode settings are plain fields, read when a session starts or when a tag arrives.
 */
package com.obvavia.longrange.appfeatures;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvavia.Application;
import com.obvavia.NativePeer;
import com.obvavia.longrange.R;
import com.obvavia.nfc.Nfc;
import com.obvavia.runtime.NativeRuntime;

import java.util.ArrayList;

public class NfcFeature extends NativePeer {

    private Nfc mNfc = new Nfc();
    /**
     * When false no dialog is shown, so the session can only end through a tag result, NI_stop or
     * the timeout.
     */
    private boolean mEnableDialog = true;
    private NfcInfoDialogFragment mDialog;
    /**
     * Delay before notifyTimeout fires, counted from the session start and, in multiple-scan mode,
     * restarted after every tag; zero or less means no timeout is scheduled.
     */
    private long mTimeoutMilliSec;
    private Runnable mTimeoutRunnable;
    /**
     * Tag ids in the order they were read; each onReceive appends one with no check for repeats,
     * so a tag scanned twice appears twice.
     */
    private ArrayList<String> mTagList = new ArrayList<>();
    private boolean mMultipleScan;
    /**
     * Number of tags read in the current multiple-scan session, shown as a prefix in the dialog.
     */
    private int mCounter;

    public void NI_startRead() {
        // Ends any session still running, so its timer cannot fire into this one and its dialog is
        // dismissed.
        stopNfc();

        if (mEnableDialog) {
            mDialog = new NfcInfoDialogFragment();
            // The mode must be set before the dialog builds its view, since onCreateView decides
            // from it whether to add the tag line and the OK button.
            mDialog.setMultipleScanMode(mMultipleScan);
            mDialog.setCancelable(false);
            mDialog.show(Application.getMainActivity().getFragmentManager(), "NFC_READING_FRAGMENT");
            mDialog.setOnCancelButtonClicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyCancel();
                }
            });
            // The dialog copies this listener onto its OK button in onCreateView, so a change made
            // after the view exists would not reach the button.
            mDialog.setOnOkButtonClicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyResult();
                }
            });
        }

        // Reset before the reader starts, so the first tag of this session is shown as (1) and no
        // ids from an earlier session are reported.
        mTagList.clear();
        mCounter = 0;
        mNfc.startRead(new Nfc.Listener() {

            @Override
            public void onReceive(boolean compatibleFormat, String type, String id) {
                mTagList.add(id);
                Application.trace("NfcFeature, read tag id: " + id);

                // In single-scan mode the first tag ends the session at once; notifyResult stops
                // the reader and the timer, so no timeout follows.
                if (!mMultipleScan)
                    notifyResult();
                else if(mDialog != null) {
                    // Example: the third tag with id X is shown as "(3) X", and setText also
                    // enables OK once a tag is shown.
                    mCounter++;
                    // Show the actual scanned tag number
                    String str = "(" + mCounter + ") " + id;
                    mDialog.setText(str);
                }

                // Reset the timer after reading each tag when multiple scan mode is enabled
                if (mMultipleScan)
                    setTimeout();
            }
        });

        // Armed after the reader starts; with a 30 second setting the session times out 30000 ms
        // from here unless a tag or a button ends it first.
        setTimeout();
    }

    /**
     * Replaces any pending timeout with a fresh one; the runnable is created even when the delay
     * is zero or less, but it is then never scheduled.
     */
    private void setTimeout() {
        // Cancel previous task
        if (mTimeoutRunnable != null)
            Application.cancelRunOnMainThread(mTimeoutRunnable);

        // Create a new time execution task
        mTimeoutRunnable = new Runnable() {

            @Override
            public void run() {
                notifyTimeout();
            }
        };

        if (mTimeoutMilliSec > 0)
            Application.runOnMainThreadWithDelay(mTimeoutRunnable, mTimeoutMilliSec);
    }
    /**
     * Reports a user cancel with success false, no tags, isCancel true, error code -1 and an empty
     * message; any tags already read are discarded.
     */
    private void notifyCancel() {
        stopNfc();
        _onReadCompleted(peer(), false, null, true, false, -1, "");
        mTagList.clear();
    }
    
    /**
     * Reports a timeout with whatever tags were read so far, so a multiple-scan session that reads
     * three tags and then goes quiet still delivers those three ids; with none read the list is
     * null.
     */
    private void notifyTimeout() {
        stopNfc();

        Object[] list = null;
        if (mTagList != null && mTagList.size() > 0) {
            list = new Object[mTagList.size()];
            list = mTagList.toArray(list);
        }

        _onReadCompleted(peer(), false, list, false, true, -1, "");
        mTagList.clear();
    }

    /**
     * Reports success with every tag read, in reading order, and error code 0; with an empty list
     * nothing is sent to native code, which happens when NI_stop arrives before any tag.
     */
    private void notifyResult() {
        stopNfc();
                
        if (mTagList != null && mTagList.size() > 0) {
            Object[] tagArrays = new Object[mTagList.size()];
            tagArrays = mTagList.toArray(tagArrays);

            _onReadCompleted(peer(), true, tagArrays, false, false, 0, "");
        }
        // The session is over: a later NI_stop has no tags to report again.
        mTagList.clear();
    }

    /**
     * In multiple-scan mode a stop delivers the tags read so far as a result; in single-scan mode
     * it ends the session without any event.
     */
    public void NI_stop() {
        if (mMultipleScan) {
            notifyResult();
        } else {
            stopNfc();
        }

        mTagList.clear();
    }

    /**
     * Converts seconds to milliseconds, so 15 becomes 15000; the value takes effect the next time
     * setTimeout runs.
     */
    public void NI_setTimeout(long seconds) {
        mTimeoutMilliSec = seconds * 1000;
    }

    public void NI_enableDialog(boolean enabled) {
        mEnableDialog = enabled;
    }
    public void NI_multipleScan(boolean enabled){mMultipleScan=enabled;}

    public boolean NI_hasNfcDevice() {
        return mNfc.hasDevice();
    }

    public boolean NI_isNfcEnabled() {
        return mNfc.isEnabled();
    }

    /**
     * Shared by every way a session ends: it stops the reader, cancels the pending timeout and
     * dismisses the dialog.
     */
    private void stopNfc() {
        mNfc.stop();

        Application.cancelRunOnMainThread(mTimeoutRunnable);

        if (mDialog != null)
            mDialog.dismiss();
    }

    /**
     * Stops the reader and the timer if the object is collected while a session is still open.
     */
    @Override
    protected void finalize() {
        stopNfc();
    }
    
    /**
     * Forwards the outcome to the native peer as an onReadCompleted event, with the arguments in
     * this order.
     */
    private void _onReadCompleted(long controller, boolean success, Object[] arrlist, boolean isCancel, boolean isTimeout, int errorCode, String message) { NativeRuntime.event(controller, "onReadCompleted", success, arrlist, isCancel, isTimeout, errorCode, message); }

    /**
     * Blocking prompt shown while reading; in multiple-scan mode it also shows the last tag read
     * and an OK button that ends the session.
     */
    public static class NfcInfoDialogFragment extends DialogFragment {
        private TextView mTitle;
        private Button mOkButton;
        private TextView mTagValue;
        private View.OnClickListener mOnCancelButtonClicked;
        private View.OnClickListener mOnOkButtonClicked;
        private OnDismissedListener mOnDismissedListener;
        private boolean mMultipleScanMode;

        interface Listener {
            void onCompleted(FingerprintFeature.UserInfo user);
        }

        interface OnDismissedListener {
            void onDismissed();
        }

        public void setOnCancelButtonClicked(View.OnClickListener listener) {
            mOnCancelButtonClicked = listener;
        }

        public void setOnOkButtonClicked(View.OnClickListener listener) {
            mOnOkButtonClicked = listener;
        }

        public void setOnDismissed(OnDismissedListener listener) {
            mOnDismissedListener = listener;
        }

        public void setMultipleScanMode(boolean enable)  {mMultipleScanMode = enable;}

        /**
         * Has effect only once the view exists and only in multiple-scan mode, where mTagValue is
         * created; the first tag shown enables OK.
         */
        public void setText(String str) {
            if(mTagValue!=null){
                mTagValue.setText(str);
                if(mOkButton!= null)
                    mOkButton.setEnabled(true);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Keeps this fragment instance, with its listeners and mode flag, when the activity is
            // recreated.
            setRetainInstance(true);
            setStyle(android.app.DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout layout = new LinearLayout(inflater.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);

            // Create the widgets.
            mTitle = new TextView(getContext());
            {
                mTitle.setText(R.string.main_nfcfeature_dialog_title);
                mTitle.setTextSize(20);
                mTitle.setPadding(30, 30, 30, 10);
                mTitle.setTextColor(Color.BLACK);
                mTitle.setGravity(Gravity.CENTER);
                mTitle.setTypeface(Typeface.DEFAULT_BOLD);
            }

            ImageView imageView = new ImageView(getContext());
            {
                imageView.setImageResource(R.drawable.nfc);
                imageView.setPadding(20, 20, 20, 20);
            }

            TextView textMsg = new TextView(getContext());
            {
                textMsg.setText(R.string.main_nfcfeature_dialog_helptext);
                textMsg.setTextSize(16);
                textMsg.setPadding(30, 0, 30, 10);
                textMsg.setGravity(Gravity.CENTER);
                textMsg.setTextColor(Color.BLACK);
            }
            // The tag line exists only in multiple-scan mode; setText checks for null because
            // single-scan dialogs never create it.
            if(mMultipleScanMode) {
                mTagValue = new TextView(getContext());
                {
                    mTagValue.setTextSize(14);
                    mTagValue.setPadding(30, 0, 30, 10);
                    mTagValue.setGravity(Gravity.CENTER);
                    mTagValue.setTextColor(Color.GRAY);
                }
            }
            Button cancelButton = new Button(getContext());
            {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses first, then lets NfcFeature report the cancel.
                        dismiss();
                        if (mOnCancelButtonClicked != null)
                            mOnCancelButtonClicked.onClick(v);
                    }
                });
                cancelButton.setText(android.R.string.cancel);
            }
            mOkButton = new Button(getContext());
            {
                mOkButton.setOnClickListener(mOnOkButtonClicked);
                mOkButton.setText(android.R.string.ok);
                // Disabled until setText shows a tag, so OK cannot end the session with nothing to
                // report.
                mOkButton.setEnabled(false);
            }
            layout.addView(mTitle);
            layout.addView(imageView);
            if(mTagValue!=null)
                layout.addView(mTagValue);
            layout.addView(textMsg);
            // Single-scan dialogs show only Cancel, since the first tag ends the session by
            // itself.
            if(mMultipleScanMode){
                LinearLayout controlGroup = new LinearLayout(inflater.getContext());
                {
                    controlGroup.setOrientation(LinearLayout.HORIZONTAL);
                    controlGroup.addView(cancelButton);
                    controlGroup.addView(mOkButton);
                    controlGroup.setGravity(Gravity.CENTER);
                }
                layout.addView(controlGroup);
            }else{
                layout.addView(cancelButton);
            }

            return layout;
        }

        @Override
        public void onDetach() {
            super.onDetach();

            // Runs the dismissed listener when the fragment detaches from its activity.
            if (mOnDismissedListener != null)
                mOnDismissedListener.onDismissed();
        }
    }
}
