/*
 * Hosts an Android WebView as an element whose settings live in a native model reached through
 * peer(): the url or html, cache policy, toolbar buttons and page scripts are read from that
 * model, and the first load waits for visualise(). WebViewContainer stacks an optional navigation
 * toolbar row with a progress spinner, the WebView itself, and an AXES key toolbar. Its loadPage
 * sends each url to an external activity, loads local html inline under a placeholder base url, or
 * hands the url to the WebView. WebClient maps that placeholder back to the real local folder when
 * serving requests, reports page start and finish to the model, and injects startup script after a
 * load finishes, while WebViewChromeClient turns JavaScript dialogs, file choosers and geolocation
 * prompts into native dialogs and permission requests. Scripts reach the page through JSInterface,
 * and the static mCurrentWebView points at the most recently constructed instance.
 */
package com.obvavia.longrange.forms;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.EventInfo;
import com.obvavia.Notification;
import com.obvavia.NotificationArgument;
import com.obvavia.NotificationObserver;
import com.obvavia.PermissionHelper;
import com.obvavia.StringUtil;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.drawing.Size;
import com.obvavia.io.FileUtil;
import com.obvavia.io.PathUtil;
import com.obvavia.longrange.AppFilesContentProvider;
import com.obvavia.longrange.ApplicationFileSystem;
import com.obvavia.longrange.DialogViewController;
import com.obvavia.longrange.NVApplicationAppObject;
import com.obvavia.longrange.NVBuiltinConfiguration;
import com.obvavia.longrange.NVCacheManager;
import com.obvavia.longrange.NVRuntimeObjectManager;
import com.obvavia.longrange.NVSysCookieManager;
import com.obvavia.longrange.PrinterViewController;
import com.obvavia.longrange.R;
import com.obvavia.longrange.Sys;
import com.obvavia.longrange.SysBackButtonNotification;
import com.obvavia.longrange.webview.JSInterface;
import com.obvavia.runtime.NativeRuntime;
import com.obvavia.runtime.WebRuntime;
import com.obvavia.ui.ActionItem;
import com.obvavia.ui.ActionItemList;
import com.obvavia.ui.Activity;
import com.obvavia.ui.CommonDialog;
import com.obvavia.ui.Toolbar;
import com.obvavia.ui.ViewController;
import com.obvavia.ui.ViewHandlingTouchEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRWebView extends LRElement {
    /**
     * Compared with the model's contentMode in onPageStarted; only AXES shows the AXES toolbar,
     * and any other value hides it.
     */
    private final static int ContentMode_NORMAL = 0;
    private final static int ContentMode_AXES = 1;
    /**
     * Values of the model's localPageBaseUrlModel; baseUrlForLocalHtml acts only on NORMAL, so
     * UNSPECIFIED and ROOT both end with the application root url.
     */
    private final static int LocalPageBaseUrlModel_UNSPECIFIED = 0;
    private final static int LocalPageBaseUrlModel_NORMAL = 1;
    private final static int LocalPageBaseUrlModel_ROOT = 2;
    private final static int UrlType_LOCAL = 0;
    private final static int UrlType_NON_LOCAL = 1;
    // "http://com.obvavia.longrange.baseurl/" is a spoof URL to be a tag used to reference the actual local content base URL
    private final String LOCAL_FILE_BASE_URL_TAG = "http://com.obvavia.longrange.baseurl/";
    /**
     * Real url that replaces LOCAL_FILE_BASE_URL_TAG. loadPage sets it after local html is loaded
     * inline, so until then getLocalFileUrl returns null and tag urls are passed on unchanged.
     */
    private String mBaseContentUrl;

    /**
     * Set by url or htmlString property updates and consumed in beginLoadIfRequired, so changes
     * made before the element is visualised load nothing until visualise runs.
     */
    private boolean mRequiresLoading = false;

    /**
     * Written by every constructor, so the static executeScript targets whichever instance was
     * built last, for example the child view created by openWebInDialog.
     */
    public static LRWebView mCurrentWebView;
    public WebView getWebView(){ return mView.getWebView(); }
    private final WebViewContainer mView;
    private final JSInterface mJSInterface;
    /**
     * Fetched from the model after each page finishes loading and run by dispose; it stays null if
     * no page has finished.
     */
    private String mOnPageDestroyScript;
    /**
     * Mirrors the last value given to setConsumeSysBackButton, which decides whether mObserver
     * listens for back button notifications.
     */
    private boolean mConsumeSysBackButton;
    /**
     * Serves both as the back button notification observer and as the AXES toolbar delegate, so
     * the same instance must be used for adding and removing the observer.
     */
    private final Observer mObserver = new Observer();
    /**
     * JSON passed to the page as "jsArgs" on the next finished load and then cleared, so it
     * reaches only one page.
     */
    private JSONObject mOnPageLoadFinishedJsArgs;
    /**
     * True after local html was read and loaded inline; loadPage sets it false for external
     * intents and for ordinary url loads.
     */
    private boolean mIsRunningLocalPage;
    /**
     * Optional; onDownloadStart notifies it so an opener can close a window whose only content was
     * a download.
     */
    private Listener mListener;
    /**
     * mJSInterface is created before WebViewContainer because the container registers it with the
     * WebView as "_JSInterface" inside its constructor.
     */
    public LRWebView(){
        final Context context = getContext();

        mJSInterface = new JSInterface(this);
        mView = new WebViewContainer(context, new SubWebView(context));
        setInnerView(mView);

        mCurrentWebView = this;
    }

    public void setListener(Listener listener){
        mListener = listener;
    }

    interface Listener {
        void onStartDownloadFile(boolean hasPageStarted);
    }

    @Override
    protected void dispose() {
        // The destroy script runs first, while the page still exists, and the back button observer
        // is removed afterwards so later notifications no longer reach this element.
        final String script = mOnPageDestroyScript;
        if (script != null) {
            mJSInterface.executeScript(script);
        }
        Notification.removeObserver("LnsSysButtonDown", mObserver);

        super.dispose();
    }

    private String getUrlInModel() {
        return _getUrl(peer());
    }

    private String getHtmlStringInModel() {
        return _getHtmlString(peer());
    }

    protected View view() {
        return getInnerView();
    }

    /**
     * Besides showing the row, the stored flag decides whether onPageStarted and onPageFinished
     * update button states and the spinner, and it is the default toolbar setting for windows
     * opened by openWebInDialog.
     */
    protected void NI_updatePropertyShowNavigationToolbar(boolean showNavigationToolbar) {
        mView.setToolbarVisibility( showNavigationToolbar);
    }

    /**
     * The cache policy is read from the model only inside visualise, so this update applies
     * nothing by itself.
     */
    protected void NI_updatePropertyCachePolicy(int cachePolicy) {
    }

    protected void NI_updatePropertyUrl(String url) {
        // Only marks a reload; the new value is read back from the model by beginLoadIfRequired
        // once visualise runs.
        mRequiresLoading = true;
    }

    protected void NI_updatePropertyHtmlString(String htmlString) {
        mRequiresLoading = true;
    }

    protected void NI_updatePropertyAllowUserToControlZoom(boolean allowUserToControlZoom) {
        // Applied to the live WebView settings straight away, unlike url and html changes.
        getWebView().getSettings().setBuiltInZoomControls(allowUserToControlZoom);
    }
    
	protected void NI_updatePropertyConsumeSysBackButton(boolean consumeSysBackButton) {
		setConsumeSysBackButton(consumeSysBackButton);
	}

    @Override
    public Size calculatePreferredSize(int userAreaWidth, int userAreaHeight) {
        return null; //return null, leave the system to use the default preferred size
    }

    @Override
    protected void visualise() {
        // The window resize mode is set on the main activity before loading, so the page keeps its
        // inputs visible above the keyboard from the first load.
        super.visualise();

        //Device requirement, set the softinputmode as SOFT_INPUT_ADJUST_RESIZE
        //so that the window will be resized since the virtual key pad can appear,
        //when the user taps on some HTML fields that need text input.
        Activity activity = Application.getMainActivity();
        activity.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
        // Rebuilds the toolbar items from the model's toolbar feature before any page starts, so
        // onPageStarted enables or disables only buttons that are present.
        mView.setToolbarButtonsFeature();
        WebView view = getWebView();
        if (view != null) {
            view.requestFocus();

            //Bind the cache policy from model to the WebView
            WebSettings settings = view.getSettings();
            // Policy 0 uses default loading with the app cache stored in the app's cache
            // directory, policy 1 turns caching off, and any other value leaves the WebView
            // settings as they are.
            final int cachePolicy = _getCachePolicy(peer());
            switch (cachePolicy){
                case 0:
                    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
                    settings.setAppCacheEnabled(true);
                    settings.setAppCachePath(view.getContext().getCacheDir().getAbsolutePath());
                    break;
                case 1:
                    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                    settings.setAppCacheEnabled(false);
                    break;
            }
        }
        // Loading happens after the cache settings are applied, so the first request already
        // follows the model's policy.
        beginLoadIfRequired();
    }

    //regardless the mRequiresLoading flag
    public boolean loadNewPageInWebView(String pageUrl) {
        // Passes loadInWebView true, so ordinary http or https urls are loaded here rather than
        // left to the WebView; the result says whether loadPage handled the url.
        return mView.loadPage(pageUrl, true);
    }

    private void beginLoadIfRequired() {
        // The flag is cleared before loading so each property change triggers at most one load; a
        // non-blank url wins over htmlString, and blank html is ignored by loadData.
        if (mRequiresLoading) {
            mRequiresLoading = false;
            String url = getUrlInModel();
            if( !StringUtil.isNullOrEmpty( url, true ) ) {
                loadNewPageInWebView(url);
            }
            else{
                String htmlString = getHtmlStringInModel();
                mView.loadData(htmlString);
            }
        }
    }

    /**
     * The json argument is not read; the page is told to fetch the data itself, immediately if a
     * load has finished or otherwise right after the next load finishes.
     */
    public void NI_updatePropertyScriptingData(String json) {
        mView.updatePropertyScriptingData();
    }


    /**
     * Hands the page's result back to the model with the same context value that
     * NI_executeScriptFunctionAsync put into the call, so the model can match reply and request.
     */
    public void onBridgeExecuteFunctionFinished(final String json, final long context) {
        _executeScriptFunctionAsyncFinished(peer(), context, json);
    }

    public void NI_executeScriptFunctionAsync(final String functionName, final String jsonArgsArray, final long context) {
        // Builds an object with fn, args and context and passes it to
        // ObvaviaDeviceBridge.x_executeFunction; if jsonArgsArray is not a JSON array, the
        // exception is printed and no script runs, so no finished callback follows.
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fn", functionName);
            jsonObject.put("args", new JSONArray(jsonArgsArray));
            jsonObject.put("context", context);
            final String script = "ObvaviaDeviceBridge.x_executeFunction(" + jsonObject.toString() + ");";
            mJSInterface.executeScript(script);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getUserData() {
        return _getUserData(peer());
    }

    public void setUserData(final String userData) {
        _setUserData(peer(), userData);
    }
    
	public void setConsumeSysBackButton(boolean consumeSysBackButton) {
		mConsumeSysBackButton = consumeSysBackButton;
		// The existence check keeps repeated true values from registering the observer twice;
		// false removes it, so the back button is no longer routed to the page.
		if( mConsumeSysBackButton ) {
			if(!Notification.isObserverExisted("LnsSysButtonDown", mObserver)){
				Notification.addObserver("LnsSysButtonDown", mObserver);
			}
		}
		else {
			Notification.removeObserver("LnsSysButtonDown", mObserver);
		}
	}

    public void setOnPageLoadFinishedJsArgs(JSONObject jsonObject) {
        mOnPageLoadFinishedJsArgs = jsonObject;
    }

    /**
     * Both delegate to WebViewContainer; refresh reports true unconditionally, while back and
     * forward report false when there is no history in that direction.
     */
    public boolean refreshPage() {
        return mView.refreshPage();
    }

    public boolean goBackPage() {
        return mView.goBackPage();
    }

    public boolean goForwardPage() {
        return mView.goForwardPage();
    }

    public boolean isRunningLocalPage() {
        return mIsRunningLocalPage;
    }

    public String getLocalFileUrl(String fileName) {
        if (mBaseContentUrl != null) {
            return mBaseContentUrl + fileName;
        }
        return null;
    }

    public void emailLink() {
        // The current page url becomes the mail body and the user picks the mail app from a
        // chooser.
        final Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, "");
        email.putExtra(Intent.EXTRA_SUBJECT, "Link");
        email.putExtra(Intent.EXTRA_TEXT, getWebView().getUrl());
        email.setType("text/plain");
        Intent emailIntent = Intent.createChooser(email, "Send mail...");
        Application.launchActivity(emailIntent);
    }


    public void printPage() {
        // The page orientation comes from the model's printer setting handle and is passed with
        // the WebView to the print controller.
        final long printerSettingFeature = _getPrinterSettingFeature(peer());
        final int pageOrientation = NVPrinterSettingFeature.getPageOrientation(printerSettingFeature);
        PrinterViewController.printView(getWebView(), pageOrientation);
    }

    public void openWebInDialog(JSONObject paramObj) {
        // A missing "url" key throws JSONException and a malformed intent uri throws
        // URISyntaxException; both are only traced, so nothing opens in either case.
        try {
            String url = paramObj.getString("url");
            if (!StringUtil.isNullOrEmpty(url, true)) {
                //if no scheme, make the url absolute with WebView's url
                if (StringUtil.isNullOrEmpty(Uri.parse(url).getScheme(), true)) {
                    url = mView.getAbsUrl(url);
                }

                // The optional "params" id selects an open-window entry in the model; without
                // three values the window opens in the app, not fullscreen, and with this view's
                // toolbar setting.
                String winParamId = paramObj.optString("params", null);
                boolean showToolBar = mView.mShowNavigationToolBar;
                final int[] winParams = _getOpenWindowParameters(peer(), winParamId);
                boolean useExtTools = false;
                boolean fullscreen = false;
                if( winParams != null && winParams.length >= 3 ) {
                    // SystemBrowser, ShowToolbar, FullScreen: non-zero means true
                    useExtTools = (winParams[0] != 0);
                    showToolBar = (winParams[1] != 0);
                    fullscreen  = (winParams[2] != 0);
                }

                if( useExtTools ) {
                    // The url is parsed as an intent uri, component and selector are cleared and
                    // BROWSABLE is added before it goes to a chooser; no child view is created on
                    // this path.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    Intent chooser = Intent.createChooser(intent,"");
                    Application.launchActivity(chooser);
                    return;
                }

                // Only "_self" navigates in place, and the url is inserted into a double-quoted
                // script string; any other target, including the default "_blank", opens a new
                // view.
                String target = paramObj.optString("target", "_blank");
                if (target.equalsIgnoreCase("_self")) {
                    //Just navigate to the url on the current WebView
                    String script = "document.location.href=\"" + url + "\";";
                    mJSInterface.executeScript(script);
                } else {
                    //create a new LRWebView to show the url
                    final LRWebView childView = new LRWebView();
                    // The child shares this element's native peer, so it reads the same model
                    // properties such as cache policy, toolbar buttons and page scripts.
                    childView.setNativePeer(peer());
                    childView.NI_updatePropertyShowNavigationToolbar(showToolBar);

                    final JSONObject args = paramObj.optJSONObject("args");
                    if (args != null) {//pass the js args to the new page when it is opened as a window opener
                        // Only the "winopener" mode forwards the nested "args" object, which the
                        // child passes to its first finished page as jsArgs.
                        if (args.optString("mode").equalsIgnoreCase("winopener")) {
                            childView.setOnPageLoadFinishedJsArgs(args.optJSONObject("args"));
                        }
                    }

                    //create a dialog view controller to wrap the LRWebView
                    final View contentView = childView.getOuterView();
                    ViewController _webViewVc;

                    // Fullscreen pushes a controller onto the main activity; otherwise a dialog
                    // controller shows the child's outer view with a single Done button whose key
                    // 1 closes it.
                    if( fullscreen ) {
                        _webViewVc = new FullScreenWebViewController(childView);
                        Application.getMainActivity().pushViewController(_webViewVc);
                    } else {
                        DialogViewController dvc = new DialogViewController() {
                            @Override
                            protected Toolbar.ButtonItem[] onGetToolbarItems() {
                                return new Toolbar.ButtonItem[]{
                                        new Toolbar.ButtonItem(1, R.string.main_cmd_done, 0, HorizontalAlignment.LEFT)
                                };
                            }
        
                            @Override
                            protected View onGetContentView(LayoutInflater inflater) {
                                return contentView;
                            }
        
                            @Override
                            protected void onAction(int key) {
                                if (key == 1) {
                                    popViewController();
                                }
                            }
        
                            @Override
                            protected int onGetTitleResId() {
                                return 0;
                            }
                        };
                        _webViewVc = dvc;
                        dvc.showViewControllerAsDialog();
                    }
                    
                    final ViewController webViewVc = _webViewVc;
                    // Closes the new window when a download starts before any page has started in
                    // it, so no empty window remains.
                    childView.setListener(new Listener(){
                        @Override
                        public void onStartDownloadFile(boolean hasPageStarted) {
                            // close the window when the download started before any page was loaded in it
                            if( ! hasPageStarted ) {
                                webViewVc.popViewController();
                            }
                        }
                    });
                    // The load comes last, after the controller and listener exist, so a url that
                    // immediately starts a download can still close the window.
                    childView.loadNewPageInWebView(url);
                }
            }
        } catch (JSONException e) {
            Application.trace(e.getMessage());
        } catch (URISyntaxException e) {
            Application.trace(e.getMessage());
        }
    }

    /**
     * Returns true whenever the page's own handlers are used, because the outcome is decided later
     * in page script; with custom handlers ignored it returns whether the WebView navigated, and
     * an unknown event name does nothing and returns true.
     */
    private boolean execNavigationWithJSEvent(String jsEvent) {
        boolean processedInWebView = true;

        final boolean ignoreCustomNavigationHandlersInWebView = NVSysCookieManager.ignoreCustomNavigationHandlersInWebView();
        String navigationHandlerName = null;
        String navigationHandlerFunction = null;
        String defaultScript = null;

        if (jsEvent.equalsIgnoreCase("back")) {
            if (!ignoreCustomNavigationHandlersInWebView) {
                navigationHandlerName = "LONGRANGE.onGoBack";
                navigationHandlerFunction = "LONGRANGE.onGoBack()";
                defaultScript = "_JSInterface.goBackPage();";
            } else {
                processedInWebView = goBackPage();
            }
        } else if (jsEvent.equalsIgnoreCase("forward")) {
            if (!ignoreCustomNavigationHandlersInWebView) {
                navigationHandlerName = "LONGRANGE.onGoForward";
                navigationHandlerFunction = "LONGRANGE.onGoForward()";
                defaultScript = "_JSInterface.goForwardPage();";
            } else {
                processedInWebView = goForwardPage();
            }
        } else if (jsEvent.equalsIgnoreCase("refresh")) {
            if (!ignoreCustomNavigationHandlersInWebView) {
                navigationHandlerName = "LONGRANGE.onRefresh";
                navigationHandlerFunction = "LONGRANGE.onRefresh()";
                defaultScript = "_JSInterface.refreshPage();";
            } else {
                processedInWebView = refreshPage();
            }
        }

        // For "back" the script calls LONGRANGE.onGoBack() when it is a function and runs
        // _JSInterface.goBackPage() only if that call returns a truthy value; without the handler
        // it runs goBackPage() directly.
        if (navigationHandlerName != null) {
            //call the custom LONGRANGE handler when it is defined, otherwise run the default navigation script

            final String script = "if(typeof LONGRANGE != 'undefined' && typeof " + navigationHandlerName + "!= 'undefined' &&typeof " + navigationHandlerName + " == 'function'){if(" + navigationHandlerFunction + ")" + defaultScript + "}else{" + defaultScript + "}";
            mJSInterface.executeScript(script);
        }

        return processedInWebView;
	}

	private class Observer implements NotificationObserver,AxesToolbar.AxesToolbarDelegate {
		@Override
		public void notify(String id, NotificationArgument arg) {
			if( id.equals("LnsSysButtonDown") ) {
				// With custom handlers enabled the notification is marked handled even when the
				// WebView has no history, because execNavigationWithJSEvent reports true in that
				// case.
				SysBackButtonNotification notification = (SysBackButtonNotification)arg.getObject();
				boolean execHandled = execNavigationWithJSEvent("back");
				//the back event is handled either in the WebView or by LONGRANGE.onGoBack set in smart script
				notification.setHandled(execHandled);
			}
		}
		
		@Override
		public void onButtonClicked(String buttonKey) {
			// The button key is wrapped as {"key": buttonKey} and sent to $AXES.sendKey in the
			// page; a JSON error is printed and nothing is sent.
			final JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("key", buttonKey);
				final String script = "$AXES.sendKey(" + jsonObject.toString() + ");";
				mJSInterface.executeScript(script);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

    private void launchBinaryDoc( String url, String urlExt, String mimeType ) {
        // Blank urls and urls without a scheme return before any thread is started.
        if( StringUtil.isNullOrEmpty( url, true) ) {
            return;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if( StringUtil.isNullOrEmpty( scheme, true ) ) {
            return;
        }

        // Copies into final locals so the local runnable class can read the arguments from its own
        // thread.
        final String fileUrlExt = urlExt;
        final String fileUrl = url;
        final String fileScheme = scheme;

        class DownloadFileRunnable implements Runnable {
            public void run() {
                File binaryDocFile = null;
                OutputStream out = null;
                InputStream in = null;
                HttpURLConnection urlConnection = null;
                String contentUrl = null;
                try {
                    // content urls are viewed as they are, file urls are copied and http or https
                    // urls downloaded into a temp file under the application root, and any other
                    // scheme leaves contentUrl null so nothing is launched.
                    if( fileScheme.equalsIgnoreCase("content") ) {
                        contentUrl = fileUrl;
                    } else if( fileScheme.equalsIgnoreCase("file") ) {
                        binaryDocFile = FileUtil.createTempFile(ApplicationFileSystem.getAbsolutePathFromLogicalPath(""), fileUrlExt);
                        FileUtil.copy(new File(Uri.parse(fileUrl).getPath()), binaryDocFile);
                        // The temp file is exposed through AppFilesContentProvider, so the viewer
                        // reads it by a content url rather than by file path.
                        contentUrl = AppFilesContentProvider.getFileUrl(binaryDocFile.getName());
                    } else if( fileScheme.equalsIgnoreCase("http") || fileScheme.equalsIgnoreCase("https") ) {
                        binaryDocFile = FileUtil.createTempFile(ApplicationFileSystem.getAbsolutePathFromLogicalPath(""), fileUrlExt);
                        contentUrl = AppFilesContentProvider.getFileUrl(binaryDocFile.getName());

                        URL url = new URL(fileUrl);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        if( urlConnection != null ) {
                            // Connect and read timeouts are 2000 ms each; a slower server throws,
                            // and the catch block deletes the partly written temp file.
                            urlConnection.setConnectTimeout( 2*1000 );
                            urlConnection.setReadTimeout( 2*1000 );
                            in = urlConnection.getInputStream();
                            out = new FileOutputStream( binaryDocFile );
                        }
                        if( out != null && in != null ) {
                            // Copies in 4096-byte chunks until read returns -1, then flushes and
                            // closes the output before the viewer is launched.
                            byte[] buffer = new byte[4096];
                            int len;
                            while ((len = in.read(buffer)) != -1){
                                out.write(buffer, 0, len);
                            }
                            out.flush();
                            out.close();
                        }
                    }

                    if( contentUrl != null ) {
                        String fileMimeType;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The mime type from the download wins; otherwise it is built from the
                        // extension, for example "PDF" gives "application/pdf".
                        if( mimeType != null && !mimeType.isEmpty() ) {
                            intent.setDataAndType(Uri.parse(contentUrl), mimeType );
                        } else {
                            fileMimeType = "application/" + fileUrlExt.toLowerCase();
                            intent.setDataAndType(Uri.parse(contentUrl), fileMimeType );
                        }

                        Intent viewIntent = Intent.createChooser(intent,"");
                        final File binaryDocFile_ = binaryDocFile;
                        // The temp file is deleted only once the viewer activity completes,
                        // because the viewer still reads it through the content url while it runs;
                        // content urls have no temp file to delete.
                        Activity.OnActivityCompletedListener listener = new Activity.OnActivityCompletedListener() {
                            @Override
                            public void onActivityCompleted(int requestCode, int resultCode, Intent data) {
                                if( binaryDocFile_ != null ){
                                    binaryDocFile_.delete();
                                }

                            }
                        };

                        Application.launchActivity(viewIntent, 100, listener);
                    }
                } catch (Exception ex) {
                    if( binaryDocFile != null ) {
                        binaryDocFile.delete();
                    }
                    ex.printStackTrace();
                } finally {
                    // Streams and the connection are closed here on both success and failure;
                    // close errors are only printed.
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        DownloadFileRunnable downloadFile = new DownloadFileRunnable();
        // The copy or download runs on its own thread so network and file I/O stay off the calling
        // thread.
        Thread dlThread = new Thread(downloadFile);
        dlThread.start();
    }

    /**
     * Shows a child web view as a full-screen controller with a single Done action.
     */
    private class FullScreenWebViewController extends ViewController {
        private LRWebView _mLrWebView ;
        private ActionItemList _mActions;

        public FullScreenWebViewController(LRWebView lrWebView) {
            super();
            _mLrWebView = lrWebView;
        }

        @Override
        protected ActionItemList onGetActions() {
            // The action list is built once and reused; the Done action (key 1) is made visible on
            // each request.
            if( _mActions == null ) {
                ActionItem [] actionItems = {
                        new ActionItem( 1, R.string.main_cmd_done) };
                _mActions = new ActionItemList( actionItems);
            }
            _mActions.setActionVisible( 1, true);
            return _mActions;
        }

        @Override
        protected void onActionSelected( ActionItem actionItem)
        {
            // Every selected action closes the controller, since Done is the only one offered.
            popViewController();
        }


        @Override
        protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
            // Returns the child element's outer view, which includes its toolbar row and AXES bar.
            return _mLrWebView.getOuterView();
        }

    }

    private String baseUrlForLocalHtml( String currentUrl ) {
        // The developer ID and schema version come from the runtime object manager's schema
        // details.
        final long schemaDetails = NVRuntimeObjectManager.getSchemaDetails(Sys.getRuntimeObjectManager());
        final String developerID = NVApplicationAppObject.getDeveloperID(schemaDetails);
        final String schemaVersion = NVApplicationAppObject.getSchemaVersion(schemaDetails);

        // Legacy special case: for these developers, up to schema version 15,
        // the application resource files folder is used as the base URL.
        String baseUrl = null;
        if( developerID.equalsIgnoreCase("LTDUK0014") || developerID.equalsIgnoreCase("LTDNL0001")) {
            // For the two listed developer IDs only the last dot-separated part of the schema
            // version counts, for example "2.0.15" gives 15, which uses the resource files folder,
            // while "2.0.16" falls through to the default rules.
            String [] versionArray = schemaVersion.split("\\.");
            if (versionArray != null && versionArray.length > 0) {
                final int MAX_SCHEMA_VERSION = 15;
                int lastNumber = Integer.parseInt(versionArray[versionArray.length - 1]);
                if (lastNumber <= MAX_SCHEMA_VERSION) {
                    baseUrl = AppFilesContentProvider.getFileUrl(NVCacheManager.getApplicationResourceFilesFolderPath(Sys.getCacheManager(), 1));
                }
            }
        }

        if( baseUrl == null ) {
            // Use application root as default base URL for all other developers
            baseUrl = AppFilesContentProvider.getRootUrl();

            // When the model asks for the normal base URL model, use the folder
            // of the running page instead of the application root.
            if( currentUrl != null ) {
                final int baseUrlModel = _getLocalPageBaseUrlModel(peer());
                if( baseUrlModel == LocalPageBaseUrlModel_NORMAL ) {
                    final String currentDir = PathUtil.getDirectoryName(currentUrl);
                    baseUrl = currentDir + '/';
                    if( !baseUrl.startsWith("file://")) {
                        baseUrl = "file://" + baseUrl;
                    }
                }
            }
        }
        return baseUrl;
    }

    /**
     * Maps WebView page requests (JavaScript dialogs, file inputs, geolocation) onto native
     * dialogs, activities and permission prompts.
     */
    public class WebViewChromeClient extends WebChromeClient {
        /**
         * Held only while a location permission request is pending and cleared once it has been
         * answered.
         */
        private GeolocationPermissions.Callback mGeoPermissionCallback;
        /**
         * Fixed-name camera output file; its content uri is returned to the page when the camera
         * reports success without returning data.
         */
        private File mTempCameraOutputFile;
        private Uri mTempCameraOutputFileUri;
        /**
         * Pending single-uri answer for the page's file input; cleared after one result so each
         * chooser answers once.
         */
        private ValueCallback<Uri> mUploadFileCallback;
        private Context mContext;

        WebViewChromeClient(Context context) {
            mContext = context;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            CommonDialog dialog = new CommonDialog();
            dialog.setMessage(message);
            dialog.setButtons(CommonDialog.BUTTON_OK);
            dialog.setDialogStyle(CommonDialog.DialogStyle.DIALOG);
            dialog.show(mContext);
            dialog.setOnDismissListener(new CommonDialog.OnDismissListener() {
                @Override
                public void onDismiss(CommonDialog dlg, EventInfo event, CommonDialog.ButtonItem button) {
                    result.confirm();
                }
            });
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            CommonDialog dialog = new CommonDialog();
            dialog.setMessage(message);
            dialog.setButtons(CommonDialog.BUTTON_OK, CommonDialog.BUTTON_CANCEL);
            dialog.show(mContext);
            dialog.setOnDismissListener(new CommonDialog.OnDismissListener() {
                @Override
                public void onDismiss(CommonDialog dlg, EventInfo event, CommonDialog.ButtonItem button) {
                    if( button == CommonDialog.BUTTON_OK ) {
                        result.confirm();
                    } else {
                        result.cancel();
                    }
                }
            });
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            CommonDialog dialog = new CommonDialog();

            final int labelId = 1001;
            TextView label = new TextView(mContext, null, R.attr.simpleDialogMessageTextStyle);
            RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
            label.setLayoutParams(labelParams);
            label.setText(message);
            label.setId(labelId);

            final EditText inputValue = new EditText(mContext);
            RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            inputParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            inputParams.addRule(RelativeLayout.RIGHT_OF, labelId);
            inputValue.setLayoutParams(inputParams);
            inputValue.setText(defaultValue);

            RelativeLayout layout = new RelativeLayout(mContext);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            layout.addView(inputValue);
            layout.addView(label);

            dialog.setContentView(layout);
            dialog.setButtons(CommonDialog.BUTTON_OK, CommonDialog.BUTTON_CANCEL);
            dialog.show(mContext);
            dialog.setOnDismissListener(new CommonDialog.OnDismissListener() {
                @Override
                public void onDismiss(CommonDialog dlg, EventInfo event, CommonDialog.ButtonItem button) {
                    if( button == CommonDialog.BUTTON_OK ) {
                        result.confirm(inputValue.getText().toString());
                    } else {
                        result.cancel();
                    }
                }
            });
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            String acceptType = "";
            for (int i = 0; i < acceptTypes.length; i++) {
                if (acceptTypes[i] != null && acceptTypes[i].length() != 0) {
                    acceptType = acceptType + acceptTypes[i] + ";";
                }
            }

            // adapt the single-uri callback used by openFileChooser_2 to the multi-uri callback
            final ValueCallback<Uri> uploadCallback = new ValueCallback<Uri>() {
                @Override
                public void onReceiveValue(Uri uri) {
                    // A null uri becomes a null array, which the WebView treats as a cancelled
                    // selection.
                    Uri[] uris = uri != null ? new Uri[]{uri} : null;
                    filePathCallback.onReceiveValue(uris);
                }
            };

            final String mimeType = acceptType.toLowerCase();
            // with the page's capture attribute the camera or recorder opens straight away, else a file can be picked
            final String capture = fileChooserParams.isCaptureEnabled() ? "*" : "";
            boolean isImage = mimeType.startsWith("image/");
            boolean isAudio = mimeType.startsWith("audio/");
            // The permission kind is chosen from the first accept type: create(1) for images,
            // create(2) for audio and create(0) otherwise; if it is denied, null is delivered so
            // the page's file input is released.
            PermissionHelper permissionHelper = PermissionHelper.create(0);
            if (isImage) {
                permissionHelper = PermissionHelper.create(1);
            } else if (isAudio) {
                permissionHelper = PermissionHelper.create(2);
            }

            if (permissionHelper.checkPermission()) {
                openFileChooser_2(uploadCallback, mimeType, capture);
            } else {
                permissionHelper.requestPermission(new Runnable() {
                    @Override
                    public void run() {
                        openFileChooser_2(uploadCallback, mimeType, capture);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        uploadCallback.onReceiveValue(null);
                    }
                });
            }
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            PermissionHelper permissionHelper = PermissionHelper.create(3);
            if (permissionHelper.checkPermission()) {
                callback.invoke(origin, true, false);
            } else {
                mGeoPermissionCallback = callback;
                permissionHelper.requestPermission(new Runnable() {
                    @Override
                    public void run() {
                        if (mGeoPermissionCallback != null) {
                            mGeoPermissionCallback.invoke(origin, true, false);
                        }
                        mGeoPermissionCallback = null;
                    }
                }, null);
            }
        }

        private void openFileChooser_2(ValueCallback<Uri> uploadFileCallback, String acceptType, String capture) {
            try {
                mUploadFileCallback = uploadFileCallback;
                if (StringUtil.isNullOrEmpty(acceptType, true)) {
                    acceptType = "*/*";
                }
                boolean noCapture = StringUtil.isNullOrEmpty(capture, true);
                boolean isAll = acceptType.contains("*/*");
                boolean isImage = acceptType.startsWith("image/");
                boolean isVideo = acceptType.startsWith("video/");
                boolean isAudio = acceptType.startsWith("audio/");

                Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentIntent.setType(acceptType);

                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                Intent soundIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

                // The camera output path is the same file each time, in the app's external
                // pictures folder, shared through the "<package>.fileprovider" authority with
                // write permission granted to the camera app.
                File picturesDir = Application.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                picturesDir.mkdirs();
                mTempCameraOutputFile = new File(picturesDir, "com_obvavia_longrange_webview_temp_camera_img.jpg");
                Context context = Application.getAppContext();
                mTempCameraOutputFileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", mTempCameraOutputFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mTempCameraOutputFileUri);
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                Intent launchIntent;
                if (isImage && !noCapture) {
                    launchIntent = cameraIntent;
                } else if (isVideo && !noCapture) {
                    launchIntent = videoIntent;
                } else if (isAudio && !noCapture) {
                    launchIntent = soundIntent;
                } else {
                    Intent chooser = Intent.createChooser(contentIntent, "");
                    Parcelable[] initialIntents;
                    if (isAll) {
                        initialIntents = new Parcelable[]{cameraIntent, videoIntent, soundIntent};
                    } else if (isImage && noCapture) {
                        initialIntents = new Parcelable[]{cameraIntent};
                    } else if (isVideo && noCapture) {
                        initialIntents = new Parcelable[]{videoIntent};
                    } else if (isAudio && noCapture) {
                        initialIntents = new Parcelable[]{soundIntent};
                    } else {
                        initialIntents = null;
                    }
                    if (initialIntents != null) {
                        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
                    }
                    launchIntent = chooser;
                }

                Application.launchActivity(launchIntent, 100, new Activity.OnActivityCompletedListener() {
                    @Override
                    public void onActivityCompleted(int requestCode, int resultCode, Intent data) {
                        // Request code 100 matches the launch; on RESULT_OK the returned data uri
                        // is used, falling back to the camera file uri, and any other result code
                        // sends null.
                        if (requestCode == 100 && mUploadFileCallback != null) {
                            Uri result = null;
                            if (resultCode == android.app.Activity.RESULT_OK) {
                                if (data != null) {
                                    result = data.getData();
                                }
                                //the camera writes to the temp output file and returns no data
                                if (result == null) {
                                    result = mTempCameraOutputFileUri;
                                }
                            }
                            mUploadFileCallback.onReceiveValue(result);
                            mUploadFileCallback = null;
                        }
                    }
                });
            } catch (Exception e) {
                // On any failure while preparing or launching, a pending callback gets null so the
                // page is not left waiting.
                Application.trace(e.getMessage());
                ValueCallback<Uri> callback = mUploadFileCallback;
                if (callback != null) {
                    callback.onReceiveValue(null);
                    mUploadFileCallback = null;
                }
            }
        }
    }

    /**
     * Vertical layout holding the toolbar row, the WebView and the AXES bar, plus the page-loading
     * state that drives toolbar updates and deferred script notices.
     */
    private class WebViewContainer extends LinearLayout {
        private final RelativeLayout mToolbarLayout;
        private final Toolbar mToolbar;
        private final ProgressBar mProgress;
        private final WebView mWebView;
        private final AxesToolbar mAxesToolbar;

        /**
         * Keys 1 to 5 identify the buttons in ToolbarButtonListener; the same instances are reused
         * when setToolbarButtonsFeature picks a subset.
         */
        private final Toolbar.ButtonItem mBackButton = new Toolbar.ButtonItem( 1,R.drawable.navigation_back);
        private final Toolbar.ButtonItem mForwardButton = new Toolbar.ButtonItem( 2,R.drawable.navigation_forward);
        private final Toolbar.ButtonItem mRefreshButton = new Toolbar.ButtonItem( 3,R.drawable.navigation_refresh);
        private final Toolbar.ButtonItem mMailsendButton = new Toolbar.ButtonItem( 4,R.drawable.navigation_email);
        private final Toolbar.ButtonItem mPrinterButton = new Toolbar.ButtonItem( 5,R.drawable.printer);
        private final Toolbar.OnActionListener mToolbarButtonListener = new ToolbarButtonListener();

        private boolean mShowNavigationToolBar = false;
        /**
         * False from onPageStarted until the first onPageFinished of that load; decides whether a
         * scripting data notice is sent now or deferred.
         */
        private boolean mPageLoadingCompleted;
        /**
         * Set on the first page start and not cleared here; tells the download listener whether
         * any page has begun in this view.
         */
        private boolean mIsPageStarted;
        /**
         * Records a scripting data change that arrived mid-load, to be announced after the next
         * finished load.
         */
        private boolean mScriptingDataChanged;

        public WebViewContainer(Context context, WebView webView) {
            super(context);

            // Weights 0, 1 and 0 let the WebView take all height left over by the toolbar row and
            // the AXES bar.
            setOrientation( LinearLayout.VERTICAL);
            mToolbarLayout = new RelativeLayout(context);
            mToolbar = new Toolbar(context);

            RelativeLayout.LayoutParams toolbarlayoutparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            toolbarlayoutparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mToolbar.setLayoutParams(toolbarlayoutparam);
            mToolbar.setDisplayText(false);
            mToolbar.setItems( new Toolbar.ButtonItem[]{ mBackButton, mForwardButton, mRefreshButton, mMailsendButton, mPrinterButton } );
            mToolbar.setOnActionListener( mToolbarButtonListener);

            mProgress = new ProgressBar(context);
            RelativeLayout.LayoutParams progresslayoutparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            progresslayoutparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mProgress.setLayoutParams(progresslayoutparam);
            mProgress.setVisibility(View.INVISIBLE);

            mToolbarLayout.addView(mToolbar);
            mToolbarLayout.addView(mProgress);
            addView(mToolbarLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));

            // The toolbar row starts hidden until setToolbarVisibility(true) is called.
            mToolbarLayout.setVisibility(View.GONE);

            mWebView = webView;
            WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);

            settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setDatabasePath(Application.getWebViewDataBaseDir());
            settings.setDisplayZoomControls(false);
            if( Application.getOSVersion() >= Build.VERSION_CODES.LOLLIPOP ) {
                //Starting with android 5.X (API level 21), accepting third party cookies is disabled by default
                CookieManager cm = CookieManager.getInstance();
                if( cm != null ) {
                    cm.setAcceptThirdPartyCookies(mWebView, true);
                }
                //allow a https web page to load http media resources
                settings.setMixedContentMode( WebSettings.MIXED_CONTENT_ALWAYS_ALLOW );
            }

            // Chrome client handles JavaScript dialogs, file inputs and geolocation; the same
            // WebClient instance handles navigation and downloads.
            mWebView.setWebChromeClient( new WebViewChromeClient(context));

            WebClient webViewClient = new WebClient();
            mWebView.setWebViewClient( webViewClient );

            // Page scripts call this object as _JSInterface, for example the default navigation
            // scripts and the back button setting injected after load.
            mWebView.addJavascriptInterface(mJSInterface, "_JSInterface");
            mWebView.setDownloadListener( webViewClient );
            addView(mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

            mAxesToolbar = new AxesToolbar(getContext(), LRWebView.this.mObserver);
            mAxesToolbar.setVisibility(View.GONE);
            addView(mAxesToolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        }

        private class ToolbarButtonListener implements Toolbar.OnActionListener {
            @Override
            public void action(int key) {
                // Keys are compared with the button instances, so navigation buttons go through
                // the custom page handlers while mail and print act natively.
                if( key == mBackButton.getKey() ) {
                    execNavigationWithJSEvent("back");
                } else if( key == mForwardButton.getKey() ) {
                    execNavigationWithJSEvent("forward");
                } else if( key == mRefreshButton.getKey() ) {
                    execNavigationWithJSEvent("refresh");
                } else if( key == mMailsendButton.getKey() ) {
                    emailLink();
                } else if( key == mPrinterButton.getKey() ) {
                    printPage();
                }
            }
        }

        public void setToolbarVisibility(boolean visible) {
            mShowNavigationToolBar = visible;
            if( visible ) {
                mToolbarLayout.setVisibility(View.VISIBLE);
            } else {
                mToolbarLayout.setVisibility(View.GONE);
            }
        }

        /**
         * A zero feature handle keeps the full five-button list set in the constructor; otherwise
         * only buttons the feature marks visible remain, in back, forward, refresh, email, printer
         * order.
         */
        public void setToolbarButtonsFeature() {
            List<Toolbar.ButtonItem> btns = new ArrayList<>();
            long toolbarButtonsFeature = _getToolbarButtonsFeature(peer());

            if( toolbarButtonsFeature != 0 ) {
                if( NVToolbarButtonsFeature.isBackVisible(toolbarButtonsFeature) ) {
                    btns.add(mBackButton);
                }
                if( NVToolbarButtonsFeature.isForwardVisible(toolbarButtonsFeature) ) {
                    btns.add(mForwardButton);

                }
                if( NVToolbarButtonsFeature.isRefreshVisible(toolbarButtonsFeature) ) {
                    btns.add(mRefreshButton);
                }
                if( NVToolbarButtonsFeature.isEmailVisible(toolbarButtonsFeature) ) {
                    btns.add(mMailsendButton);
                }
                if( NVToolbarButtonsFeature.isPrinterVisible(toolbarButtonsFeature) ) {
                    btns.add(mPrinterButton);
                }
                Toolbar.Item [] items = btns.toArray(new Toolbar.ButtonItem[btns.size()]);
                mToolbar.setItems( items );
            }
        }

        public boolean refreshPage() {
            mWebView.reload();
            return true;
        }

        /**
         * Returns false with no history, so a back press is not consumed when custom handlers are
         * ignored.
         */
        public boolean goBackPage() {
            boolean handled = false;
            if( canGoBack() ) {
                mWebView.goBack();
                handled = true;
            }

            return handled;
        }

        public boolean goForwardPage() {
            boolean handled = false;
            if( canGoForward() ) {
                mWebView.goForward();
                handled = true;
            }

            return handled;
        }

        public void updatePropertyScriptingData() {
            // Before the first finish of a load, the notice is only flagged and onPageFinished
            // sends it after the ready script.
            if( mPageLoadingCompleted ) {
                notifyScriptingDataChangedToJS();
                mScriptingDataChanged = false;
            } else {
                mScriptingDataChanged = true;
            }
        }

        public String getAbsUrl(String relativeUrl) {
            // Blank input, no current url or about:blank return relativeUrl unchanged.
            String url = mWebView.getUrl();
            if( StringUtil.isNullOrEmpty( relativeUrl, true ) ||
                    StringUtil.isNullOrEmpty( url, true ) ||
                    url.equalsIgnoreCase("about:blank") ) {
                return relativeUrl;
            }

            String lastPathSegment = Uri.parse(url).getLastPathSegment();
            // the path as it stands in the url, percent-encoded
            String pathname = Uri.parse(url).getEncodedPath();

            String baseUrl;
            if( lastPathSegment != null ) {
                baseUrl = url.substring(0, url.lastIndexOf(pathname));
                if( !relativeUrl.startsWith("/") && !relativeUrl.startsWith("\\") ) {
                    if( pathname.endsWith("/") || pathname.endsWith( "\\" ) ) {
                        baseUrl += pathname;
                    } else {
                        baseUrl += pathname.substring(0, pathname.lastIndexOf('/') + 1);
                    }
                }
            } else {
                // Without a path segment the url is cut after its last slash, or backslash when
                // there is no slash; with no separator past index zero the relative url is
                // returned on its own.
                int sep = url.lastIndexOf("/");
                if( sep < 0 ) {
                    sep = url.lastIndexOf("\\");
                }
                if( sep > 0 ) {
                    baseUrl = url.substring(0,sep) + "/" ;
                } else {
                    baseUrl = "";
                }
            }
            return baseUrl + relativeUrl;
        }

        public void loadData(String htmlString)
        {
            if( !StringUtil.isNullOrEmpty(htmlString, true) ) {
                // The tag base makes relative resources resolve to tag urls, which
                // shouldInterceptRequest and loadPage rewrite to mBaseContentUrl; blank html loads
                // nothing.
                mWebView.loadDataWithBaseURL(LOCAL_FILE_BASE_URL_TAG, htmlString, "text/html", "UTF-8", null);
            }
        }

        /**
         * @param pageUrl the url to load
         * @param loadInWebView will be true when it's used by loadNewPageInWebView() calling,
         *                      and will be false when it's used by shouldOverrideUrlLoading()
         * @return true when the url was handled
         */
        public boolean loadPage(String pageUrl, boolean loadInWebView) {
            boolean handled = false;

            // Relative or implicitly absolute file urls are resolved against the application base url
            // or the local content base url of the current page.
            if( pageUrl == null ) {
                return  handled;
            }

            if( pageUrl.startsWith( LOCAL_FILE_BASE_URL_TAG ) && mBaseContentUrl != null ){
                //Replace the tag of LOCAL_FILE_BASE_URL with the actual local content url corresponding to current smart script file's folder
                pageUrl = pageUrl.replaceFirst(LOCAL_FILE_BASE_URL_TAG, mBaseContentUrl);
            } else {
                final int urlType = _resolveUrlToUrlType(peer(), pageUrl);
                pageUrl = _resolveUrlToAbsoluteUrlOrPath(peer(), pageUrl);
                //Base local file url
                if( urlType == UrlType_LOCAL ){
                    pageUrl = "file://" + pageUrl;
                }
            }

            final Uri uri = Uri.parse(pageUrl);
            String scheme = uri.getScheme();
            String fileExtension = PathUtil.getExtension( uri.getPath() );

            try {
                Intent externalAppIntent = null;
                boolean needLaunchActivity = false;
                String action = null;
                final Uri intentURI;
                PermissionHelper permissionHelper = null;
                // A url still without a scheme is treated as content for the branch tests that
                // follow.
                if( scheme == null ) {
                    scheme = "content";
                }

                if( pageUrl.startsWith("lrext")) {
                    pageUrl = pageUrl.replaceFirst("lrext", "");
                    needLaunchActivity = true;
                    intentURI = null;
                } else if (pageUrl.startsWith("blob")) {
                    action = Intent.ACTION_VIEW;
                    intentURI = null;
                } else if( pageUrl.startsWith("tel:")) {
                    // RULE: replaceFirst will only replace first occurrence.
                    // RULE: never use replaceAll as we don't actually know the contents of pageUrl - it could contain tel: anywhere.
                    // we use a cmd style tel: pageUrl or tel://xxxxxx - Android does support tel:+6167777777
                    String query = "tel:";
                    query += pageUrl.replaceFirst("tel:","");
                    query = query.replaceFirst("//","");
                    intentURI = Uri.parse(query);
                    if (NVBuiltinConfiguration.allowCallPhone()) {
                        action = Intent.ACTION_CALL;
                        permissionHelper = PermissionHelper.create(4);
                    }
                    else{
                        action = Intent.ACTION_DIAL;
                    }
                    needLaunchActivity = true;
                } else if ( pageUrl.startsWith("sms")) {
                    // normalise sms:, smsto: and sms:// forms to smsto:<number>
                    String query = "smsto:";
                    query += pageUrl.replaceFirst("sms","");
                    // For example "smsto:555" becomes "smsto:to:555", then "sms:to:555", then
                    // "smsto:555", which is launched with ACTION_SENDTO.
                    query = query.replaceFirst("to","");
                    query = query.replaceFirst(":","");
                    query = query.replaceFirst("//","");
                    intentURI = Uri.parse(query);
                    action = Intent.ACTION_SENDTO;
                    needLaunchActivity = true;
                } else if(scheme.equalsIgnoreCase("http")
                        || scheme.equalsIgnoreCase("https")
                        || scheme.equalsIgnoreCase("file")
                        || scheme.equalsIgnoreCase("content")) {
                    //not external intent
                    intentURI = null;
                } else {
                    //other scheme, for example ftp:
                    intentURI = null;
                    needLaunchActivity = true;
                }

                if( needLaunchActivity ) {
                    // a page's link reaches only activities that a browser may start: no component or selector,
                    // and the browsable category unless the action is the app's own (tel:, sms:)
                    externalAppIntent = Intent.parseUri(pageUrl, Intent.URI_INTENT_SCHEME);
                    externalAppIntent.setComponent(null);
                    externalAppIntent.setSelector(null);
                    // tel and sms set their own action and data and keep the parsed intent's type;
                    // lrext and other schemes keep the parsed action and only gain BROWSABLE.
                    if (action != null && !action.isEmpty()) externalAppIntent.setAction(action);
                    else externalAppIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    if (intentURI != null)
                        externalAppIntent.setDataAndType(intentURI, externalAppIntent.getType());

                    // When a phone permission is needed and missing, the call is launched only
                    // after it is granted; on denial nothing is launched.
                    if (permissionHelper != null) {
                        final Intent intent = externalAppIntent;
                        if (permissionHelper.checkPermission()) {
                            Application.launchActivity(Intent.createChooser(intent, ""));
                        } else {
                            Runnable nextAction = new Runnable() {
                                @Override
                                public void run() {
                                    Application.launchActivity(Intent.createChooser(intent, ""));
                                }
                            };
                            permissionHelper.requestPermission(nextAction, null);
                        }
                    } else {
                        Application.launchActivity(Intent.createChooser(externalAppIntent, ""));
                    }
                    // Returning true from shouldOverrideUrlLoading stops the WebView from
                    // navigating to the external url itself.
                    handled = true;
                    mIsRunningLocalPage = false;
                } else {
                    // Local html is read into memory and loaded under the tag base so its relative
                    // links and resources come back through loadPage and shouldInterceptRequest;
                    // the extension test ignores case.
                    boolean isHtml = fileExtension.equalsIgnoreCase("htm") || fileExtension.equalsIgnoreCase("html");
                    String html = null;
                    if (scheme.equalsIgnoreCase("content") && isHtml) {
                        InputStream in = Application.getMainActivity().getContentResolver().openInputStream(Uri.parse(pageUrl));
                        if (in != null) {
                            final byte[] buffer = new byte[1024];
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            int sz;
                            // Reads 1024-byte chunks until read returns -1 and decodes the whole
                            // page as UTF-8.
                            do {
                                sz = in.read(buffer);
                                if (sz > 0) {
                                    os.write(buffer, 0, sz);
                                }
                            } while (sz != -1);
                            html = new String(os.toByteArray(), "UTF-8");
                            mWebView.loadDataWithBaseURL(LOCAL_FILE_BASE_URL_TAG, html, "text/html", "UTF-8", null);

                            in.close();
                            os.close();
                            mIsRunningLocalPage = true;
                            handled = true;
                        }
                    } else if (scheme.equalsIgnoreCase("file") && isHtml) {
                        final Uri pageUri = Uri.parse(pageUrl);
                        html = FileUtil.readAllText(pageUri.getPath());
                        mWebView.loadDataWithBaseURL(LOCAL_FILE_BASE_URL_TAG, html, "text/html", "UTF-8", null);
                        mIsRunningLocalPage = true;
                        handled = true;
                    } else {
                        mIsRunningLocalPage = false;
                        if( loadInWebView ) {
                            mWebView.loadUrl(pageUrl);
                            handled = true;
                        }
                    }

                    // Only inline local loads recompute the base url; remote loads keep the
                    // previous value for later tag rewrites.
                    if(handled && mIsRunningLocalPage ) {
                        mBaseContentUrl = baseUrlForLocalHtml(pageUrl);
                    }
                }
            } catch (Exception e) {
                Application.trace(e.getMessage());
            }

            return handled;
        }

        private class WebClient
                extends WebViewClient
                implements DownloadListener {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                mPageLoadingCompleted = false;
                mIsPageStarted = true;

                if( mShowNavigationToolBar) {
                    mToolbar.enableItem(mRefreshButton, false);
                    mToolbar.enableItem(mPrinterButton, false);
                    mProgress.setVisibility(View.VISIBLE);
                }

                final int contentMode = _getContentMode(peer());
                if( contentMode == ContentMode_AXES ) {
                    mAxesToolbar.setVisibility(View.VISIBLE);
                } else {
                    mAxesToolbar.setVisibility(View.GONE);
                }

                _onPageStarted( peer(), url );
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                // may be called more than once for one load, only the first call is processed
                super.onPageFinished(webView, url);
                if( !mPageLoadingCompleted ) {
                    mPageLoadingCompleted = true;
                    if( mShowNavigationToolBar ) {
                        mToolbar.enableItem(mBackButton, canGoBack());
                        mToolbar.enableItem(mForwardButton, canGoForward());
                        mToolbar.enableItem(mRefreshButton, true);
                        mToolbar.enableItem(mPrinterButton, true);
                        mProgress.setVisibility(View.INVISIBLE);
                    }

                    // calls back LONGRANGE._executeOnLongRangeReady() in the page
                    JSONObject jsArgs = new JSONObject();
                    // Pending window-opener args are wrapped as {"jsArgs": ...} and cleared;
                    // without them an empty object is passed to the ready call.
                    if( mOnPageLoadFinishedJsArgs != null ) {
                        try {
                            jsArgs.put("jsArgs", mOnPageLoadFinishedJsArgs );
                            mOnPageLoadFinishedJsArgs = null;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    String legacyScript = "LONGRANGE._executeOnLongRangeReady(" + jsArgs + ");";

                    String pageScript = _getPageOnLoadScript(peer());
                    // Injected order is the ready call, then copying the page's
                    // LONGRANGE.ConsumeSysBackButton into setConsumeSysBackButton, then the
                    // model's page on-load script.
                    legacyScript += "if(typeof LONGRANGE.ConsumeSysBackButton != 'undefined'){_JSInterface.setConsumeSysBackButton(LONGRANGE.ConsumeSysBackButton);}";
                    legacyScript += pageScript;
                    mJSInterface.injectJSFromAssetsAndString(legacyScript);

                    // A scripting data change flagged during the load is announced after the ready
                    // script has been injected.
                    if(mScriptingDataChanged) {
                        mScriptingDataChanged = false;
                        notifyScriptingDataChangedToJS();
                    }

                    // The destroy script is read again for each finished page, so dispose runs the
                    // one belonging to the last loaded page.
                    mOnPageDestroyScript = _getElementOnDestroyScript( peer());

                    _onPageFinished( peer(), url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // about:blank is left to the WebView; other urls go through loadPage without
                // loading, so true blocks the WebView's own navigation and false lets it proceed.
                boolean isOverridden = false;
                try {
                    if( !url.equalsIgnoreCase("about:blank") ) {
                        isOverridden = loadPage(url,false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return isOverridden;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                WebResourceResponse response = null;

                Uri resUri = request.getUrl();
                if( resUri != null ) {
                    String url = resUri.toString();
                    if( url.startsWith(LOCAL_FILE_BASE_URL_TAG) && mBaseContentUrl != null ){
                        //Replace the tag of LOCAL_FILE_BASE_URL with the actual local content url corresponding to current smart script file's folder
                        url = url.replaceFirst(LOCAL_FILE_BASE_URL_TAG, mBaseContentUrl);
                    }

                    InputStream is = null;
                    try {
                        if (url.startsWith("content://")) {
                            is = Application.getMainActivity().getContentResolver().openInputStream(Uri.parse(url));
                        } else if (url.startsWith("file://")) {
                            final File file = new File(url.replace("file://",""));
                            if (isInsideApplicationFolder(file)) {
                                is = new FileInputStream(file);
                            }
                        }
                        if (is != null) {
                            // Empty mime type and encoding are passed, leaving the WebView to
                            // decide how to treat the stream.
                            response = new WebResourceResponse("", "", is);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                return response;
            }

            private boolean isInsideApplicationFolder(File file) {
                // Canonical paths resolve ".." and symbolic links before comparing, for example
                // base "/data/app" accepts "/data/app" and "/data/app/x" but not "/data/app2/x",
                // because the prefix includes the separator; an IOException rejects the file.
                try {
                    final String base = new File(ApplicationFileSystem.getAbsolutePathFromLogicalPath("")).getCanonicalPath();
                    final String path = file.getCanonicalPath();
                    final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
                    return path.equals(base) || path.startsWith(prefix);
                } catch (IOException e) {
                    return false;
                }
            }

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // The extension is the part after the single "/" in the mime type, for example
                // "application/pdf" gives "pdf"; any other shape leaves it null.
                String ext = null;
                if( mimeType != null ) {
                    String temp [] = mimeType.split("/");
                    if( temp.length == 2 ) {
                        ext = temp[1];
                    }
                }
                launchBinaryDoc( url, ext, mimeType );
                // The listener is told whether any page had started, which openWebInDialog uses to
                // close a window that only held a download.
                if( mListener != null ) {
                    mListener.onStartDownloadFile( mIsPageStarted );
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                int errorId;
                // The primary error picks a message resource, and unlisted codes use the generic
                // message.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_DATE_INVALID :
                    {
                        errorId = R.string.main_webview_ssl_error_message_date_invalid;
                        break;
                    }
                    case SslError.SSL_EXPIRED :
                    {
                        errorId = R.string.main_webview_ssl_error_message_expired;
                        break;
                    }
                    case SslError.SSL_IDMISMATCH :
                    {
                        errorId = R.string.main_webview_ssl_error_message_mismatch;
                        break;
                    }
                    case SslError.SSL_NOTYETVALID :
                    {
                        errorId = R.string.main_webview_ssl_error_message_not_yet_valid;
                        break;
                    }
                    case SslError.SSL_UNTRUSTED :
                    {
                        errorId = R.string.main_webview_ssl_error_message_untrusted;
                        break;
                    }
                    default :
                    {
                        errorId = R.string.main_webview_ssl_error_message_generic;
                        break;
                    }
                }
                // The message is followed by the certificate text and a continue question; OK lets
                // the load proceed and any other answer cancels it.
                String message = AppResourceManager.getString(errorId)
                        + "\n\n" + error.getCertificate() + "\n\n" + AppResourceManager.getString(R.string.main_cmd_continue) + "?";
                CommonDialog.askOKCancel(getContext(), message, "", new CommonDialog.OnDismissListener() {
                    @Override
                    public void onDismiss(CommonDialog dialog, EventInfo event, CommonDialog.ButtonItem button) {
                        if( button == CommonDialog.BUTTON_OK ) {
                            handler.proceed();
                        }
                        else{
                            handler.cancel();
                        }
                    }
                });
            }



        }

        private boolean canGoForward() {
            return mWebView.canGoForward();
        }

        private boolean canGoBack() {
            return mWebView.canGoBack();
        }

        private void notifyScriptingDataChangedToJS() {
            // Tells the page to re-read its scripting data through its LONGRANGE handler.
            String script = "LONGRANGE._executeOnScriptingDataSet();";
            mJSInterface.executeScript(script);
        }

        private WebView getWebView() {
            return mWebView;
        }
    }

    /**
     * WebView whose touch input is first passed through the element's touch handling.
     */
    private class SubWebView extends WebView {
        public SubWebView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // With interaction disabled every touch is consumed without reaching the WebView;
            // otherwise the event is marked handled when the inner view is enabled, passed to the
            // element, and then processed normally by the WebView.
            if (getInteractionEnabled()==true) {
                    ViewHandlingTouchEvent.TouchEventInfo touchEventInfo = new ViewHandlingTouchEvent.TouchEventInfo(this, event);
                    if(getInnerView().isEnabled()){
                        touchEventInfo.setHandled();
                    }

                    handleTouchEvent( touchEventInfo, true );
                    return super.onTouchEvent(event);
            }
            return true;
        }
    }

    public static void executeScript(String script) {
        // Reads the static field once into a local so the null check and the call use the same
        // instance; with no instance the script is dropped and an error logged.
        final LRWebView currentWebView = mCurrentWebView;
        if( currentWebView != null ) {
            currentWebView.mJSInterface.executeScript(script);
        } else {
            Log.e("Executing Javascript", "No WebView currently exists");
        }
    }

    /**
     * These accessors read model properties by name through the native peer handle; the two url
     * resolvers pass only the url and ignore the handle.
     */
    private String _getUrl(long nativePeer) { return NativeRuntime.getString(nativePeer, "url"); }
    private String _getHtmlString(long nativePeer) { return NativeRuntime.getString(nativePeer, "htmlString"); }
    private int _getCachePolicy(long nativePeer) { return NativeRuntime.getInt(nativePeer, "cachePolicy"); }
    private long _getToolbarButtonsFeature(long nativePeer) { return WebRuntime.handle(nativePeer, "toolbarButtonsFeature"); }
    private long _getPrinterSettingFeature(long nativePeer) { return WebRuntime.handle(nativePeer, "printerSettingFeature"); }
    /**
     * winParamid selects the entry inside openWindowParameters; openWebInDialog reads up to three
     * values from the result.
     */
    private int[] _getOpenWindowParameters(long nativePeer, String winParamid) { return WebRuntime.intArray(WebRuntime.entry(nativePeer, "openWindowParameters", winParamid)); }
    private String _getPageOnLoadScript(long nativePeer) { return NativeRuntime.get(nativePeer, "pageOnLoadScript", ""); }
    private void _executeScriptFunctionAsyncFinished(long nativePeer, long context, String json) { NativeRuntime.event(nativePeer, "executeScriptFunctionAsyncFinished", context, json); }
    private int _resolveUrlToUrlType(long nativePeer, String url) { return WebRuntime.resolveUrlToUrlType(url); }
    private String _resolveUrlToAbsoluteUrlOrPath(long nativePeer, String url) { return WebRuntime.resolveUrlToAbsoluteUrlOrPath(url); }
    private String _getUserData(long nativePeer) { return NativeRuntime.getString(nativePeer, "userData"); }
    private void _setUserData(long nativePeer, String userData) { NativeRuntime.set(nativePeer, "userData", userData); }
    private int _getContentMode(long nativePeer) { return NativeRuntime.getInt(nativePeer, "contentMode"); }
    private void _onPageStarted( long nativePeer, final String url ) { NativeRuntime.event(nativePeer, "onPageStarted", url); }
    private void _onPageFinished( long nativePeer, final String pageUrl ) { NativeRuntime.event(nativePeer, "onPageFinished", pageUrl); }
    private String _getElementOnDestroyScript( long nativePeer) { return NativeRuntime.getString(nativePeer, "elementOnDestroyScript"); }
    private int _getLocalPageBaseUrlModel( long nativePeer) { return NativeRuntime.getInt(nativePeer, "localPageBaseUrlModel"); }
}
