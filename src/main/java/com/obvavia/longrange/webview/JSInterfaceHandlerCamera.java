/*
 * Handles the "showCamera" call from the web view by getting a picture or video from the camera,
 * the gallery or the annotation editor, and sending the result back as JSON. execute reads the
 * options, checks permissions and launches an activity or the editor. onActivityCompleted or the
 * editor's listener then sends an image either down the bitmap path, when its target area is small
 * enough, or down the file path, which rewrites the image on disk. Both paths fill mResult with
 * the media type, an optional file copy under the application file system and optional base64
 * data, and they may also save to the photo gallery. Per-run options are kept in instance fields
 * that the later callbacks read, so execute must set them before anything is launched.
 */
package com.obvavia.longrange.webview;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.PermissionHelper;
import com.obvavia.drawing.BitmapUtil;
import com.obvavia.drawing.Image;
import com.obvavia.drawing.Size;
import com.obvavia.io.FileUtil;
import com.obvavia.io.PathUtil;
import com.obvavia.longrange.AppFilesContentProvider;
import com.obvavia.longrange.ApplicationFileSystem;
import com.obvavia.longrange.ImageScalingInfo;
import com.obvavia.longrange.LRApplication;
import com.obvavia.longrange.R;
import com.obvavia.longrange.forms.FileEditor;
import com.obvavia.longrange.forms.ImageAnnotationEditor;
import com.obvavia.longrange.forms.LRWebView;
import com.obvavia.longrange.forms.NewImageInfo;
import com.obvavia.longrange.forms.PictureEditor;
import com.obvavia.runtime.ImageRuntime;
import com.obvavia.ui.Activity;
import com.obvavia.ui.UIUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Objects;

import org.json.JSONException;

/**
 * Registers itself as the activity result listener for every launch it makes, so
 * onActivityCompleted receives both the image and the video request codes.
 */
public class JSInterfaceHandlerCamera extends JSInterfaceHandler implements Activity.OnActivityCompletedListener {
    /**
     * Static but reassigned by every constructor from the device memory class, so the most
     * recently built handler's limit applies to all instances.
     */
    private static Size IMAGE_SIZE_LIMIT; // image size larger than this, large file will be created.
    private static final int REQUEST_CODE_IMAGE = 0;
    private static final int REQUEST_CODE_VIDEO = 1;
    private static final String GET_PICTURE = "Get Picture";
    private static final String GET_VIDEO = "Get Video";
    private String mFilePath;
    /**
     * Quality in the 0 to 100 range that Bitmap.compress takes; used for every compressed output,
     * gallery save and base64 data.
     */
    private int mQuality = 80;
    private Bitmap.CompressFormat mReturnImgFmt = Bitmap.CompressFormat.JPEG;
    private boolean mIsFromCamera = true;
    private boolean mSaveToPhotoAlbum = false;
    private boolean mEnableVideo = false;
    private boolean mEnableImage = true;
    private boolean mEnableAnnotation = false;
    /**
     * Passed unchanged as the capture duration limit extra; 0 is the initial value until options
     * are read.
     */
    private int mVideoMaxDuration = 0;
    private int	mVideoQuality = 0;
    private boolean mReturnFile = false;
    private boolean mReturnMediaAsFile = false;

    private boolean mReturnContent = true;
    /**
     * Logical path in the application file system, not an absolute path; getMediaFile may rewrite
     * it to name the file it creates, and filePath and fileURL are read from it afterwards.
     */
    private String mWriteToFilePath = null;

    private PermissionHelper mPermissionHelper_Picture = PermissionHelper.create(1);
    private PermissionHelper mPermissionHelper_Video = PermissionHelper.create(0);
    /**
     * Target size for the returned image, applied before the gallery save and the file copy.
     */
    private ImageScalingInfo mTargetImgScaling;
    /**
     * Second size applied only to the base64 data, after the target scaling.
     */
    private ImageScalingInfo mBase64ImgDataScaling;

    /**
     * File the camera app writes into through EXTRA_OUTPUT; onActivityCompleted reads it when the
     * result has no URI and deletes it afterwards.
     */
    private File mTempCameraOutputFile = null;
    private PictureEditor mPicEditor;
    /**
     * Local copy of the image at mFilePath handed to the editor; reused across runs and deleted
     * when the editor completes.
     */
    private File mPicEditorInputImageFile;

    public JSInterfaceHandlerCamera(LRWebView webView) {
        super(webView);

        // getMemoryClass reports the per-app heap in megabytes; for example, 48 falls in the
        // middle band and gives a 2048 x 2048 limit, or 4,194,304 pixels.
        ActivityManager activityManager = (ActivityManager)LRApplication.getMainActivity().getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = activityManager.getMemoryClass();
        if(memoryClass < 32)
        {
            IMAGE_SIZE_LIMIT = new Size(1024, 1024);
        }
        else if(memoryClass < 64)
        {
            IMAGE_SIZE_LIMIT = new Size(2048, 2048);
        }
        else
        {
            IMAGE_SIZE_LIMIT = new Size(4096, 4096);
        }
    }

    public void getOptions() {
        // When the parameter text is empty or "undefined", no options are parsed, and the fields
        // keep their initial values or whatever the previous run left in them.
        if(!mParams.isEmpty() && !mParams.equals("undefined")) {
            initInputOptions(mParams);

            try {
                // App file paths become content URLs so that a single ContentResolver call can
                // open both kinds of source.
                if (!mFilePath.startsWith("content://"))
                    mFilePath = AppFilesContentProvider.getFileUrl(mFilePath);

                // The descriptor only probes that the source can be opened and is closed at once;
                // success turns on annotation so execute opens the editor on that image, and any
                // failure clears mFilePath so the editor gets no input file.
                android.os.ParcelFileDescriptor descriptor = Application.getAppContext().getContentResolver().openFileDescriptor(android.net.Uri.parse(mFilePath), "");
                if (descriptor != null)
                {
                    descriptor.close();
                    mEnableAnnotation = true;
                }
                else
                {
                    mFilePath = null;
                }
            } catch (IOException e) {
                mFilePath = null;
            }
        }
    }

    @Override
    public void execute() {
        getOptions();

        // The format is reset to JPEG on every run, before any result or media file name is
        // produced.
        mReturnImgFmt = Bitmap.CompressFormat.JPEG;

        if (mMethod.equals("showCamera")) {
            // The editor is used only for image-only requests; with video also enabled, the camera
            // or gallery branch runs even when a source file opened.
            if (mEnableAnnotation && mEnableImage && !mEnableVideo) {
                if (mPermissionHelper_Picture.checkPermission()) {
                    launchPicEditor();
                } else {
                    mPermissionHelper_Picture.requestPermission(
                            new Runnable() {
                                @Override
                                public void run() {
                                    launchPicEditor();
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    sendCancelled();
                                }
                            });
                }
            } else if (!mEnableImage && !mEnableVideo) {
                // With both image and video disabled, only an error is shown; no success, fail or
                // cancel is sent to the script.
                UIUtil.showError(AppResourceManager.getString(R.string.main_script_error_runtimeerror) + " (enableImage = false; enableVideo = false)");
            } else {
                PermissionHelper permissionHelper = null;
                // Video requests are gated by the video helper and all others by the picture
                // helper; a denied request reports a cancel.
                if (mEnableVideo) {
                    permissionHelper = mPermissionHelper_Video;

                } else {
                    permissionHelper = mPermissionHelper_Picture;
                }
                if (mIsFromCamera) {
                    if (permissionHelper.checkPermission()) {
                        launchCamera();
                    } else {
                        permissionHelper.requestPermission(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        launchCamera();
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        sendCancelled();
                                    }
                                });
                    }
                } else {
                    // The gallery chooser is launched without a permission check.
                    launchGallery();
                }
            }
        }
    }

    private void launchCamera() {
        if (mEnableVideo) {
            // mVideoQuality of zero or less maps to the extra value 1 (high) and any positive
            // value maps to 0 (low); for example, 0 gives high and 2 gives low.
            Intent captureVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // Optional limit enforced by other camera applications
            captureVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, mVideoMaxDuration);
            // 0 for low quality, 1 for high quality
            captureVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, mVideoQuality <= 0 ? 1 : 0);
            Application.launchActivity(captureVideoIntent, REQUEST_CODE_VIDEO, this);
        } else {
            Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The image capture is launched only when some app can handle the intent.
            if (captureImageIntent.resolveActivity(mContext.getPackageManager()) != null) {
                File pictureDir = null;
                try{
                    // The output file sits in the app-specific external pictures directory, and
                    // the FileProvider URI with the package name plus ".fileprovider" authority
                    // lets the camera app write to it; if any of these steps throws, the intent is
                    // still launched, only without an output location.
                    pictureDir = Application.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    pictureDir.mkdirs();
                    String authority = Application.getAppContext().getPackageName() + ".fileprovider";
                    mTempCameraOutputFile = FileUtil.createTempFile(pictureDir.getAbsolutePath(), "jpg");
                    Uri photoURI = FileProvider.getUriForFile(Application. getAppContext(), authority, mTempCameraOutputFile);
                    captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                } catch (Exception ex) {
                    ex.toString();
                }
                Application.launchActivity(captureImageIntent, REQUEST_CODE_IMAGE, this);
            }
        }
    }

    private void launchGallery() {
        // Gallery picks reuse the camera request codes, so onActivityCompleted treats both sources
        // alike and chooses image or video handling by the code alone.
        String type = "image/*";
        String title = GET_PICTURE;
        int taskCode = REQUEST_CODE_IMAGE;
        if (mEnableVideo) {
            type = "video/*";
            title = GET_VIDEO;
            taskCode = REQUEST_CODE_VIDEO;
        }

        Intent i = new Intent();
        i.setType(type);
        i.setAction(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooserIntent = Intent.createChooser(i, title);
        Application.launchActivity(chooserIntent, taskCode, this);
    }

    private void launchPicEditor()
    {
        mPicEditor = new PictureEditor();
        ImageAnnotationEditor imgEditor = new ImageAnnotationEditor(LRApplication.getMainActivity());

        // plain red color
        imgEditor.setInplaceEdit(false);
        imgEditor.setStrokeColor(Color.RED);
        imgEditor.setStrokeWidth(2);

        // The source is copied to a local temporary file because the editor is given a file path,
        // not a URI.
        if (mFilePath != null) {
            FileOutputStream outStream = null;
            try (InputStream fileInputStream = Application.getAppContext().getContentResolver().openInputStream(Uri.parse(mFilePath))) {
                if (fileInputStream != null) {
                    // A leftover copy from an earlier run is deleted and the same File is
                    // rewritten, because FileOutputStream creates it again.
                    if (mPicEditorInputImageFile != null) {
                        mPicEditorInputImageFile.delete();
                    } else {
                        mPicEditorInputImageFile = FileUtil.createTempFile();
                    }
                    outStream = new FileOutputStream(mPicEditorInputImageFile);

                    byte[] buf = new byte[1024];
                    int len;
                    // Copying stops when read returns -1 at end of stream.
                    do {
                        len = fileInputStream.read(buf);
                        if (len > 0) {
                            outStream.write(buf, 0, len);
                        }
                    } while (len > 0);
                    outStream.flush();
                    outStream.close();

                    mPicEditor.setFilePath(mPicEditorInputImageFile.getAbsolutePath());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On any copy failure the editor gets no file path, and clearing this field makes
                // the listener treat an unsuccessful edit as a cancel.
                mPicEditorInputImageFile = null;
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }

        mPicEditor.setImageAnnotationEditor(imgEditor);
        mPicEditor.setMediaType(PictureEditor.MediaType.PICTURE);
        mPicEditor.setOnCompletedListener(new FileEditor.OnCompletedListener() {
            @Override
            public void onCompleted(FileEditor editor, boolean succeeded) {
                // A cancel is sent only when there was no input image and the editor did not
                // succeed; an unsuccessful edit of a supplied image still goes on to read the
                // editor's path.
                if (mPicEditorInputImageFile == null && !succeeded) {
                    sendCancelled();
                } else {
                    boolean imageRetrieved = true;

                    String path = mPicEditor.getFilePath();
                    if (path != null) {
                        Size size = BitmapUtil.getImageSize(path);
                        // Compares pixel areas; with a 2048 x 2048 limit of 4,194,304, a 3000 x
                        // 2000 image (6,000,000) takes the file path and a 2000 x 1500 image
                        // (3,000,000) takes the bitmap path.
                        if (size.getWidth() * size.getHeight() < IMAGE_SIZE_LIMIT.getWidth() * IMAGE_SIZE_LIMIT.getHeight()) {
                            Bitmap bmp = mPicEditor.getImageWithAnnotation();
                            returnImageResult_small(bmp);
                            bmp.recycle();
                        } else {
                            // The editor writes the large image in the return format, already
                            // scaled by its NewImageInfo, so no further transform is requested;
                            // the written file is deleted once the result is built.
                            String pathWithAnnotation = mPicEditor.getImageWithAnnotation(mReturnImgFmt);
                            File file = new File(pathWithAnnotation);
                            returnImageResult_large(file, false);
                            file.delete();
                        }
                    } else {
                        imageRetrieved = false;
                    }

                    if (!imageRetrieved) {
                        sendFail("failed to get image from PicEditor");
                    }
                }

                // The input copy is removed after every completion, whatever the outcome.
                if (mPicEditorInputImageFile != null) {
                    mPicEditorInputImageFile.delete();
                    mPicEditorInputImageFile = null;
                }
            }
        });

        mPicEditor.setAlwaysCreateNewFileAfterEdit(true);
        mPicEditor.setEditable(true);

        // The editor's output size and format come from the target scaling and the return format
        // set on this run.
        NewImageInfo imgOpt = NewImageInfo.fromImageScalingInfoAndFmt(mTargetImgScaling, mReturnImgFmt);
        mPicEditor.setNewImageInfo(imgOpt);

        mPicEditor.show(LRApplication.getMainActivity());
    }

    @Override
    public void onActivityCompleted(int requestCode, int resultCode, Intent data) {
        // Only RESULT_CANCELED counts as a cancel; every other result code goes on to look for the
        // media.
        if (resultCode == android.app.Activity.RESULT_CANCELED) {
            sendCancelled();
        } else {
            File tempFile = null;
            Uri uri = null;
            if (data != null) {
                uri = data.getData();
            }

            if (requestCode == REQUEST_CODE_IMAGE) {
                String path = null;
                // With no URI in the result, the image is the file the camera wrote through
                // EXTRA_OUTPUT, if one was set up.
                if (uri == null) {
                    if (mTempCameraOutputFile != null) {
                        path = mTempCameraOutputFile.getAbsolutePath();
                    }
                } else if (uri.getScheme().equalsIgnoreCase("content")) {
                    tempFile = null;
                    try {
                        tempFile = FileUtil.createTempFile();
                        if (copyContentToFile(uri, tempFile)) {
                            path = tempFile.getAbsolutePath();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (uri.getScheme().equalsIgnoreCase("file")) {
                    // the picked file is the user's own, so it is read and converted in a copy
                    try {
                        tempFile = FileUtil.createCopyOfFileInExternalStorage(getRealPathFromURI(uri));
                        path = tempFile.getAbsolutePath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (path != null) {
                    // A null bitmap means the target area is above the limit or decoding failed,
                    // and the file path then rewrites this file in place; in every branch above,
                    // this file is the camera output or a temporary copy.
                    Bitmap bitmap = getScaledBitmap(path, mTargetImgScaling, IMAGE_SIZE_LIMIT);
                    if (bitmap != null) {
                        returnImageResult_small(bitmap);
                        bitmap.recycle();
                    } else {
                        File file = new File(path);
                        returnImageResult_large(file, true);
                    }
                } else {
                    sendFail("failed to get image");
                }

            } else if (requestCode == REQUEST_CODE_VIDEO) {
                // Videos are read directly from the path that the URI resolves to, with no copy.
                String path = uri != null ? getRealPathFromURI(uri) : null;
                if (path != null) {
                    returnVideoResult(path);
                } else {
                    sendFail("failed to get video");
                }
            } else {
                sendCancelled();
            }

            // Temporary files are deleted only after the result is built, because both result
            // paths read them.
            if (tempFile != null) {
                tempFile.delete();
            }
            // The camera output file is cleared on every completed request, including video
            // requests and ones answered through a URI.
            if (mTempCameraOutputFile != null) {
                mTempCameraOutputFile.delete();
                mTempCameraOutputFile = null;
            }
        }
    }

    /**
     * Saves only when both the album option and image mode are on; the bitmap is re-compressed in
     * the return format and quality, and every failure is only printed, so the caller still sends
     * its result.
     */
    private void saveToPhotoGallery(Bitmap bitmap) {
        Application.trace("saveToPhotoGallery - Bitmap <" + mSaveToPhotoAlbum + ">");
        if (mSaveToPhotoAlbum && mEnableImage) {
            if (bitmap != null && !bitmap.isRecycled()) {
                try {
                    Application.trace("saveToPhotoGallery - " + Build.VERSION.SDK_INT);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        //This works for Android 10 and up
                        ContentValues contentValues = new ContentValues();
                        // getMediaFile is called here only for its name, but it also creates that
                        // file and, for a directory target, rewrites mWriteToFilePath; a later
                        // getMediaFile call in the result methods then reuses the same name.
                        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, getMediaFile().getName());
                        // On Android 10 and up, MediaStore places the entry by relative path, so
                        // no file system path is needed.
                        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                        Uri imageUri = Application.getAppContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        // A null URI from insert makes requireNonNull throw, and the catch below
                        // skips the save.
                        OutputStream outputStream = Application.getAppContext().getContentResolver().openOutputStream(Objects.requireNonNull(imageUri));
                        bitmap.compress(mReturnImgFmt, mQuality, outputStream);
                        outputStream.flush();
                        outputStream.close();
                    } else {
                        // Before Android 10, the file goes straight into the public Pictures
                        // directory, which is created when it is missing.
                        File storagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        if (storagePath != null) {
                            if (storagePath.exists() || storagePath.mkdirs()) {
                                String name = getMediaFile().getName();
                                File destinationFile = new File(storagePath, name);
                                Uri photoGalleryUri = Uri.fromFile(destinationFile);
                                // A file of the same name and its MediaStore row, matched by the
                                // DATA path, are removed first, so the scan broadcast adds one
                                // fresh entry.
                                if (destinationFile.exists()) {
                                    destinationFile.delete();
                                    Application.getAppContext().getContentResolver().delete(
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            MediaStore.Images.ImageColumns.DATA + "=?",
                                            new String[]{destinationFile.getAbsolutePath()}
                                    );
                                }

                                FileOutputStream fos = new FileOutputStream(destinationFile);
                                bitmap.compress(mReturnImgFmt, mQuality, fos);
                                fos.flush();
                                fos.close();


                                Intent it = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                it.setData(photoGalleryUri);
                                Application.getAppContext().sendBroadcast(it);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same steps as the bitmap version, but the file's bytes are copied unchanged, so the gallery
     * gets exactly what the file path produced.
     */
    private void saveToPhotoGallery(File file) {
        Application.trace("saveToPhotoGallery - File <" + mSaveToPhotoAlbum + ">");
        if (mSaveToPhotoAlbum && mEnableImage) {
            if (file != null && file.exists()) {
                try {
                    Application.trace("saveToPhotoGallery - " + Build.VERSION.SDK_INT);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        //This works for Android 10 and up
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, getMediaFile().getName());
                        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                        Uri imageUri = Application.getAppContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        OutputStream outputStream = Application.getAppContext().getContentResolver().openOutputStream(Objects.requireNonNull(imageUri));
                        Files.copy(file.toPath(), outputStream);
                        outputStream.flush();
                        outputStream.close();
                    } else {
                        File storagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        if (storagePath != null) {
                            if (storagePath.exists() || storagePath.mkdirs()) {
                                String name = getMediaFile().getName();
                                File destinationFile = new File(storagePath, name);
                                Uri photoGalleryUri = Uri.fromFile(destinationFile);
                                if (destinationFile.exists()) {
                                    destinationFile.delete();

                                    Application.getAppContext().getContentResolver().delete(
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            MediaStore.Images.ImageColumns.DATA + "=?",
                                            new String[]{destinationFile.getAbsolutePath()}
                                    );
                                }

                                FileUtil.copy(file, destinationFile);

                                Intent it = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                it.setData(photoGalleryUri);
                                Application.getAppContext().sendBroadcast(it);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Steps run in order: media type, gallery save, file copy, base64 data, then success; any
     * failure sends a fail and returns, so success is never sent after a fail.
     */
    private void returnImageResult_small(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                mResult.put("mediaType", "public.image");
                saveToPhotoGallery(bitmap);

                if (mReturnMediaAsFile) {
                    try {
                        // The file copy uses the target-scaled bitmap, before any base64 scaling,
                        // so the file and the gallery hold the same pixels.
                        BitmapUtil.saveBitmapToFile(bitmap, getMediaFile(), mQuality, mReturnImgFmt);
                        String fileUrl = AppFilesContentProvider.getFileUrl(mWriteToFilePath);
                        mResult.put("fileURL", fileUrl);
                        mResult.put("filePath", mWriteToFilePath);
                    } catch (Exception e) {
                        sendFail(e.toString());
                        return;
                    }
                }

                if (mReturnContent) {
                    try {
                        // The base64 scaling affects only the data field; the caller still
                        // recycles the bitmap it passed in.
                        if (mBase64ImgDataScaling != null && !mBase64ImgDataScaling.isZero()) {
                            bitmap = mBase64ImgDataScaling.scaleBitmap(bitmap);
                        }

                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        // If compression returns false, no data field is added but success is
                        // still sent.
                        if (bitmap.compress(mReturnImgFmt, mQuality, outputStream)) {
                            String encodedBytes = base64Encode(outputStream.toByteArray());
                            mResult.put("data", encodedBytes);
                            outputStream.close();
                        }
                    } catch (Exception e) {
                        sendFail(e.toString());
                        return;
                    }
                }

                sendSuccess();
            } catch (JSONException e) {
                e.printStackTrace();
                sendFail(e.toString());
            }
        } else {
            // A null bitmap is reported as a cancel, not a fail.
            sendCancelled();
        }
    }

    /**
     * Every conversion rewrites the given file in place, so the order of target conversion,
     * gallery save, file copy, then base64 conversion decides which size each output gets.
     */
    private void returnImageResult_large(File file, boolean needTransform) {
        if (file != null) {
            // Size is read from the image header before any conversion, so it is the stored,
            // unrotated size.
            Size size = BitmapUtil.getImageSize(file.getAbsolutePath());
            try {
                mResult.put("mediaType", "public.image");

                // The editor has already applied mTargetImgScaling to its output, so callers pass
                // false for it. Camera and gallery images arrive unscaled and pass true.
                // The first conversion below turns the pixels by the EXIF rotation, and a quarter
                // turn swaps the sides, so the sizes are resolved from the upright width and height.
                int orientation = needTransform ? new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) : 0;
                // Only the three rotation tags give an angle, and every other tag counts as 0; for
                // example, a 4000 x 3000 file tagged ROTATE_90 becomes 3000 x 4000 upright.
                int angle = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                if (angle % 180 != 0)
                    size = new Size(size.getHeight(), size.getWidth());
                if (needTransform && mTargetImgScaling != null && !mTargetImgScaling.isZero()) {
                    size = mTargetImgScaling.resolve(size.getWidth(), size.getHeight());
                    // When the resolved size has zero area, no conversion happens and the angle is
                    // kept, so the base64 step below still applies the rotation.
                    if (!size.hasZeroArea()) {
                        if (mReturnImgFmt == Bitmap.CompressFormat.JPEG) {
                            Image.convertToJpgFile(file.getAbsolutePath(), angle, size.getWidth(), size.getHeight());
                        } else {
                            Image.convertToPngFile(file.getAbsolutePath(), angle, size.getWidth(), size.getHeight());
                        }
                        // After the conversion the pixels are upright, so later conversions must
                        // not rotate again.
                        angle = 0;
                    }
                }

                // The gallery save and the file copy see the target-scaled file before the base64
                // conversion rewrites it.
                saveToPhotoGallery(file);

                if (mReturnMediaAsFile) {
                    try {
                        FileUtil.copy(file, getMediaFile());
                        String fileUrl = AppFilesContentProvider.getFileUrl(mWriteToFilePath);
                        mResult.put("fileURL", fileUrl);
                        mResult.put("filePath", mWriteToFilePath);
                    } catch (Exception e) {
                        sendFail(e.toString());
                        return;
                    }
                }

                if (mReturnContent) {
                    try {
                        if (mBase64ImgDataScaling != null && !mBase64ImgDataScaling.isZero()) {
                            // Resolves from the current upright size; for example, a target-scaled
                            // 1500 x 2000 image resolved by a base64 scaling of half would become
                            // 750 x 1000, assuming resolve scales that way.
                            size = mBase64ImgDataScaling.resolve(size.getWidth(), size.getHeight());
                            if (!size.hasZeroArea()) {
                                if (mReturnImgFmt == Bitmap.CompressFormat.JPEG) {
                                    Image.convertToJpgFile(file.getAbsolutePath(), angle, size.getWidth(), size.getHeight());
                                } else {
                                    Image.convertToPngFile(file.getAbsolutePath(), angle, size.getWidth(), size.getHeight());
                                }
                            }
                        }

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        FileInputStream stream = new FileInputStream(file);
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = stream.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                        }
                        stream.close();

                        // An empty file adds no data field, but success is still sent.
                        if (bos.size() > 0) {
                            String content = base64Encode(bos.toByteArray());
                            mResult.put("data", content);
                            bos.close();
                        }
                    } catch (Exception e) {
                        sendFail(e.toString());
                        return;
                    }
                }

                sendSuccess();
            } catch (JSONException | IOException e) {
                e.printStackTrace();
                sendFail(e.toString());
            }
        } else {
            sendCancelled();
        }
    }

    private void returnVideoResult(String videoPath) {
        try {
            mResult.put("mediaType", "public.movie");

            // The base64 data is built before the file copy, and a read failure sends a fail
            // before any file is written.
            if (mReturnContent) {
                String encodedBytes = encodeVideoToBase64(videoPath);
                if (encodedBytes == null) {
                    sendFail("failed to read video");
                    return;
                }
                mResult.put("data", encodedBytes);
            }

            if (mReturnMediaAsFile) {
                File mediaFile = new File(videoPath);
                File mediaFileDest = this.getMediaFile();
                try {
                    FileUtil.copy(mediaFile, mediaFileDest);

                    String fileUrl = AppFilesContentProvider.getFileUrl(mWriteToFilePath);
                    mResult.put("fileURL", fileUrl);
                    mResult.put("filePath", mWriteToFilePath);

                } catch (IOException e) {
                    e.printStackTrace();
                    sendFail(e.toString());
                    return;
                }
            }

            sendSuccess();
        } catch (Exception e) {
            sendFail(e.getMessage());
        }
    }

    /**
     * Resolves mWriteToFilePath to the file that receives a media copy: a trailing slash or an
     * existing directory gets a new uniquely named file inside it, and anything else becomes a
     * fresh empty file at that path; all paths must stay inside the application file system.
     */
    private File getMediaFile() throws Exception {
        File mediaFile;

        // An empty or null target falls back to the file system root, so the file is created there
        // with a unique name.
        if (mWriteToFilePath == null || mWriteToFilePath.length() == 0) {
            mWriteToFilePath = File.separator;
        }

        String absPath = ApplicationFileSystem.getAbsolutePathFromLogicalPath(mWriteToFilePath);
        mediaFile = new File(absPath);
        Exception NOT_A_PATH = new Exception("path: " + mWriteToFilePath + " is invalid");
        // The check comes before any delete or mkdirs, so nothing outside the application file
        // system is changed.
        if (!isInsideApplicationFileSystem(mediaFile)) {
            throw NOT_A_PATH;
        }
        if (mWriteToFilePath.endsWith("\\") || mWriteToFilePath.endsWith("/") || mediaFile.isDirectory()) {
            // A plain file occupying a directory target's name is deleted so the directory can be
            // created in its place.
            if (mediaFile.isFile()) {
                mediaFile.delete();
            }
            if (!mediaFile.exists()) {
                if (!mediaFile.mkdirs()) {
                    throw NOT_A_PATH;
                }
            }

            // Create a uniquely named file inside the target directory
            if (mEnableVideo) {
                // The extension follows the media kind and return format; for example, with
                // "/photos/" as the target and JPEG output, the file is named with a ".jpg" suffix
                // and mWriteToFilePath becomes "/photos/" combined with that name.
                mediaFile = FileUtil.createTempFile(absPath, ".mp4");
            } else {
                if (mReturnImgFmt == Bitmap.CompressFormat.PNG) {
                    mediaFile = FileUtil.createTempFile(absPath, ".png");
                } else {
                    mediaFile = FileUtil.createTempFile(absPath, ".jpg");
                }
            }
            mWriteToFilePath = PathUtil.combinePath(mWriteToFilePath, mediaFile.getName());
        } else {
            // A file target replaces any existing file at that path, creating parent directories
            // when they are missing.
            mediaFile.delete();
            int slashIdx = absPath.lastIndexOf("/");
            if (slashIdx < 0) {
                slashIdx = absPath.lastIndexOf("\\");
            }
            // With no separator in the absolute path, createNewFile is not called and the returned
            // File may not exist yet.
            if (slashIdx >= 0) {
                File dir = new File(absPath.substring(0, slashIdx));
                if (dir.isFile()) {
                    dir.delete();
                }
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        throw NOT_A_PATH;
                    }
                }

                mediaFile.createNewFile();
            }
        }

        return mediaFile;
    }

    /**
     * Canonical paths resolve ".." parts and symbolic links before the comparison, so a path that
     * escapes the root through them fails the check.
     */
    private static boolean isInsideApplicationFileSystem(File file) throws Exception {
        String base = new File(ApplicationFileSystem.getAbsolutePathFromLogicalPath(File.separator)).getCanonicalPath();
        String target = file.getCanonicalPath();
        // The trailing separator stops sibling names from matching; with "/data/app" as the base,
        // "/data/app/a.jpg" passes and "/data/apples" fails.
        String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(basePrefix);
    }

    /**
     * Content URIs are resolved through the MediaStore DATA column (null when the provider gives
     * none), file URIs by their path; any other scheme returns the URI text unchanged.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String result = "";
        String protocol = contentUri.getScheme();
        // The scheme match here is exact and case-sensitive, while the callers use
        // equalsIgnoreCase.
        if (protocol.compareTo("content") == 0) {
            String [] proj = {MediaStore.Images.Media.DATA};
            ContentResolver cr = Application.getMainActivity().getContentResolver();
            Cursor cursor = cr.query(contentUri, proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            int column_index = cursor.getColumnIndex(proj[0]);
            // Gives null when the provider has no DATA column or the cursor is empty.
            result = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
            cursor.close();
            return result;
        } else if (protocol.compareTo("file") == 0) {
            result = contentUri.getPath();
        } else {
            result = contentUri.toString();
        }

        return result;
    }

    private boolean copyContentToFile(Uri uri, File file) {
        boolean succeeded = false;
        // Only content URIs are copied; any other scheme returns false without touching the file.
        if (uri.getScheme().equalsIgnoreCase("content")) {
            InputStream in = null;
            FileOutputStream out = null;
            try {
                in = Application.getMainActivity().getContentResolver().openInputStream(uri);
                if (in != null && file != null) {
                    out = new FileOutputStream(file);
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    // Set only after the whole stream is copied; an exception while opening,
                    // reading or writing leaves false, and both streams are closed in finally.
                    succeeded = true;
                }
            } catch (Exception e) {
                // copy failed; the result stays false
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return succeeded;
    }


    private String base64Encode(byte[] bytes) {
        // Base64.DEFAULT breaks the output into lines, so the newlines are stripped to give the
        // single line that the JSON result holds.
        bytes = Base64.encode(bytes, Base64.DEFAULT);
        String strData = new String(bytes);
        strData = strData.replaceAll("\n","");

        return strData;
    }

    /**
     * Divides along the side that limits the fit; for example, 4000 x 3000 into 1000 x 1000 has a
     * ratio of 1.33 against 1, so it returns 4000 / 1000 = 4, and a target larger than the source
     * gives 0, which the decoder treats as no sampling, while other values are rounded down to a
     * power of two.
     */
    private int calculateSampleSize(int srcWidth, int srcHeight, int newWidth, int newHeight) {
        return (float)srcWidth / srcHeight > (float)newWidth / newHeight ? srcWidth / newWidth : srcHeight / newHeight;
    }

    private Bitmap getScaledBitmap(String path, ImageScalingInfo scaling, Size limit) {
        Size size = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode reads only the bounds into outWidth and outHeight and allocates no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        Bitmap newBitmap = null;
        try {
            options.inJustDecodeBounds = false;

            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int meta = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    meta = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    meta = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    meta = 270;
                    break;
            }

            // A quarter turn swaps the sides, so the target size is resolved from the upright
            // width and height.
            int uprightWidth = meta % 180 == 0 ? options.outWidth : options.outHeight;
            int uprightHeight = meta % 180 == 0 ? options.outHeight : options.outWidth;
            // Without a scaling, size stays null, so the full image is decoded and the area limit
            // below is never checked.
            if (scaling != null && !scaling.isZero()) {
                size = scaling.resolve(uprightWidth, uprightHeight);
                if (!size.hasZeroArea()) {
                    options.inSampleSize = calculateSampleSize(uprightWidth, uprightHeight, size.getWidth(), size.getHeight());
                }
            }

            // Target size above the limit: the caller handles the image as a file instead
            if (limit != null && !limit.hasZeroArea() && size != null && size.getWidth() * size.getHeight() > limit.getWidth() * limit.getHeight()) {
                return null;
            }

            // Sampling shrinks the image only by whole factors, so the decode can stay larger than
            // the target; for example, 4000 x 3000 with a sample of 4 decodes to 1000 x 750 before
            // the exact resize.
            Bitmap decoded = BitmapFactory.decodeFile(path, options);
            if (decoded == null) {
                return null;
            }

            if (meta != 0) {
                // Rotation happens before the final resize, so the target width and height apply
                // to the upright image.
                Bitmap bitmap = BitmapUtil.rotate(decoded, meta);
                decoded.recycle();
                decoded = bitmap;
            }

            // The final resize is nearest-neighbour because the filter flag is false.
            if (size != null && !size.hasZeroArea()) {
                newBitmap = Bitmap.createScaledBitmap(decoded, size.getWidth(), size.getHeight(), false);
            } else {
                newBitmap = decoded;
            }
        } catch (Exception e) {
            // Any exception leaves null, so onActivityCompleted falls back to the file path.
            e.printStackTrace();
        }

        return newBitmap;
    }

    /**
     * Loads the whole video into memory and returns its base64 text, or null when the file cannot
     * be opened or read.
     */
    private String encodeVideoToBase64(String videoPath) {
        File videoFile = new File(videoPath);
        String encodeString = null;

        try {
            FileInputStream fis = new FileInputStream(videoFile);
            byte[] bytes = new byte[fis.available()];
            fis.read(bytes);
            fis.close();

            encodeString = base64Encode(bytes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return encodeString;
    }

    /**
     * Copies boxed bytes into a primitive array of the same length; a null element throws on
     * unboxing.
     */
    private byte[] fromByteArray(Byte[] objectBytes) {
        byte[] bytes = new byte[objectBytes.length];

        for(int i = 0 ; i < objectBytes.length ; i++)
        {
            bytes[i] = objectBytes[i];
        }

        return bytes;
    }

    /**
     * The option array is positional: flags first, then the two video numbers as doubles, the
     * source path, the target scaling bytes, the write path and the base64 scaling bytes.
     */
    private void initInputOptions(String params) {
        Object[] options = _getInputOptions(params);

        mIsFromCamera = (Boolean)options[0];
        mEnableImage = (Boolean)options[1];
        // Video stays off whenever image is enabled; for example, enableImage true with
        // enableVideo true gives an image-only request.
        mEnableVideo = (Boolean)options[2] && !mEnableImage;
        mReturnContent = (Boolean)options[3];
        mReturnFile = (Boolean)options[4];
        mReturnMediaAsFile = (Boolean)options[5];
        mSaveToPhotoAlbum = (Boolean)options[6];
        // The annotation flag set here can still be turned on by getOptions when the source file
        // opens.
        mEnableAnnotation = (Boolean)options[7];
        mVideoMaxDuration = ((Double)options[8]).intValue();
        mVideoQuality = ((Double)options[9]).intValue();
        mFilePath = (String)options[10];

        byte[] data = (byte[])options[11];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        // The target scaling bytes are read in the device's native byte order.
        byteBuffer.order(ByteOrder.nativeOrder());
        mTargetImgScaling = ImageScalingInfo.fromByteBuffer(byteBuffer);

        mWriteToFilePath = (String)options[12];

        data = (byte[])options[13];
        byteBuffer = ByteBuffer.wrap(data);
        // The base64 scaling bytes are read as little-endian.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        mBase64ImgDataScaling = ImageScalingInfo.fromByteBuffer(byteBuffer);
    }

    /**
     * Option parsing is delegated to the image runtime, which supplies the array in the order
     * initInputOptions reads it.
     */
    private Object[] _getInputOptions(String params) { return ImageRuntime.cameraInputOptions(params); }
}
