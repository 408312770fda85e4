package com.obvavia.longrange.webview;

import android.content.Context;

import com.obvavia.Application;
import com.obvavia.longrange.forms.LRWebView;

import org.json.JSONObject;

/**
 * The base of the handlers that run a page's request (a method with its JSON params) and answer
 * the page's callback once with "success" and the result, "fail" and a message, or "cancelled".
 */
public abstract class JSInterfaceHandler {
	private final LRWebView mWebView;
	protected Context mContext;
	protected String mMethod;
	protected String mParams;
	protected JSONObject mResult = new JSONObject();
	private String mCallbackId;

	public JSInterfaceHandler(LRWebView webView) {
		mWebView = webView;
		mContext = webView.getWebView().getContext();
	}

	/** Runs the page's request; the answer goes to the page's callback of that id. */
	public void execute(String method, String params, String callbackId) {
		mMethod = method;
		mParams = params;
		mCallbackId = callbackId;
		execute();
	}

	public abstract void execute();

	protected void sendSuccess() {
		answer("success", mResult.toString());
	}

	protected void sendFail(String message) {
		answer("fail", JSONObject.quote(message));
	}

	protected void sendCancelled() {
		answer("cancelled", "null");
	}

	private void answer(String status, String result) {
		String script = "ObvaviaDeviceBridge.x_answer(" + JSONObject.quote(mCallbackId) + ", \"" + status + "\", " + result + ");";
		Application.trace("JSInterfaceHandler: " + mMethod + " " + status);
		Application.runOnMainThread(() -> mWebView.getWebView().evaluateJavascript(script, null), false);
	}
}
