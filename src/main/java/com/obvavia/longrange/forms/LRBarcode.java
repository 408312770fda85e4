/*
 * Shows barcode values as either a single-line edit box or a list with Start/Stop toolbar buttons,
 * and reads them from one of four sources: NFC, a camera view controller, an external device class
 * loaded by name, or typing in the edit box. All settings and the stored value are read from or
 * written to the native peer through the underscore accessors at the end of the class. A start
 * action picks one scanner and records it in mScanner. From then on, every scanner callback goes
 * to InternalListener, which passes each read to the current entry view and marks the value
 * modified. When the scanner reports shutdown, mScanner is cleared and, if anything was read, the
 * entry view's values are written back to the peer. visualise must run before scanning, because it
 * creates the external and NFC scanners and installs the entry view.
 */
package com.obvavia.longrange.forms;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvavia.Application;
import com.obvavia.IntEnumUtil;
import com.obvavia.barcode.BarcodeFormat;
import com.obvavia.barcode.BarcodeScanResult;
import com.obvavia.barcode.BarcodeScanner;
import com.obvavia.barcode.BarcodeScannerViewController;
import com.obvavia.drawing.ColorUtil;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.Font;
import com.obvavia.longrange.R;
import com.obvavia.nfc.Nfc;
import com.obvavia.runtime.Barcodes;
import com.obvavia.runtime.NativeRuntime;
import com.obvavia.ui.Toolbar;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewHandlingTouchEvent;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Displays an editbox, or a list with a toolbar of start/stop scan buttons, to enter barcodes.
 * Barcodes can be read with the camera scanner, an NFC reader, a configured external scanning
 * device (BHT, Honeywell, Zebra) or typed in manually.
 */
public class LRBarcode extends LRElement {

    /**
     * One shared instance serves as the toolbar's action listener and as the listener of every
     * scanner, so button presses and all scan callbacks end up in performAction and the shutdown
     * write-back.
     */
    private final LRBarcode.InternalListener mInternalListener = new InternalListener();

    /**
     * These IDs are shared by the ActionItems (single-entry mode) and the Toolbar buttons
     * (multiple-entry mode); performAction switches on them.
     */
    private static final int ACTION_STARTSCAN = 1; // Constant values start at 1.
    private static final int ACTION_STOPSCAN = 2;

    /**
     * Static, so every instance shares the same two items; SingleEntryView swaps between them with
     * setActions when a scan starts and ends.
     */
    private static final ActionItem mScanAction = new ActionItem(ACTION_STARTSCAN, R.drawable.scan, 1);
    private static final ActionItem mStopAction = new ActionItem(ACTION_STOPSCAN, R.drawable.stop_scan, 1);

    /**
     * Null until a font update arrives; visualise skips applying it while null.
     */
    private Font mTextFont;
    
    @SuppressWarnings("unused")
    protected void NI_updatePropertyFont(ByteBuffer fontBuffer) {
        // Only stores the decoded font; it reaches the views on the next visualise.
        mTextFont = Font.fromByteBuffer(fontBuffer);
    }

    /**
     * The UNDEFINED sentinel makes visualise leave the views' own text colour in place.
     */
    private int mTextColor = ColorUtil.UNDEFINED;

    @SuppressWarnings("unused")
    protected void NI_updatePropertyTextColor(int color) {
        mTextColor = color;
    }

    /**
     * Applied by visualise only to the single-entry edit box; the list view has no background
     * setting here.
     */
    private int mTextBackColor = ColorUtil.UNDEFINED;

    @SuppressWarnings("unused")
    protected void NI_updatePropertyTextBackColor(int color) {
        mTextBackColor = color;
    }

    /**
     * The scanner currently running, or null when none is. scanStarted sets it and scanEnded
     * clears it; while it is non-null, canStartScan refuses a second start.
     */
    private BarcodeScanner mScanner;
    /**
     * Created in visualise and reused for every start; it becomes mScanner only while one of its
     * scans is running.
     */
    private BarcodeScanner mExternalScanner;     // BHT, Honeywell, Zebra
    /**
     * Created once, in visualise, when NFC mode is on. It is never reset, so from then on
     * start-scan always uses it ahead of the camera or external device.
     */
    private BarcodeScanner mNfcScanner;
    /**
     * Used only by the multiple-entry toolbar; the buttons carry the same action IDs, so a press
     * reaches performAction through InternalListener.action.
     */
    private final Toolbar.ButtonItem mScanButton = new Toolbar.ButtonItem(ACTION_STARTSCAN, R.string.main_barcodescanner_button_startscanning, R.drawable.scan);
    private final Toolbar.ButtonItem mStopButton = new Toolbar.ButtonItem(ACTION_STOPSCAN, R.string.main_barcodescanner_button_stopscanning, R.drawable.stop_scan);


    /**
     * Set on each read, cleared when a scan is presented and after the write in onShutdown. A scan
     * that read nothing therefore leaves the model value untouched.
     */
    private boolean mModified;  // Tells whether the value in the model needs updating.

    /**
     * Both views are built up front; visualiseMultipleEntries decides which one is the inner view.
     */
    private final SingleEntryView   mSingleEntryView   = new SingleEntryView(getContext());
    private final MultipleEntryView mMultipleEntryView = new MultipleEntryView(getContext());

    /**
     * The cast holds only once visualiseMultipleEntries has installed one of the two entry views
     * as the inner view.
     */
    protected BarcodeEntryView barcodeEntryView() {
        return (BarcodeEntryView) view();
    }

    /**
     * The model wrappers below query the peer on each call; nothing is cached in this class.
     */
    protected boolean getMultipleEntriesInModel() {
        return _getMultipleEntries(peer());
    }

    protected boolean getAllowDuplicateInModel() {
        return _getAllowDuplicate(peer());
    }

    protected boolean getAutoStartInModel() {
        return _getAutoStart(peer());
    }

    protected void setAutoStartInModel(boolean autoStart) {
        _setAutoStart(peer(), autoStart);
    }

    protected void playBeepAndVibrationInModel() {
        _playBeepAndVibration(peer());
    }

    protected View view() {
        return getInnerView();
    }

    @Override
    protected void visualise() {
        super.visualise();
        // The view is switched before the value is loaded, so the value lands in the view that
        // will actually be shown.
        visualiseMultipleEntries();

        // Reloads the model value on every visualise and replaces what the view shows. The single
        // view keeps its current text if the model array is null or empty.
        visualiseValue();

        String placeholder = _getPlaceHolderText(peer());
        // Both views get the placeholder, so it is already in place if the mode switches later.
        mSingleEntryView.setHint(placeholder);
        mMultipleEntryView.setPlaceholder(placeholder);

        if (!ColorUtil.isUndefined(mTextColor)) {
            mSingleEntryView.setTextColor(mTextColor);
            mMultipleEntryView.setTextColor(mTextColor);
        }

        if (!ColorUtil.isUndefined(mTextBackColor)) {
            mSingleEntryView.setBackgroundColor(mTextBackColor);
        }

        if (mTextFont != null) {
            mSingleEntryView.setTextFont(mTextFont);
            mMultipleEntryView.setFont(mTextFont);
        }

        // SingleEntryView.setDataType maps this number to an Android input type.
        int dataType = _getInputDataType(peer());
        mSingleEntryView.setDataType(dataType);

        // The first element names the device and is matched case-insensitively. For example,
        // "Zebra" picks the Zebra class, while any unknown name leaves className null and no
        // external scanner is made.
        String[] externalSettings = _getExternalDeviceSettings(peer());
        if (externalSettings != null && externalSettings.length > 0) {
            Application.trace("LRBarcode - starting probe external scanner");
            
            String externalName = externalSettings[0];
            String className = null;
            if ("bht".equalsIgnoreCase(externalName)) {
                className = "com.obvavia.barcode.bht.BHTScanner";
            } else if ("honeywell".equalsIgnoreCase(externalName)) {
                className = "com.obvavia.barcode.honeywell.HoneywellScanner";
            } else if ("zebra".equalsIgnoreCase(externalName)) {
                className = "com.obvavia.barcode.zebra.ZebraScanner";
            }

            Application.trace("Barcode - probe external scanner, class name is:" + className); 
            if (className != null) {
                // The scanner of an earlier visualise gives up its device to the new one.
                if (mExternalScanner != null) {
                    mExternalScanner.destroy();
                    mExternalScanner = null;
                }
                try {
                    // The class is loaded by name and built with its public no-argument
                    // constructor. If this throws, the catch below only prints the trace and
                    // mExternalScanner stays null, so start-scan falls back to the camera.
                    Object obj = Class.forName(className).getConstructor().newInstance();
                    if (obj != null && obj instanceof BarcodeScanner) {
                        mExternalScanner = (BarcodeScanner) obj;
                        mExternalScanner.setListener(mInternalListener);
                        // Set here from the model for initialisation; scanStarted sets it again
                        // from the model on every start.
                        mExternalScanner.setMultipleScan(getMultipleEntriesInModel());
                        
                        // Begin async initialization, which will take some time to complete.
                        mExternalScanner.initAsync(new BarcodeScanner.BarcodeScannerInitListener() {
                            @Override
                            public void onFinished(boolean success, String errMsg) {
                                if (!success && errMsg != null) {
                                    UIUtil.showError(errMsg);                     
                                }                                
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        // The null listener is accepted because NfcScanner.initAsync checks for it before calling
        // back.
        if (_getNfcMode(peer()) && mNfcScanner == null) {
            mNfcScanner = new NfcScanner();
            mNfcScanner.initAsync(null);
        }

        // The editable flag is applied only to the edit box; the list view has no equivalent.
        mSingleEntryView.setEditable(_getEditable(peer()));
        
        // The auto-start flag is cleared in the model after starting, so a later visualise does
        // not start another scan.
        if (getAutoStartInModel()) {
            performAction(ACTION_STARTSCAN);
            setAutoStartInModel(false);
        }
    }

    /**
     * The list view never joins the next-focus sequence; only an enabled, visible edit box does.
     */
    @Override
    public boolean isInNextFocusSequence() {
        View v = getInnerView();
        return v == mSingleEntryView && v.isEnabled() && v.getVisibility() == View.VISIBLE;
    }

    @Override
    public void requestFocus(LRElement from) {
        // The inner view is made focusable before requestFocus so the request can succeed. For the
        // edit box, gaining focus installs its input filter and shows the soft keyboard.
        View v = getInnerView();
        if (v != null) {
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            v.requestFocus();
        }
    }

    @Override
    protected void finaliseEditing() {
        // For the NFC and manual scanners, stopScan calls onShutdown at once, which clears
        // mScanner. The external scanner is destroyed too, so a later form claims its device.
        performAction(ACTION_STOPSCAN);
        // The external scanner is skipped here because the next block destroys it; this way it is
        // destroyed only once.
        if (mScanner != null && mScanner != mExternalScanner) {
            mScanner.destroy();
        }
        if (mExternalScanner != null) {
            mExternalScanner.destroy();
            mExternalScanner = null;
        }
    }
    
    /**
     * The view is switched only when the mode differs from the current inner view, so repeated
     * visualise calls keep the same view. Single mode gets the scan action, while multiple mode
     * gets no actions because its own toolbar holds the buttons.
     */
    private void visualiseMultipleEntries() {
        boolean multiple = getMultipleEntriesInModel();
        if (!multiple && getInnerView() != mSingleEntryView) {
            setInnerViewAndActions(mSingleEntryView, mScanAction);
        }
        if (multiple && getInnerView() != mMultipleEntryView) {
            setInnerViewAndActions(mMultipleEntryView);
        }
    }

    private void visualiseValue() {
        // The entry view, not the model, holds values between reads; this load replaces them.
        barcodeEntryView().setBarcodeValues(getBarcodeValueInModel());
    }

    /**
     * mModified is cleared before the start, so only reads from this scan can trigger a write. If
     * startScan returns false, mScanner and the view stay as they were.
     */
    private void presentScanner(BarcodeScanner scanner) {
        if (canStartScan()) {
            mModified = false;
            if (scanner.startScan()) {
                scanStarted(scanner);
            }
        }
    }

    private void stopScanner() {
        if (mScanner != null) {
            mScanner.stopScan();
        }
    }

    private boolean canStartScan() {
        // Only one scanner may be active at a time.
        return mScanner == null;
    }

    /**
     * mScanner is set first, so callbacks fired from here on see the active scanner. Decode
     * formats and multiple-scan mode are re-read from the model on each start.
     */
    private void scanStarted(BarcodeScanner scanner) {
        mScanner = scanner;
        mScanner.setListener(mInternalListener);
        mScanner.setDecodeFormats(getEnabledBarcodeFormatsInModel());
        mScanner.setMultipleScan(getMultipleEntriesInModel());
        barcodeEntryView().scanStarted();
    }

    private void scanEnded() {
        // The view is told first, because SingleEntryView.scanEnded checks mScanner's type to move
        // focus after a camera scan; clearing mScanner first would defeat that check.
        barcodeEntryView().scanEnded();
        mScanner = null;
    }

    /**
     * Model IDs map to BarcodeFormat values, and IDs with no matching value become null and are
     * dropped. For example, an empty array, or one holding only unmatched IDs, yields the single
     * format UPC_A.
     */
    private BarcodeFormat[] getEnabledBarcodeFormatsInModel() {
        int[] ids = _getEnabledBarcodeFormats(peer());
        ArrayList<BarcodeFormat> list = new ArrayList<BarcodeFormat>();
        for (int id : ids) {
            BarcodeFormat item = IntEnumUtil.toEnumValue(id, BarcodeFormat.values(), null);
            if (item != null) {
                list.add(item);
            }
        }
        if (list.size() == 0) {
            // Default to UPC_A
            list.add(BarcodeFormat.UPC_A);
        }
        return list.toArray(new BarcodeFormat[list.size()]);
    }

    /**
     * Each item becomes a row of three strings: value, source and the format's int. A null value
     * or source becomes "" and a null format becomes UNKNOWN. For example, value "123", source
     * "NFC" and a null format give {"123", "NFC", String.valueOf(UNKNOWN.toInt())}.
     */
    private void setBarcodeValueInModel(ArrayList<BarcodeItem> values) {
        ArrayList<String[]> list = new ArrayList<String[]>();
        for (BarcodeItem item : values) {
            String value = item.mValue != null ? item.mValue : "";
            String source = item.mSource != null ? item.mSource : "";
            BarcodeFormat format = item.mBarcodeType != null ? item.mBarcodeType : BarcodeFormat.UNKNOWN;
            list.add(new String[] { value, source, String.valueOf(format.toInt()) });
        }
        // toArray yields an Object[] whose elements are the String[] rows.
        _setValue(peer(), list.toArray());
    }

    private String[] getBarcodeValueInModel() {
        return _getValue(peer());
    }

    /**
     * Start priority is NFC if it was created, otherwise the camera if there is no external
     * scanner, otherwise the external device. Stop just asks the active scanner to stop; its
     * onShutdown callback does the cleanup.
     */
    private void performAction(int actionID) {
        switch (actionID) {
        case ACTION_STARTSCAN:
            if (mNfcScanner != null) {
                // Delegate to the NFC scanner first, if NFC mode is enabled.
                presentScanner(mNfcScanner);
            } else if (mExternalScanner == null) { 
                //Otherwise, use internal scanners. 
                boolean useAltEngine = _getScannerEngine(peer()) == 2;
                boolean useFrontCamera = _getCameraPosition(peer()) == 2;
                boolean flashOn = _getFlashOn(peer());
                int viewfinderW = _getViewfinderWidth(peer());
                int viewfinderH = _getViewfinderHeight(peer());
                // A new camera controller is built for each start, with the viewfinder size taken
                // from the model.
                BarcodeScannerViewController bs = new BarcodeScannerViewController(useAltEngine, useFrontCamera, flashOn);
                bs.setViewfinderSize(viewfinderW, viewfinderH);
                presentScanner(bs);
            } else {
                if (mExternalScanner != null && canStartScan()) {
                    // The external scanner is started directly rather than through presentScanner,
                    // so mModified is not cleared here.
                    if (mExternalScanner.startScan()) {
                        scanStarted(mExternalScanner);
                    }
                }
            }
            break;

        case ACTION_STOPSCAN:
            // Does nothing if no scanner is active.
            stopScanner();
            break;
        }
    }

    @Override
    protected void onActionSelected(ActionItem action) {
        // Actions picked from the element's action items use the same IDs as the toolbar buttons.
        performAction(action.getID());
    }

    /**
     * Adapts Nfc to the BarcodeScanner interface, so each received record is reported like a scan
     * with source "NFC". initAsync must run before startScan, stopScan or destroy, because it
     * creates mNfc; visualise calls it right after construction.
     */
    private class NfcScanner implements BarcodeScanner {

        private Nfc mNfc;
        private BarcodeScanner.Listener mListener;
        private boolean mMultipleScan;
        private BarcodeScannerInitListener mInitListener;

        @Override
        public void initAsync(BarcodeScannerInitListener listener) {
            mNfc = new Nfc();
            if (listener != null) {
                // Reports success at once with an empty message.
                listener.onFinished(true, "");
            }
        }

        @Override
        public void destroy() {
            mNfc.stop();
        }

        @Override
        public void setMultipleScan(boolean flag) {
            this.mMultipleScan = flag;
        }

        @Override
        public void setListener(Listener listener) {
            mListener = listener;
        }

        @Override
        public boolean startScan() {
            return mNfc.startRead(new Nfc.Listener() {

                @Override
                public void onReceive(boolean success, String mimeType, String text) {
                    // The received text becomes the result; the other two arguments are null.
                    BarcodeScanResult result = new BarcodeScanResult(text, null, null);
                    mListener.onRead(NfcScanner.this, result, "NFC");
                    // Outside multiple-scan mode, reading stops after the first record.
                    if (!mMultipleScan) {
                        stopScan();
                    }
                }
            });
        }

        @Override
        public void stopScan() {
            // Both callbacks fire synchronously, so onShutdown has already cleared mScanner when
            // stopScan returns; finaliseEditing relies on this.
            mNfc.stop();
            if (mListener != null) {
                mListener.onFinished(this);
                mListener.onShutdown(this);
            }
        }

        @Override
        public void setDecodeFormats(BarcodeFormat... formats) {
            // Nothing to do
        }

    }

    /**
     * Each entry view loads model values, adds reads, returns the values to write back to the
     * model, and switches its scan and stop controls.
     */
    private interface BarcodeEntryView {

        void setBarcodeValues(String[] values);

        void onBarcodeRead(String value, String type, BarcodeFormat barcodeType);

        ArrayList<BarcodeItem> getBarcodeValues();

        void scanStarted();

        void scanEnded();

    }

    /**
     * One read: the text, a source label such as "NFC" or "MANUAL", and its format.
     */
    private class BarcodeItem {
        public String mValue;
        public String mSource;
        public BarcodeFormat mBarcodeType;

        public BarcodeItem(String value, String source, BarcodeFormat barcodeType) {
            this.mValue = value;
            this.mSource = source;
            this.mBarcodeType = barcodeType;
        }
    }

    /**
     * The edit box is also its own InputFilter. The first user edit, made while no scan runs,
     * starts a ManualBarcodeScanner, and edits are rejected while any other scanner is active.
     */
    private class SingleEntryView extends EditTextBase implements BarcodeEntryView, InputFilter {

        /**
         * mEditFilters is installed while the box has focus and mNoFilters otherwise.
         */
        private final InputFilter[] mEditFilters = new InputFilter[] { this };
        private final InputFilter[] mNoFilters = new InputFilter[0];
        /**
         * True from scanStarted to scanEnded; filter checks it so typing during a scan does not
         * start a manual scan.
         */
        private boolean mInput;

        /**
         * The last read item. It is set only by onBarcodeRead, not by setBarcodeValues.
         */
        private BarcodeItem mItem;

        public SingleEntryView(Context context) {
            super(context);
            setSingleLine();
            setImeOptions(EditorInfo.IME_ACTION_DONE);
            // The Done key ends only a manual entry; stopping reports the text if it changed.
            // Otherwise false is returned so the default Done handling runs.
            setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean ret = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (mScanner instanceof ManualBarcodeScanner) {
                            performAction(ACTION_STOPSCAN);
                            ret = true;
                        }
                    }
                    return ret;
                }
            });

            addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            });
        }

        private void setTextProgrammatically(String text) {
            // Filters are removed around setText so that filter() neither starts a manual scan nor
            // rejects the new text while another scanner is active.
            InputFilter[] oldFilters = getFilters();
            setFilters(mNoFilters);
            setText(text);
            setFilters(oldFilters);
        }

        @Override
        public void setBarcodeValues(String[] values) {
            // Only the first model value is shown; a null or empty array leaves the text
            // unchanged.
            if (values != null && values.length > 0) {
                setTextProgrammatically(values[0]);
            }
        }

        @Override
        public void onBarcodeRead(String value, String type, BarcodeFormat barcodeType) {
            mItem = new BarcodeItem(value, type, barcodeType);
            setTextProgrammatically(value);
        }

        @Override
        public ArrayList<BarcodeItem> getBarcodeValues() {
            ArrayList<BarcodeItem> values = new ArrayList<BarcodeItem>();
            values.add(mItem);
            return values;
        }

        @Override
        protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
            // On focus gain, the filter is installed and the keyboard is forced only when
            // interaction is enabled. On focus loss, a manual entry is ended (reporting changed
            // text), the filter is removed and the keyboard hidden.
            if (focused) {
                setFilters(mEditFilters);
                if (getInteractionEnabled() && isEnabled()) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
                }
            } else {
                if (mScanner instanceof ManualBarcodeScanner) {
                    mScanner.stopScan();
                }
                setFilters(mNoFilters);
                InputMethodManager imm = (InputMethodManager) Application.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // With interaction disabled, the touch is consumed and nothing happens. When the inner
            // view is disabled, the touch goes to the element's own handler.
            if (getInteractionEnabled()) {
                if (getInnerView().isEnabled()) {
                    return super.onTouchEvent(event);
                } else {
                    ViewHandlingTouchEvent.TouchEventInfo info = new ViewHandlingTouchEvent.TouchEventInfo(this, event);
                    handleTouchEvent(info, true);
                    return info.isHandled();
                }
            }
            return true;
        }

        @Override
        public void scanStarted() {
            mInput = true;
            setActions(mStopAction);
        }

        @Override
        public void scanEnded() {
            mInput = false;
            setActions(mScanAction);
            // After a camera scan, focus moves to the first ImageButton in the outer view. This
            // works only because scanEnded runs before mScanner is cleared.
            if (mScanner instanceof BarcodeScannerViewController) {
                ViewGroup group = (ViewGroup) getOuterView();
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child instanceof ImageButton) {
                        child.requestFocus();
                        break;
                    }
                }
            }

        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // This runs on every edit, including keyboard input. presentScanner sets mScanner to
            // the manual scanner, so the check just below then lets the edit through. Returning
            // dest's replaced range cancels the edit: typing "7" at the end of "12" returns "", so
            // the text stays "12". Returning null accepts the edit.
            if (isReadyForUserInteraction()) {
                if (!mInput && mScanner == null) {
                    presentScanner(new ManualBarcodeScanner(this));
                }
                if (!(mScanner instanceof ManualBarcodeScanner)) {
                    // Prevent editing while the barcode scanner is active
                    return dest.subSequence(dstart, dend);
                }
            }
            return null;
        }

        public void setDataType(int dataType) {
            // Mapping: 1 is a signed decimal number, 2 a phone number, 3 email text, 4 a signed
            // integer, and anything else plain text.
            int sysInputType = InputType.TYPE_CLASS_TEXT;
            switch (dataType) {
            case 1:
                sysInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;
            case 2:
                sysInputType = InputType.TYPE_CLASS_PHONE;
                break;
            case 3:
                sysInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case 4:
                sysInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            default:
                break;
            }
            setInputType(sysInputType);
        }

    }

    /**
     * A vertical layout with the placeholder, the list and the toolbar. mValues holds the reads,
     * and the list shows only their text.
     */
    private class MultipleEntryView extends LinearLayout implements BarcodeEntryView {
        private final ArrayList<BarcodeItem> mValues = new ArrayList<BarcodeItem>();
        private final ListView mListView;
        private final TextView mPlaceholder;
        private final Toolbar mToolbar;

        public MultipleEntryView(Context context) {
            super(context);

            setOrientation(VERTICAL);

            mListView = new ListView(context);
            Toolbar toolbar = new Toolbar(context);
            toolbar.setAlignment(HorizontalAlignment.CENTER);
            toolbar.setDisplayText(true);

            toolbar.setItems(new Toolbar.ButtonItem[]  { mScanButton, mStopButton });
            toolbar.setOnActionListener(mInternalListener);
            toolbar.showItem(mStopButton, false);

            mToolbar = toolbar;

            mPlaceholder = new TextView(context);
            mPlaceholder.setPadding(10, 10, 0, 0);
            mPlaceholder.setEnabled(false);

            // The placeholder and the list share weight 1, but reloadData hides one of them, so
            // the visible one fills the space above the toolbar.
            addView(mPlaceholder, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

            addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

            addView(mToolbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0f));

            // The list starts empty, so this first reload shows the placeholder.
            reloadData();
        }

        @Override
        public void setBarcodeValues(String[] values) {
            // The model gives only strings, so reloaded items get source "" and format UNKNOWN,
            // and a later write stores them that way.
            mValues.clear();
            if (values != null) {
                for (String value : values) {
                    mValues.add(new BarcodeItem(value, "", BarcodeFormat.UNKNOWN));
                }
            }
            reloadData();
        }

        public void setPlaceholder(String placeholder) {
            mPlaceholder.setText(placeholder);
        }

        public void setFont(Font font) {
            if (font != null) {
                font.applyTo(mPlaceholder);
            }
        }

        public void setTextColor(int color) {
            if (!ColorUtil.isUndefined(color)) {
                mPlaceholder.setTextColor(color);
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Only the toolbar items are toggled; super.setEnabled is not called.
            mToolbar.enableAllItem(enabled);
        }

        @Override
        public void onBarcodeRead(String value, String type, BarcodeFormat barcodeType) {
            // Duplicates are found by exact string equality. With duplicates off, reading "ABC"
            // twice keeps a single entry, though onRead still marks the value modified.
            if (!getAllowDuplicateInModel()) {
                boolean found = false;
                for (BarcodeItem item : mValues) {
                    if (item != null && item.mValue.equals(value)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    mValues.add(new BarcodeItem(value, type, barcodeType));
                }
            } else {
                mValues.add(new BarcodeItem(value, type, barcodeType));
            }

            reloadData();
        }

        /**
         * The adapter is rebuilt from scratch on every change.
         */
        private void reloadData() {
            if (mValues.size() > 0) {
                mPlaceholder.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                ArrayList<String> values = new ArrayList<String>();
                for (BarcodeItem item : mValues) {
                    values.add(item.mValue);
                }
                ArrayAdapter<?> adapter = new ArrayAdapter<Object>(getContext(), R.layout.barcode_listview_item, values.toArray());
                mListView.setAdapter(adapter);
            } else {
                mPlaceholder.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            }
        }

        @Override
        public ArrayList<BarcodeItem> getBarcodeValues() {
            // Returns the live list, not a copy.
            return mValues;
        }

        @Override
        public void scanStarted() {
            mToolbar.showItem(mScanButton, false);
            mToolbar.showItem(mStopButton, true);
        }

        @Override
        public void scanEnded() {
            mToolbar.showItem(mScanButton, true);
            mToolbar.showItem(mStopButton, false);
        }

    }

    private class InternalListener implements Toolbar.OnActionListener, BarcodeScanner.Listener {

        @Override
        public void action(int actionID) {
            performAction(actionID);
        }

        @Override
        public void onRead(BarcodeScanner source, BarcodeScanResult result, String type) {
            // A null result is ignored. In single-entry mode, a non-manual scanner is stopped
            // after one read. The manual scanner is left alone because its own stopScan produced
            // this read, and stopping it again would report the same text again.
            if (result != null) {
                playBeepAndVibrationInModel();
                barcodeEntryView().onBarcodeRead(result.getText(), type, result.getBarcodeFormat());
                mModified = true;
                boolean canStop = barcodeEntryView() instanceof SingleEntryView && !(mScanner instanceof ManualBarcodeScanner);
                if (canStop) {
                    source.stopScan();
                }
            }
        }

        @Override
        public void onShutdown(BarcodeScanner source) {
            // This is the one place where scan state is cleared and the model is written, and the
            // write happens only if something was read.
            scanEnded();
            if (mModified) {
                mModified = false;
                setBarcodeValueInModel(barcodeEntryView().getBarcodeValues());
            }
        }

        @Override
        public void onFinished(BarcodeScanner source) {
        }

    }

    /**
     * Treats typing in the edit box as a scan. startScan snapshots the text and stopScan compares
     * against it. For example, starting at "12" and stopping at "123" reports a read of "123" with
     * source "MANUAL", while stopping at "12" reports nothing and leaves the model untouched.
     */
    private class ManualBarcodeScanner implements BarcodeScanner {

        private final EditText mTextBox;
        private Listener mListener;
        private String mInitialEditingValue;

        public ManualBarcodeScanner(EditText textBox) {
            mTextBox = textBox;
        }

        @Override
        public void setListener(Listener listener) {
            mListener = listener;
        }

        @Override
        public boolean startScan() {
            mInitialEditingValue = mTextBox.getText().toString();
            // Always succeeds, so presentScanner always goes on to scanStarted.
            return true;
        }

        @Override
        public void stopScan() {
            String currentValue = mTextBox.getText().toString();
            boolean modifiedManually = currentValue != null && !currentValue.equals(mInitialEditingValue);
            if (mListener != null) {
                if (modifiedManually) {
                    // Unlike the NFC result, this one also carries the current time.
                    mListener.onRead(this, new BarcodeScanResult(currentValue, null, null, System.currentTimeMillis()), "MANUAL");
                }
                mListener.onFinished(this);
                mListener.onShutdown(this);
            }
        }

        @Override
        public void setDecodeFormats(BarcodeFormat... format) {
            // Nothing to do
        }

        @Override
        public void destroy() {
            //nothing to do.
        }

        @Override
        public void setMultipleScan(boolean flag) {
            // Nothing to do
        }

        @Override
        public void initAsync(BarcodeScannerInitListener listener) {
            // Nothing to do
        }
    }

    /* *********************************************************************
     * Native Methods
     ***********************************************************************/

    private boolean _getMultipleEntries(long nPeer) { return NativeRuntime.getBoolean(nPeer, "multipleEntries"); }

    /**
     * Each accessor reads or writes one named property of the peer handle through NativeRuntime or
     * Barcodes.
     */
    private boolean _getAllowDuplicate(long nPeer) { return NativeRuntime.getBoolean(nPeer, "allowDuplicate"); }

    private boolean _getAutoStart(long nPeer) { return NativeRuntime.getBoolean(nPeer, "autoStart"); }

    private void _setAutoStart(long nPeer, boolean autoStart) { NativeRuntime.set(nPeer, "autoStart", autoStart); }

    /**
     * Unlike the other getters, this one passes Boolean.TRUE as a third argument.
     */
    private boolean _getEditable(long nPeer) { return NativeRuntime.get(nPeer, "editable", Boolean.TRUE); }

    private void _playBeepAndVibration(long nPeer) { Barcodes.playBeepAndVibration(nPeer); }

    private String _getPlaceHolderText(long nPeer) { return NativeRuntime.getString(nPeer, "placeHolderText"); }

    private int _getInputDataType(long nPeer) { return NativeRuntime.getInt(nPeer, "inputDataType"); }

    private String[] _getValue(long nPeer) { return Barcodes.values(nPeer); }

    private void _setValue(long nPeer, Object[] value) { NativeRuntime.set(nPeer, "value", value); }

    private int[] _getEnabledBarcodeFormats(long nPeer) { return Barcodes.ints(nPeer, "enabledBarcodeFormats"); }

    private boolean _getNfcMode(long nPeer) { return NativeRuntime.getBoolean(nPeer, "nfcMode"); }

    private int _getScannerEngine(long nPeer) { return NativeRuntime.getInt(nPeer, "scannerEngine"); }

    private String[] _getExternalDeviceSettings(long nPeer) { return Barcodes.strings(nPeer, "externalDeviceSettings"); }

    private int _getCameraPosition(long nPeer) { return NativeRuntime.getInt(nPeer, "cameraPosition"); }

    private boolean _getFlashOn(long nPeer) { return NativeRuntime.getBoolean(nPeer, "flashOn"); }

    private int _getViewfinderWidth(long nPeer) { return NativeRuntime.getInt(nPeer, "viewfinderWidth"); }

    private int _getViewfinderHeight(long nPeer) { return NativeRuntime.getInt(nPeer, "viewfinderHeight"); }

}
