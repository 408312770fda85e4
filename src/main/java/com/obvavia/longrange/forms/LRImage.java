/*
 * Shows a form element's image or video thumbnail from a native model object reached through
 * peer(), and lets the user open a picture editor or draw annotations. visualise() refreshes the
 * annotation setup from the model, picks an image path (media, thumbnail, named resource or blank
 * resource), decodes it and hands the bitmap to the inner ImageViewContainer, which scales and
 * aligns it in onMeasure and onLayout. A tap, or a button in the in-place annotation popover,
 * calls showEditor, which may first ask the model to download full-size media and then reopen the
 * editor on the next visualise. When the editor completes, the new file and a fresh thumbnail are
 * written back to the model, and finaliseEditing stores pending annotations either merged into the
 * media and thumbnail or as a separate image. The displayed bitmap is owned here and recycled
 * whenever it is replaced or released.
 */
package com.obvavia.longrange.forms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.BitUtil;
import com.obvavia.Log;
import com.obvavia.StringUtil;
import com.obvavia.drawing.BitmapUtil;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.drawing.Size;
import com.obvavia.drawing.VerticalAlignment;
import com.obvavia.io.FileUtil;
import com.obvavia.io.PathUtil;
import com.obvavia.longrange.ImageScalingInfo;
import com.obvavia.longrange.R;
import com.obvavia.media.ImageFile;
import com.obvavia.runtime.ImageRuntime;
import com.obvavia.runtime.NativeRuntime;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewHandlingTouchEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class LRImage extends LRElement {
    /**
     * Bit index in mFlags; when set, the next visualiseFeatures reloads the annotation image from
     * the model into the editor and clears the bit. It is set by NI_updatePropertyAnnotationImage
     * and when the annotation editor is first created.
     */
    private static final int BIT_ANNOTATION_MODIFIED = 0;

    /**
     * The cast relies on the constructor having installed an ImageViewContainer as the inner view.
     */
    private ImageViewContainer view() {
        return (ImageViewContainer) getInnerView();
    }

    private ImageView imageview() {
        return view().getImageView();
    }

    private class ImageView extends android.widget.ImageView {
        public ImageView(Context context) {
            super(context);
        }
    }

    /**
     * Created lazily in visualiseFeatures once the model reports a non-zero annotation feature,
     * then kept; it is either laid out over the image (in-place mode) or handed to the picture
     * editor (external mode).
     */
    private ImageAnnotationEditor mImgAnnotationEditor = null;
    /**
     * Native feature handle re-read on each visualiseFeatures; zero means annotations are off,
     * otherwise NVImageAnnotationFeature reads its in-place flag, stroke settings, merge flag and
     * image path from it.
     */
    private long mImgAnnotationFeature = 0;

    /**
     * Takes ownership of bitmap: the previously shown bitmap is recycled first, so no caller may
     * keep using it, and null simply shows nothing. The layer check reads mOriginalImageSize, so
     * that size has to be updated before this call, as updateDisplayedImage does.
     */
    private void showBitmap(Bitmap bitmap) {
        if (mCurrentlyDisplayedBitmap != null)
            mCurrentlyDisplayedBitmap.recycle();

        mCurrentlyDisplayedBitmap = bitmap;
        imageview().setImageBitmap(bitmap);

        // Hardware layers have a size limit, so large images use a software layer
        if ((mOriginalImageSize.getWidth() > 4096 || mOriginalImageSize.getHeight() > 4096) && Application.getOSVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            imageview().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            getInnerView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Selects the calcScaledSize branch: 0 uses the model's scaling info, 1 stretches to the
     * available width (and height when bounded), 2 fits inside the box, 3 covers it; changed by
     * NI_updatePropertyAutoScalingMode.
     */
    private int mAutoScalingMode = 2; // Default mode
    private VerticalAlignment mVerticalAlignment = VerticalAlignment.TOP;
    private HorizontalAlignment mHorizontalAlignment = HorizontalAlignment.LEFT;
    /**
     * Bit set; BIT_ANNOTATION_MODIFIED is the one bit used.
     */
    private int mFlags;

    /**
     * Context menu of the in-place annotation editor; non-null only while it is open, which lets
     * onLayout move it with the image.
     */
    PopoverActionSheet mPopoverEditMenu;

    /**
     * Placeholder image name, combined with getResourceFolder when no media, thumbnail or named
     * resource is available.
     */
    private String mBlankResource;

    /**
     * Dimensions of the last displayed source: the file's dimensions for pictures, the thumbnail
     * bitmap's for videos. onMeasure treats them as dp, and finaliseEditing uses them as the
     * annotation bitmap size when there is no media path.
     */
    private Size mOriginalImageSize = new Size(0, 0);

    /**
     * Both permission flags read false when peer is 0, i.e. with no native model attached.
     */
    private boolean getAllowModify() {
        return peer() != 0 ? _getAllowModify(peer()) : false;
    }

    private boolean getAllowDisplayFullSize() {
        return peer() != 0 ? _getAllowDisplayFullSize(peer()) : false;
    }

    /**
     * Refreshed from the model only when the editor opens in editable mode; createThumbnail and
     * finaliseEditing read it afterwards, falling back to PNG and no picture thumbnail when it is
     * null.
     */
    private NewImageInfo mNewImageInfo;

    /**
     * A null buffer clears the cached value rather than keeping the previous one.
     */
    private void getNewImageInfoInModel() {
        ByteBuffer buf = _getNewImageInfo(peer());
        mNewImageInfo = buf != null ? NewImageInfo.fromByteBuffer(buf) : null;
    }

    /**
     * Decoded fresh on every call, which in scaling mode 0 means on every measure; null when the
     * model returns no buffer.
     */
    private ImageScalingInfo getImageScalingInfoInModel() {
        ByteBuffer buf = _getImageScalingInfo(peer());
        return buf != null ? ImageScalingInfo.fromByteBuffer(buf) : null;
    }

    private Bitmap mCurrentlyDisplayedBitmap;

    /**
     * The image view is cleared before recycling so it never draws a recycled bitmap.
     */
    private void releaseBitmap() {
        imageview().setImageBitmap(null);
        if (mCurrentlyDisplayedBitmap != null)
            mCurrentlyDisplayedBitmap.recycle();
        mCurrentlyDisplayedBitmap = null;
    }

    private PictureEditor mPictureEditor;

    /**
     * Values of mMediaType as sent by the model.
     */
    private static final int PICTURE = 0;
    private static final int VIDEO = 1;

    /**
     * Shared by mDisplayMode and mRetrieveFullSizeOnDemandState; the latter also uses 0 for no
     * pending download.
     */
    private static final int FULLSIZE = 1;
    private static final int THUMBNAIL = 2;

    private int mMediaType;

    /**
     * 0 when idle, FULLSIZE after showEditor asked the model to download full-size media,
     * THUMBNAIL once the editor was shown. showEditor starts a download only in state 0, so it is
     * requested once until visualise finds the media still empty and resets the state to 0.
     */
    private int mRetrieveFullSizeOnDemandState;

    /**
     * Completion callback shared by every PictureEditor this element opens.
     */
    private class Internal implements FileEditor.OnCompletedListener {
        @Override
        public void onCompleted(FileEditor fe, boolean ok) {
            // On success the EXIF is taken from the editor before setMediaPathInModel, which
            // writes mExif into the new file, and a thumbnail is built for that file.
            boolean modified = false;
            if (ok) {
                modified = true;
                mExif = mPictureEditor.getExif();
                String mediaPath = fe.getFilePath();
                setMediaPathInModel(mediaPath);
                createThumbnail(mediaPath);
            }
            // Changes in the external annotation editor count as a modification even when the edit
            // itself did not succeed.
            if (externalAnnotationEditorEnabled() && mImgAnnotationEditor.isModified()) {
                modified = true;
            }
            if (modified) {
                updateDisplayedImage();
            }
            mPictureEditor = null; // Release object
        }
    }

    private final Internal mInternal = new Internal();

    /**
     * Receives the tag index of the clicked button, or -1 when the popup closes without a click.
     */
    public interface OnPopoverActionSheetDismissListener {
        void onDismissWithButtonIndex(int buttonIndex);
    }

    /**
     * Vertical list of buttons in a PopupWindow shown below an anchor view. A click reports the
     * button's index and then dismisses the popup, whose dismiss listener reports -1, so the
     * listener runs twice per click and has to treat -1 as no action.
     */
    public class PopoverActionSheet {

        private PopupWindow _popWin;
        private Context _context;
        private int _lastButtonIndex = -1;
        private LinearLayout _content;
        private View.OnClickListener _buttonClickListener;
        private OnPopoverActionSheetDismissListener _onDismissListener;
        private View _anchorView;

        public PopoverActionSheet(Context context) {
            _content = new LinearLayout(LRImage.this.getContext());
            _content.setOrientation(LinearLayout.VERTICAL);
            _content.setBackgroundColor(Color.LTGRAY);
            _popWin = new PopupWindow(_content);
            _popWin.setOutsideTouchable(true);
            _popWin.setFocusable(true);
            _popWin.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
            _popWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    _onDismissListener.onDismissWithButtonIndex(-1);
                }
            });

            _buttonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_onDismissListener != null) {
                        // The tag was set in addButton to the button's zero-based index.
                        _onDismissListener.onDismissWithButtonIndex((Integer) v.getTag());
                        _popWin.dismiss();
                    }
                }
            };
            _context = context;
        }

        public void setOnDismissListener(OnPopoverActionSheetDismissListener listener) {
            _onDismissListener = listener;
        }

        /**
         * Indices start at 0 and follow insertion order, so the first button added (Cancel in
         * visualiseFeatures) reports 0.
         */
        public void addButton(int captionResourceId) {
            Button bt = new Button(_context);
            bt.setText(AppResourceManager.getString(captionResourceId));
            bt.setOnClickListener(_buttonClickListener);
            bt.setTag(++_lastButtonIndex);
            _content.addView(bt);
        }

        /**
         * Content is measured without limits so the popup takes the natural size of its buttons; a
         * null anchor shows nothing. The anchor is kept for redisplay.
         */
        public void showFromAnchorView(View anchor) {
            if (anchor != null) {
                _content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                _anchorView = anchor;
                _popWin.setWidth(_content.getMeasuredWidth());
                _popWin.setHeight(_content.getMeasuredHeight());
                _popWin.showAsDropDown(anchor);
            }
        }

        /**
         * Moves the open popup to follow the stored anchor, keeping its size; called from onLayout
         * after the annotation editor is repositioned.
         */
        public void redisplay() {
            _popWin.update(_anchorView, _popWin.getWidth(), _popWin.getHeight());
        }
    }

    /**
     * Either starts an on-demand download of full-size media or opens the picture editor on the
     * current media. A download is chosen only when the model has no media path, none is pending
     * and the model asks for download on demand; visualise reopens the editor once the media
     * arrives. enableEditor makes the editor editable and loads the NewImageInfo it needs.
     */
    private void showEditor(boolean enableEditor) {
        PictureEditor pe = new PictureEditor();
        pe.setOnCompletedListener(mInternal);
        pe.setAlwaysCreateNewFileAfterEdit(true);

        boolean downloadMediaOnDemand = StringUtil.isNullOrEmpty(_getMedia(peer()), true)
                && mRetrieveFullSizeOnDemandState == 0
                && _shouldDownloadMediaOnDemand(peer());
        if (downloadMediaOnDemand) {
            mRetrieveFullSizeOnDemandState = FULLSIZE;
            _downloadFullSizeMedia(peer());
        } else {
            // Marks the editor as shown, so later calls skip the download branch while the state
            // is non-zero.
            mRetrieveFullSizeOnDemandState = THUMBNAIL;

            if (enableEditor) {
                getNewImageInfoInModel();
                pe.setEditable(true);
                pe.setNewImageInfo(mNewImageInfo);
            } else {
                pe.setEditable(false);
            }

            switch (mMediaType) {
            case PICTURE:
                pe.setDisplayedImage(mCurrentlyDisplayedBitmap);
                pe.setFilePath(_getMedia(peer()));
                // The external annotation editor is passed only for pictures; videos open without
                // annotations.
                if (externalAnnotationEditorEnabled())
                    pe.setImageAnnotationEditor(mImgAnnotationEditor);
                pe.setMediaType(PictureEditor.MediaType.PICTURE);
                break;
            case VIDEO:
                pe.setMediaType(PictureEditor.MediaType.VIDEO);
                pe.setDisplayedImage(mCurrentlyDisplayedBitmap);
                pe.setFilePath(_getMedia(peer()));
                break;
            }

            pe.show(getContext());
            // Kept so onCompleted can read the EXIF and dispose can dismiss the editor.
            mPictureEditor = pe;
        }
    }

    /**
     * Hosts the image view and, in in-place annotation mode, the annotation editor as a second
     * child laid over the same rectangle; onMeasure computes the image size and onLayout aligns
     * it.
     */
    private class ImageViewContainer extends ViewGroup implements ViewHandlingTouchEvent {

        private final ImageView mImageView;

        public ImageViewContainer(Context context) {
            super(context);

            mImageView = new ImageView(context);
            mImageView.setScaleType(ImageView.ScaleType.FIT_XY); // Content
                                                                 // covered in
                                                                 // layout
            addView(mImageView);
        }

        public ImageView getImageView() {
            return mImageView;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // While interaction is disabled, touches are consumed here so they go no further.
            if (!getInteractionEnabled())
                return true;

            // Touches route through the element's handleTouchEvent, and the consumed flag from
            // that pass is returned to the view system.
            TouchEventInfo tei = new TouchEventInfo(this, event);
            passTouchEvent(tei, true);
            return tei.isConsumed();
        }

        @Override
        public void passTouchEvent(TouchEventInfo tei, boolean thisViewIsHit) {
            handleTouchEvent(tei, thisViewIsHit);
        }


        /**
         * Returns the image size for the available box and source size, in pixels. Heights of 2048
         * px (2^11) or more count as unbounded: mode 1 then keeps the source height and modes 2
         * and 3 scale by width alone. Example for modes 2 and 3: box 1000x500 and source 2000x2000
         * give scaleW 0.5 and scaleH 0.25; mode 2 takes the smaller, 500x500, mode 3 the larger,
         * 1000x1000.
         */
        private Size calcScaledSize(int wMax, int hMax, int wOrg, int hOrg) {
            Size size = new Size(wOrg, hOrg);

            switch (mAutoScalingMode) {
            case 0: {
                // Mode 0 keeps the source size unless the model's scaling info is present and
                // non-zero.
                ImageScalingInfo info = getImageScalingInfoInModel();
                if (info != null && !info.isZero())
                    size = info.resolve(wOrg, hOrg);
            }
                break;
            case 1:
                size.setWidth(wMax);
                if (hMax < Math.pow(2, 11))
                    size.setHeight(hMax);
                break;

            case 3: {
                double scaleW = (double) wMax / (double) wOrg;
                double scaleH = (hMax < Math.pow(2, 11)) ? (double) hMax / (double) hOrg : 1;
                if (scaleW == scaleH) {
                    size.setWidth((int) (wOrg * scaleW));
                    size.setHeight((int) (hOrg * scaleH));
                } else if (scaleW > scaleH) {
                    size.setWidth((int) (wOrg * scaleW));
                    size.setHeight((int) (hOrg * scaleW));
                } else if (scaleW < scaleH) {
                    size.setWidth((int) (wOrg * scaleH));
                    size.setHeight((int) (hOrg * scaleH));
                }
            }
                break;

            case 2: {
                double scaleW = (double) wMax / (double) wOrg;
                double scaleH = (hMax < Math.pow(2, 11)) ? (double) hMax / (double) hOrg : 1;
                if (scaleW == scaleH) {
                    size.setWidth((int) (wOrg * scaleW));
                    size.setHeight((int) (hOrg * scaleH));
                } else if (scaleW > scaleH) {
                    size.setWidth((int) (wOrg * scaleH));
                    size.setHeight((int) (hOrg * scaleH));
                } else if (scaleW < scaleH) {
                    size.setWidth((int) (wOrg * scaleW));
                    size.setHeight((int) (hOrg * scaleW));
                }
            }
                break;
            }

            return size;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int wMaxPX = MeasureSpec.getSize(widthMeasureSpec);
            int wModeMax = MeasureSpec.getMode(widthMeasureSpec);
            int hMaxPX = MeasureSpec.getSize(heightMeasureSpec);
            int hModeMax = MeasureSpec.getMode(heightMeasureSpec);

            int wOrgPX = 0;
            int hOrgPX = 0;

            if (mOriginalImageSize != null) {
                int wOrg = mOriginalImageSize.getWidth(); // dp units
                int hOrg = mOriginalImageSize.getHeight();
                if (wOrg < 0 || hOrg < 0)
                    wOrg = hOrg = 0;

                wOrgPX = (int) Application.convertDpToPixel(wOrg);
                hOrgPX = (int) Application.convertDpToPixel(hOrg);
            }

            Size size = calcScaledSize(wMaxPX, hMaxPX, wOrgPX, hOrgPX);

            int w = size.getWidth();
            int h = size.getHeight();

            mImageView.measure(// Force onLayout to be called for every measure
                                // - see onLayout
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

            // Width and height are resolved separately, each by its own measure mode.
            int ww = wMaxPX;
            switch (wModeMax) {
            case MeasureSpec.EXACTLY:
                ww = wMaxPX;
                break;
            case MeasureSpec.AT_MOST:
                ww = Math.min(wMaxPX, w);
                break;
            case MeasureSpec.UNSPECIFIED:
                ww = w;
                break;
            }

            int hh = hMaxPX;
            switch (hModeMax) {
            case MeasureSpec.EXACTLY:
                hh = hMaxPX;
                break;
            case MeasureSpec.AT_MOST:
                hh = Math.min(hMaxPX, h);
                break;
            case MeasureSpec.UNSPECIFIED:
                hh = h;
                break;
            }

            setMeasuredDimension(ww, hh);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int containerWidth = right - left;
            int containerHeight = bottom - top;

            int width = mImageView.getMeasuredWidth();
            int height = mImageView.getMeasuredHeight();

            int x0 = 0;
            int y0 = 0;
            if (mAutoScalingMode != 1) { // Image is same
                                         // size as display
                                         // so don't apply
                                         // alignment
                if (mHorizontalAlignment != HorizontalAlignment.LEFT) {
                    x0 = containerWidth - width;
                    if (mHorizontalAlignment == HorizontalAlignment.CENTER) {
                        x0 /= 2;
                    }
                }

                if (mVerticalAlignment != VerticalAlignment.TOP) {
                    y0 = containerHeight - height;
                    if (mVerticalAlignment == VerticalAlignment.MIDDLE) {
                        y0 /= 2;
                    }
                }
            }

            mImageView.layout(x0, y0, x0 + width, y0 + height);

            // The in-place annotation editor gets exactly the image rectangle so strokes line up
            // with the picture, and an open context menu follows it.
            if (inplaceAnnotationEditorEnabled()) {
                mImgAnnotationEditor.layout(x0, y0, x0 + width, y0 + height);
                if (mPopoverEditMenu != null)
                    mPopoverEditMenu.redisplay();
            }
        }
    }

    /**
     * FULLSIZE shows the media file; THUMBNAIL prefers the model's thumbnail and falls back to the
     * media.
     */
    private int mDisplayMode;
    /**
     * Captured on ACTION_DOWN and checked on ACTION_UP to tell a tap from a drag.
     */
    private ViewHandlingTouchEvent.TouchSlopMonitor mTouchSlopMonitor;
    /**
     * EXIF of the last completed edit, written into each file passed to setMediaPathInModel.
     */
    private ExifInterface mExif;

    LRImage() {
        setInnerView(new ImageViewContainer(getContext())); // Measured and
                                                            // positioned by
                                                            // onLayout - see
                                                            // ImageViewContainer
        mDisplayMode = FULLSIZE;
    }

    @Override
    protected void setPropertyDisabled(boolean disabled) {
        super.setPropertyDisabled(disabled);
        if (mImgAnnotationEditor != null) {
            mImgAnnotationEditor.setVisibility(disabled ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void setPropertyVerticalAlignment(VerticalAlignment alignment) {
        mVerticalAlignment = alignment;
    }

    @Override
    protected void setPropertyHorizontalAlignment(HorizontalAlignment alignment) {
        mHorizontalAlignment = alignment;
    }

    @Override
    protected void dispose() {
        if (mPictureEditor != null) {
            mPictureEditor.dismiss();
        }
        releaseBitmap();

        if (mImgAnnotationEditor != null)
            mImgAnnotationEditor.dispose();
    }

    /**
     * The media, image resource and thumbnail notifications do nothing here; updateDisplayedImage
     * reads those values straight from the model.
     */
    protected final void NI_updatePropertyImageResource(String imageResource) {
    }

    protected final void NI_updatePropertyMedia(String media) {
    }

    /**
     * The stored EXIF is written into the file before the model is pointed at it.
     */
    private void setMediaPathInModel(String media) {
        ImageFile.SaveExif(media, mExif);
        _setMedia(peer(), media);
    }

    private void setThumbnailImageInModel(String thumbnail) {
        _setThumbnailImage(peer(), thumbnail);
    }

    protected final void NI_updatePropertyThumbnail(String thumbnail) {
    }

    /**
     * Only flags the change; the annotation image is reloaded on the next visualiseFeatures.
     */
    protected final void NI_updatePropertyAnnotationImage() {
        mFlags = BitUtil.set(true, mFlags, BIT_ANNOTATION_MODIFIED);
    }

    protected final void NI_updatePropertyDisplayMode(int displayMode) {
        mDisplayMode = displayMode;
    }

    /**
     * Switching to video drops the picture bitmap at once; updateDisplayedImage later shows a
     * video thumbnail.
     */
    protected final void NI_updatePropertyMediaType(int mediaType) {
        mMediaType = mediaType;

        switch (mMediaType) {
        case VIDEO:
            releaseBitmap();
            break;
        }
    }

    @Override
    protected void finaliseEditing() {
        if (mMediaType != PICTURE || mImgAnnotationFeature == 0)
            return;

        if (!(mImgAnnotationEditor != null && mImgAnnotationEditor.isModified()))
            return;

        // previewImagePath keeps the thumbnail even when media exists; when falling back to a
        // named or blank resource, both paths point at the same file.
        String mediaPath = _getMedia(peer());
        String previewImagePath = _getThumbnailImage(peer());
        if (StringUtil.isNullOrEmpty(mediaPath, true))
            mediaPath = previewImagePath;
        if (StringUtil.isNullOrEmpty(mediaPath, true)) {
            String resourceName = _getResourceName(peer());
            if (!StringUtil.isNullOrEmpty(resourceName, true))
                mediaPath = previewImagePath = PathUtil.combinePath(getResourceFolder(), resourceName);
        }
        if (StringUtil.isNullOrEmpty(mediaPath, true) && !StringUtil.isNullOrEmpty(mBlankResource, true))
            mediaPath = previewImagePath = PathUtil.combinePath(getResourceFolder(), mBlankResource);

        if (NVImageAnnotationFeature.getMergeWithImage(mImgAnnotationFeature)) {
            if (!mImgAnnotationEditor.isEmpty()) {
                Bitmap.CompressFormat annotationImageFormat = Bitmap.CompressFormat.PNG;
                // Format comes from the NewImageInfo cached when the editor last opened editable,
                // PNG otherwise.
                NewImageInfo newImageInfo = mNewImageInfo;
                if (newImageInfo != null) {
                    annotationImageFormat = newImageInfo.getImageFormat();
                }

                // The merge returns a new file path, which becomes the model's media.
                if (!StringUtil.isNullOrEmpty(mediaPath, true)) {
                    // Merge with original image
                    setMediaPathInModel(mImgAnnotationEditor.mergeAnnotationOnImage(mediaPath, annotationImageFormat));
                } else {
                    // Take annotationImage whole
                    try {
                        // Without a media path the annotation bitmap is made at the last displayed
                        // image size; a null or zero-area size writes nothing.
                        Size si = mOriginalImageSize;
                        if (si != null && !si.hasZeroArea()) {
                            Bitmap imageBitmap = mImgAnnotationEditor.getAnnotationImageWithSize(si.getWidth(), si.getHeight());
                            File annotationFile = FileUtil.createTempFile();
                            BitmapUtil.saveBitmapToFile(imageBitmap, annotationFile, 100, annotationImageFormat);
                            imageBitmap.recycle();
                            setMediaPathInModel(annotationFile.getPath());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (!StringUtil.isNullOrEmpty(previewImagePath, true)) {
                    // Merge with preview image
                    Size previewImageSize = BitmapUtil.getImageSize(previewImagePath);
                    String thumbnailPath = mImgAnnotationEditor.mergeAnnotationOnImage(previewImagePath, annotationImageFormat, previewImageSize.getWidth(), previewImageSize.getHeight());
                    setThumbnailImageInModel(thumbnailPath);
                }

                // Strokes are cleared once burned in so they are not merged a second time.
                mImgAnnotationEditor.clearStroke();
            }
        } else {
            // Separate-image mode: an empty editor removes the annotation image from the model.
            if (mImgAnnotationEditor.isEmpty()) {
                _setAnnotationFeatureImage(peer(), null);
            } else {
                if (!StringUtil.isNullOrEmpty(mediaPath, true)) {
                    // The annotation bitmap matches the media file's pixel dimensions so the two
                    // overlay exactly; with no media path or a zero-area file nothing is saved.
                    Size originalImageSize = BitmapUtil.getImageSize(mediaPath);
                    if (!originalImageSize.hasZeroArea()) {
                        Bitmap bitmap = mImgAnnotationEditor.getAnnotationImageWithSize(originalImageSize.getWidth(), originalImageSize.getHeight());
                        try {
                            File file = FileUtil.createTempFile();
                            BitmapUtil.saveBitmapToFile(bitmap, file, 100, Bitmap.CompressFormat.PNG);
                            _setAnnotationFeatureImage(peer(), file.getAbsolutePath());
                            bitmap.recycle();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        mImgAnnotationEditor.setModified(false); // Mark annotation editor not
                                                 // modified
    }

    protected final void NI_updatePropertyAutoScalingMode(int mode) {
        mAutoScalingMode = mode;
    }

    protected final void NI_updatePropertyBlankImageResource(String blankImageResource) {
        mBlankResource = blankImageResource;
    }

    /**
     * Only true opens the editor, in editable mode; false does nothing.
     */
    protected final void NI_updatePropertyShowEditor(boolean show) {
        if (show)
            showEditor(true); // Allows modify.
    }

    protected final void NI_clearAnnotations() {
        if (mImgAnnotationEditor != null)
            mImgAnnotationEditor.clearStroke();
    }

    @Override
    protected void visualise() {
        super.visualise();
        visualiseFeatures();
        updateDisplayedImage();

        if (mRetrieveFullSizeOnDemandState == FULLSIZE) {
            if (!StringUtil.isNullOrEmpty(_getMedia(peer()), true)) {
                mRetrieveFullSizeOnDemandState = THUMBNAIL;
                showEditor(getAllowModify());
            } else {
                mRetrieveFullSizeOnDemandState = 0;
            }
        }
    }

    /**
     * Chooses the picture path by display mode, then named resource, then blank resource, decodes
     * it at full size and retries at screen size if that returns null; in external annotation mode
     * the strokes are merged into the shown bitmap. Video shows a micro thumbnail of the media or
     * the blank resource. When a picture has no path, the previous size is kept and a null bitmap
     * clears the view.
     */
    private void updateDisplayedImage() {
        DisplayMetrics dm = Application.getMainActivity().getResources().getDisplayMetrics();
        Bitmap bmp = null;
        if (mMediaType == PICTURE) {
            String imagePath = null;
            if (mDisplayMode == THUMBNAIL) {
                imagePath = _getThumbnailImage(peer());
                if (StringUtil.isNullOrEmpty(imagePath, true))
                    imagePath = _getMedia(peer());
            } else {
                imagePath = _getMedia(peer());
            }

            if (StringUtil.isNullOrEmpty(imagePath, true)) {
                String resourceName = _getResourceName(peer());
                if (!StringUtil.isNullOrEmpty(resourceName, true))
                    imagePath = PathUtil.combinePath(getResourceFolder(), resourceName);
            }
            if (StringUtil.isNullOrEmpty(imagePath, true) && !StringUtil.isNullOrEmpty(mBlankResource, true))
                imagePath = PathUtil.combinePath(getResourceFolder(), mBlankResource);
            if (!StringUtil.isNullOrEmpty(imagePath, true)) {
                // 1. Try get original bitmap
                Bitmap originalBitmap = BitmapUtil.getScaledBitmapWithOriginalAspectRatio(imagePath, -1, -1, false);
                if (originalBitmap == null) {
                    originalBitmap = BitmapUtil.getScaledBitmapWithOriginalAspectRatio(imagePath, dm.widthPixels, dm.heightPixels); // Lower to screen size
                }

                if (originalBitmap != null && externalAnnotationEditorEnabled()) {
                    bmp = mImgAnnotationEditor.mergeAnnotationOnImage(originalBitmap);
                } else {
                    bmp = originalBitmap;
                }
                //gets the file dimensions
                mOriginalImageSize = BitmapUtil.getImageSize(imagePath);
            }
        } else if (mMediaType == VIDEO) {
            String mediaPath = _getMedia(peer());
            if (mediaPath != null) {
                bmp = ThumbnailUtils.createVideoThumbnail(mediaPath, MediaStore.Video.Thumbnails.MICRO_KIND);
            }

            if (bmp == null && !StringUtil.isNullOrEmpty(mBlankResource, true)) {
                bmp = BitmapUtil.getScaledBitmapWithOriginalAspectRatio(PathUtil.combinePath(getResourceFolder(), mBlankResource), dm.widthPixels, dm.heightPixels);
            }

            if (bmp != null)
                mOriginalImageSize.setTo(bmp.getWidth(), bmp.getHeight());
        }

        showBitmap(bmp);
    }

    @Override
    protected void handleTouchEvent(ViewHandlingTouchEvent.TouchEventInfo tei, boolean thisViewIsHit) {
        if (tei.isHandled())
            return; // Early out. Event was already handled.
        if (!view().isEnabled())
            return; // Early out. If disabled simply pass event through as
                    // unhandled.

        boolean doEdit = false;

        if (tei.isActionDown()) {
            mTouchSlopMonitor = tei.getTouchSlopMonitorIfActionDown();
        } else if (tei.isActionUp()) {
            doEdit = isClick(tei, mTouchSlopMonitor);
        }

        // Opening needs full-size display or modify permission; with display alone the editor
        // opens read-only.
        final boolean canDoEdit = getAllowDisplayFullSize() || getAllowModify();

        if (doEdit && canDoEdit) {
            tei.setHandled();
        }

        super.handleTouchEvent(tei, thisViewIsHit);

        if (doEdit && canDoEdit) {
            showEditor(getAllowModify()); // Allows modify.
        }
    }

    /**
     * Accessors over the native model addressed by peer handle; most read or write a named
     * property through NativeRuntime, the rest call ImageRuntime.
     */
    private void _setMedia(long peer, String media) { NativeRuntime.set(peer, "media", media); }

    private void _setThumbnailImage(long peer, String thumbnail) { NativeRuntime.set(peer, "thumbnailImage", thumbnail); }

    private void _setAnnotationFeatureImage(long peer, String imagePath) { ImageRuntime.setAnnotationFeatureImage(peer, imagePath); }

    private String _getMedia(long peer) { return NativeRuntime.getString(peer, "media"); }

    private String _getThumbnailImage(long peer) { return NativeRuntime.getString(peer, "thumbnailImage"); }

    private String _getResourceName(long peer) { return ImageRuntime.resourceName(peer); }

    private boolean _shouldDownloadMediaOnDemand(long peer) { return NativeRuntime.getBoolean(peer, "shouldDownloadMediaOnDemand"); }

    private void _downloadFullSizeMedia(long peer) { ImageRuntime.downloadFullSizeMedia(peer); }

    private boolean _getAllowModify(long peer) { return NativeRuntime.getBoolean(peer, "allowModify"); }

    private boolean _getAllowDisplayFullSize(long peer) { return NativeRuntime.getBoolean(peer, "allowDisplayFullSize"); }

    private ByteBuffer _getImageScalingInfo(long peer) { return ImageRuntime.scalingInfo(peer, "imageScalingInfo"); }

    private ByteBuffer _getNewImageInfo(long peer) { return ImageRuntime.newImageInfo(peer); }

    private long _getAnnotationFeature(long peer) { return ImageRuntime.annotationFeature(peer); }

    /**
     * In-place and external modes exclude each other: both need an editor and a non-zero feature,
     * and the feature's in-place flag picks one.
     */
    private boolean inplaceAnnotationEditorEnabled() {
        return mImgAnnotationEditor != null && mImgAnnotationFeature != 0 && NVImageAnnotationFeature.getInplaceEdit(mImgAnnotationFeature);
    }

    private boolean externalAnnotationEditorEnabled() {
        return mImgAnnotationEditor != null && mImgAnnotationFeature != 0 && !NVImageAnnotationFeature.getInplaceEdit(mImgAnnotationFeature);
    }

    /**
     * Reads the feature handle, creates the editor on first use (adding it to the container and
     * wiring its context menu in in-place mode) and flags the annotation image for loading, then
     * reapplies stroke colour and width. When the flag is set, the editor is cleared and refilled
     * from the feature's image path, so unsaved strokes are dropped.
     */
    private void visualiseFeatures() {
        mImgAnnotationFeature = _getAnnotationFeature(peer());
        if (mImgAnnotationFeature != 0) {
            if (mImgAnnotationEditor == null) {
                mImgAnnotationEditor = new ImageAnnotationEditor(getContext());
                if (inplaceAnnotationEditorEnabled()) {
                    view().addView(mImgAnnotationEditor);
                    mImgAnnotationEditor.setEnableEdit(true);
                    mImgAnnotationEditor.setInplaceEdit(true);
                    mImgAnnotationEditor.setInplaceEditDelegate(new ImageAnnotationEditor.InplaceEditDelegate() {
                        @Override
                        public void onOpenContextMenu() {
                            // A fresh popover is built on each open; insertion order fixes the
                            // indices 0 Cancel, 1 Clear, 2 Undo and 3 open large editor, the last
                            // added only when editing is allowed.
                            mPopoverEditMenu = new PopoverActionSheet(getContext());
                            mPopoverEditMenu.addButton(R.string.main_cmd_cancel);
                            mPopoverEditMenu.addButton(R.string.main_media_cmd_imageannotationclear);
                            mPopoverEditMenu.addButton(R.string.main_media_cmd_imageannotationundo);
                            boolean canEdit = getAllowDisplayFullSize() || getAllowModify();
                            if (canEdit) {
                                mPopoverEditMenu.addButton(R.string.main_media_cmd_imageannotationopenlargeimageeditor);
                            }

                            mPopoverEditMenu.setOnDismissListener(new OnPopoverActionSheetDismissListener() {
                                @Override
                                public void onDismissWithButtonIndex(int buttonIndex) {
                                    // Cancel (0) and a plain dismiss (-1) take no action; since a
                                    // click is followed by a -1 dismiss call, the field is nulled
                                    // on both calls.
                                    switch (buttonIndex) {
                                    case 1: // Clear
                                        mImgAnnotationEditor.clear();
                                        break;
                                    case 2: // Undo
                                        mImgAnnotationEditor.undo();
                                        break;
                                    case 3: // Edit
                                        boolean canEdit = getAllowModify();
                                        showEditor(canEdit); // Opens editor
                                        break;
                                    }
                                    mPopoverEditMenu = null; // Release object
                                }
                            });
                            mPopoverEditMenu.showFromAnchorView(imageview());
                        }
                    });
                }
                // A new editor starts empty, so the annotation image is loaded below.
                mFlags = BitUtil.set(true, mFlags, BIT_ANNOTATION_MODIFIED);
            }
            if (mImgAnnotationEditor != null) {
                mImgAnnotationEditor.setStrokeColor(NVImageAnnotationFeature.getStrokeColor(mImgAnnotationFeature));
                mImgAnnotationEditor.setStrokeWidth(NVImageAnnotationFeature.getStrokeWidth(mImgAnnotationFeature));
                // Cleared after setup so that only later strokes make finaliseEditing save
                // anything.
                mImgAnnotationEditor.setModified(false);
            }
        }

        if (BitUtil.isOn(mFlags, BIT_ANNOTATION_MODIFIED)) {
            mFlags = BitUtil.set(false, mFlags, BIT_ANNOTATION_MODIFIED);
            Bitmap imageBitmap = null;
            String imagePath = NVImageAnnotationFeature.getImagePath(mImgAnnotationFeature);

            if (imagePath != null && imagePath.length() > 0)
                imageBitmap = BitmapUtil.getScaledBitmapWithOriginalAspectRatio(imagePath, -1, -1);

            mImgAnnotationEditor.clear();

            if (imageBitmap != null) {
                mImgAnnotationEditor.addImage(imageBitmap);
                imageBitmap.recycle();
            }
            mImgAnnotationEditor.setModified(false);
        }
    }

    private void createThumbnail(String mediaPath) {
        // 1. Get thumbnail
        Bitmap thumbnailBitmap = null;
        if (mMediaType == PICTURE && mNewImageInfo != null && mediaPath != null && mNewImageInfo.getCreateThumbnail()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without loading pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mediaPath, options);
            Size maxThumbnailSize = mNewImageInfo.getThumbnailScaling().resolve(options.outWidth, options.outHeight);
            int maxThumbWidth = maxThumbnailSize.getWidth();
            int maxThumbHeight = maxThumbnailSize.getHeight();
            // A zero or negative resolved size means no thumbnail.
            if (maxThumbWidth > 0 && maxThumbHeight > 0) {
                thumbnailBitmap = BitmapUtil.getScaledBitmap(mediaPath, maxThumbWidth, maxThumbHeight);
            }
        }
        else if (mMediaType == VIDEO && mediaPath != null) {
            try {
                File copiedFile = FileUtil.createCopyOfFileInExternalStorage(mediaPath);
                try {
                    thumbnailBitmap = ThumbnailUtils.createVideoThumbnail(copiedFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
                } finally {
                    //Delete Temp File
                    copiedFile.delete();
                }
            } catch (IOException e) {
                // Copy errors are shown to the user and leave no new thumbnail, so the model keeps
                // the old one.
                UIUtil.showError(e);
            }
        }
        
        // 2. Save thumbnail bitmap to file
        if (thumbnailBitmap != null) {
            File file = null;
            try {
                // The old thumbnail file is deleted before the new one is written, and a later
                // failure sets the model's thumbnail to null rather than leaving a path to the
                // deleted file.
                String oldFilePath = _getThumbnailImage(peer());
                if (!StringUtil.isNullOrEmpty(oldFilePath, true)) {
                    new File(oldFilePath).delete();
                }
                file = FileUtil.createTempFile();
                FileOutputStream fos = new FileOutputStream(file);
                // Saved at quality 100 in the NewImageInfo format, PNG without one.
                Bitmap.CompressFormat cf = Bitmap.CompressFormat.PNG;
                NewImageInfo ni = mNewImageInfo;
                if (ni != null) {
                    cf = ni.getImageFormat();
                }
                try {
                    BitmapUtil.saveBitmapToFile(thumbnailBitmap, file, 100, cf);
                    thumbnailBitmap.recycle();
                } finally {
                    fos.close();
                }

                setThumbnailImageInModel(file.getAbsolutePath()); // Save file name to model

            } catch (Exception e) {
                Log.log("Image-CreateThumbnail", "Failed to create thumbnail file: " + e.getLocalizedMessage());
                if (file != null) {
                    file.delete();
                }
                setThumbnailImageInModel(null);
            }
        }
    }
}
