package com.obvavia.longrange.webview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.obvavia.Application;
import com.obvavia.longrange.forms.LRWebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The page's "_JSInterface" object: the bridge between a web view element's page and the app.
 * The page calls the @JavascriptInterface methods (on the browser's thread; the work is done on
 * the main thread); the app runs scripts in the page through executeScript.
 */
public class JSInterface {

	private static final String BRIDGE_SCRIPT_ASSET = "webview_bridge.js";
	private final LRWebView mWebView;

	public JSInterface(LRWebView webView) {
		mWebView = webView;
	}

	/** Runs the script in the page. */
	public void executeScript(final String script) {
		Application.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				WebView view = mWebView.getWebView();
				if (view != null)
					view.evaluateJavascript(script, null);
			}
		}, false);
	}

	/** Runs the bridge script (assets/webview_bridge.js) followed by the script in the page. */
	public void injectJSFromAssetsAndString(String script) {
		try (InputStream in = Application.getAppContext().getAssets().open(BRIDGE_SCRIPT_ASSET)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			executeScript(out.toString("UTF-8") + script);
		} catch (IOException e) {
			Application.trace(e.getMessage());
		}
	}

	@JavascriptInterface
	public void goBackPage() {
		Application.runOnMainThread(mWebView::goBackPage, false);
	}

	@JavascriptInterface
	public void goForwardPage() {
		Application.runOnMainThread(mWebView::goForwardPage, false);
	}

	@JavascriptInterface
	public void refreshPage() {
		Application.runOnMainThread(mWebView::refreshPage, false);
	}

	@JavascriptInterface
	public void setConsumeSysBackButton(final boolean consume) {
		Application.runOnMainThread(() -> mWebView.setConsumeSysBackButton(consume), false);
	}

	/** The answer of a page function run for the runtime (ObvaviaDeviceBridge.x_executeFunction). */
	@JavascriptInterface
	public void executeFunctionFinished(final String json, final String context) {
		Application.runOnMainThread(() -> mWebView.onBridgeExecuteFunctionFinished(json, Long.parseLong(context)), false);
	}

	@JavascriptInterface
	public String getUserData() {
		return mWebView.getUserData();
	}

	@JavascriptInterface
	public void setUserData(final String userData) {
		mWebView.setUserData(userData);
	}

	@JavascriptInterface
	public String getLocalFileUrl(String fileName) {
		return mWebView.getLocalFileUrl(fileName);
	}

	/** Opens a window: {url, params (window parameters id), target, args}; see LRWebView.openWebInDialog. */
	@JavascriptInterface
	public void openWindow(final String json) {
		Application.runOnMainThread(() -> {
			try {
				mWebView.openWebInDialog(new JSONObject(json));
			} catch (JSONException e) {
				Application.trace(e.getMessage());
			}
		}, false);
	}

	/** Runs a device handler's request for the page (ObvaviaDeviceBridge.execute); the handler answers the callback. */
	@JavascriptInterface
	public void execute(final String handler, final String method, final String params, final String callbackId) {
		Application.runOnMainThread(() -> {
			if ("camera".equals(handler))
				new JSInterfaceHandlerCamera(mWebView).execute(method, params, callbackId);
		}, false);
	}
}
