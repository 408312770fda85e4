/*
 * Exercises the web view element that Forms creates for the "page" entry under Robolectric,
 * reading what it did from the shadow WebView: the data and URLs it loaded, the scripts it
 * evaluated, and the WebViewClient, WebChromeClient, download listener and bridge object it
 * installed. Each test gets a fresh activity, a cleared FileProvider cache and the element with
 * its native peer. Model properties are set on the peer through NativeRuntime before the call that
 * reads them, and the events the element raises are read back from the same peer. Outgoing intents
 * are expected inside a chooser, and work the element posts to the main looper only shows after
 * idle runs.
 */
package com.obvavia.longrange.forms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvavia.longrange.webview.JSInterface;
import com.obvavia.runtime.Forms;
import com.obvavia.runtime.NativeRuntime;
import com.obvavia.runtime.WebRuntime;
import com.obvavia.ui.Activity;
import com.obvavia.ui.PrinterView;
import com.obvavia.ui.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/** The web view element as the app starts it from app.json ("page": the local page index.html). */
@RunWith(RobolectricTestRunner.class)
public class LRWebViewTest {

	/**
	 * Base URL that local pages are loaded with; the tests also pass it as the page URL in page
	 * events and prefix it to relative links.
	 */
	private static final String TAG = "http://com.obvavia.longrange.baseurl/";
	private Activity mActivity;
	private LRWebView mElement;
	private WebView mWebView;
	/**
	 * Native peer handle: NativeRuntime.set changes the element's model through it, and
	 * NativeRuntime.lastEvent reads the arguments of the last event raised on it.
	 */
	private long mPeer;

	@Before
	public void start() throws Exception {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// Runs before the element is created so the file provider builds its roots from this
		// test's directories.
		PictureRulesTest.resetFileProvider();
		mElement = (LRWebView)Forms.element("page");
		mWebView = mElement.getWebView();
		mPeer = mElement.peer();
	}

	private ShadowWebView web() {
		return shadowOf(mWebView);
	}

	private WebViewClient client() {
		return web().getWebViewClient();
	}

	private JSInterface bridge() {
		// The element registers its bridge under the name "_JSInterface"; tests call its methods
		// directly, as page script would.
		return (JSInterface)web().getJavascriptInterface("_JSInterface");
	}

	private static void idle() {
		// Runs every task already posted to the main looper; needed after clicks and bridge calls
		// whose effects are posted rather than run at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent chosen() {
		// getNextStartedActivity removes the intent from the queue, so each call to chosen
		// consumes one start; if nothing was started the next line throws.
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The page asks for a file of the type; what it is handed lands in the array's first slot. */
	private android.net.Uri[][] chooseFile(String type, boolean capture) {
		// Slot 0 stays null until the element calls back with the chosen URIs.
		android.net.Uri[][] picked = new android.net.Uri[1][];
		// Only the mode, the single accept type and the capture flag carry information here;
		// title, filename hint and intent are null.
		web().getWebChromeClient().onShowFileChooser(mWebView, uris -> picked[0] = uris, new android.webkit.WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[] {type}; }
			public boolean isCaptureEnabled() { return capture; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return null; }
		});
		return picked;
	}

	private void finishLoad(String url) {
		client().onPageStarted(mWebView, url, null);
		client().onPageFinished(mWebView, url);
		// The onload scripts are evaluated from posted work, so they only appear after idling.
		idle();
	}

	@Test
	public void loadsTheLocalPageOfTheModelAndRunsTheScriptsWhenFinished() {
		assertEquals(TAG, web().getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(web().getLastLoadDataWithBaseURL().data.contains("<h1>Start page</h1>"));
		// Set before the page finishes so the element appends it after the bridge script.
		NativeRuntime.set(mPeer, "pageOnLoadScript", "pageScript();");
		finishLoad(TAG);
		assertArrayEquals(new Object[] {TAG}, NativeRuntime.lastEvent(mPeer, "onPageStarted"));
		assertArrayEquals(new Object[] {TAG}, NativeRuntime.lastEvent(mPeer, "onPageFinished"));
		String script = web().getLastEvaluatedJavascript();
		assertTrue(script.startsWith("/* The page side of the web view bridge"));
		assertTrue(script.contains("LONGRANGE._executeOnLongRangeReady({});"));
		// The evaluated script is the bridge source, then the ready call with empty arguments,
		// then the model's onload script last.
		assertTrue(script.endsWith("pageScript();"));
	}

	@Test
	public void relativeLinksAndResourcesOfALocalPageComeFromTheAppFiles() throws Exception {
		// A link under the base URL is handled by the element, which loads page2.html from the app
		// files as data with that base rather than navigating.
		assertTrue(client().shouldOverrideUrlLoading(mWebView, TAG + "page2.html"));
		assertTrue(web().getLastLoadDataWithBaseURL().data.contains("<h1>Second page</h1>"));
		// Resources under the base URL are served from the app files through request interception.
		WebResourceResponse css = client().shouldInterceptRequest(mWebView, request(TAG + "style.css"));
		try (java.io.InputStream in = css.getData()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("font-family"));
		}
		// a file outside the application folder is not served
		assertEquals(null, client().shouldInterceptRequest(mWebView, request("file:///etc/hostname")));
	}

	private static WebResourceRequest request(String url) {
		// Only getUrl matters to the element here; the other answers are fixed defaults and the
		// headers are null.
		return new WebResourceRequest() {
			public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public java.util.Map<String, String> getRequestHeaders() { return null; }
		};
	}

	@Test
	public void loadsAnHtmlStringOrAUrlWithTheModelsCachePolicy() {
		LRWebView element = newElement();
		NativeRuntime.set(element.peer(), "htmlString", "<p>Hi</p>");
		NativeRuntime.set(element.peer(), "cachePolicy", 1);
		// The property change is pushed and the element visualised so the HTML string is actually
		// loaded.
		element.NI_updatePropertyHtmlString("<p>Hi</p>");
		element.visualise();
		ShadowWebView web = shadowOf(element.getWebView());
		assertEquals("<p>Hi</p>", web.getLastLoadDataWithBaseURL().data);
		// A cachePolicy of 1 in the model maps to WebSettings.LOAD_NO_CACHE.
		assertEquals(WebSettings.LOAD_NO_CACHE, element.getWebView().getSettings().getCacheMode());
		// A non-local URL goes straight to loadUrl, and the call reports true.
		assertTrue(element.loadNewPageInWebView("http://127.0.0.1:8080/a.html"));
		assertEquals("http://127.0.0.1:8080/a.html", web.getLastLoadedUrl());
	}

	private LRWebView newElement() {
		LRWebView element = new LRWebView();
		// An element created outside Forms has no peer, so one is made and attached before any
		// property is set on it.
		element.setNativePeer(NativeRuntime.create(element));
		return element;
	}

	@Test
	public void baseUrlOfALocalPageFollowsTheModel() {
		// With the default model, local files are addressed through the appfiles content provider.
		assertEquals("content://com.obvavia.longrange.appfiles/a.png", mElement.getLocalFileUrl("a.png"));
		NativeRuntime.set(mPeer, "localPageBaseUrlModel", 2);
		// Each model change is followed by a page load before the URL is checked.
		mElement.loadNewPageInWebView("page2.html");
		assertEquals("content://com.obvavia.longrange.appfiles/a.png", mElement.getLocalFileUrl("a.png"));
		NativeRuntime.set(mPeer, "localPageBaseUrlModel", 1);
		mElement.loadNewPageInWebView("page2.html");
		// Model 1 gives file URLs into the "app" folder under the files directory.
		String dir = new File(mActivity.getFilesDir(), "app").getPath();
		assertEquals("file://" + dir + "/a.png", mElement.getLocalFileUrl("a.png"));
		// the legacy developers up to schema version 15 use the resource files folder
		long schema = com.obvavia.longrange.NVRuntimeObjectManager.getSchemaDetails(com.obvavia.longrange.Sys.getRuntimeObjectManager());
		NativeRuntime.set(schema, "developerID", "LTDUK0014");
		NativeRuntime.set(schema, "schemaVersion", "2.15");
		NativeRuntime.set(com.obvavia.longrange.Sys.getCacheManager(), "applicationResourceFilesFolderPath", "res/");
		mElement.loadNewPageInWebView("page2.html");
		assertEquals("content://com.obvavia.longrange.appfiles/res/a.png", mElement.getLocalFileUrl("a.png"));
		// Version 2.16 is past the legacy range, so the file URL into the app folder comes back.
		NativeRuntime.set(schema, "schemaVersion", "2.16");
		mElement.loadNewPageInWebView("page2.html");
		assertEquals("file://" + dir + "/a.png", mElement.getLocalFileUrl("a.png"));
		NativeRuntime.set(schema, "developerID", "");
	}

	@Test
	public void localAndNonLocalUrls() {
		// A relative path is local even with a query; an https URL and a tel: link are both
		// non-local.
		assertEquals(WebRuntime.URL_TYPE_LOCAL, WebRuntime.resolveUrlToUrlType("dir/page.html?a=1"));
		assertEquals(WebRuntime.URL_TYPE_NON_LOCAL, WebRuntime.resolveUrlToUrlType("https://127.0.0.1/x"));
		assertEquals(WebRuntime.URL_TYPE_NON_LOCAL, WebRuntime.resolveUrlToUrlType("tel:123"));
		// Non-local URLs resolve unchanged, relative ones to a path under files/app.
		assertEquals("https://127.0.0.1/x", WebRuntime.resolveUrlToAbsoluteUrlOrPath("https://127.0.0.1/x"));
		assertEquals(new File(mActivity.getFilesDir(), "app/dir/page.html").getPath(),
				WebRuntime.resolveUrlToAbsoluteUrlOrPath("dir/page.html"));
	}

	@Test
	public void navigationToolbarShowsTheFeaturesButtonsAndRunsThePagesHandlers() {
		// The toolbar is the first child of the first child of the element's view, and its
		// parent's visibility is what the test checks.
		Toolbar toolbar = (Toolbar)((ViewGroup)((ViewGroup)mElement.view()).getChildAt(0)).getChildAt(0);
		assertEquals(View.VISIBLE, ((View)toolbar.getParent()).getVisibility());
		// Four buttons; the back button is item 0 and the print button item 3.
		assertEquals(4, toolbar.getItems().length);
		toolbar.findViewWithTag(toolbar.getItems()[0]).performClick();
		idle();
		// With custom handlers, back first asks the page's onGoBack and only calls goBackPage when
		// it returns true.
		assertTrue(web().getLastEvaluatedJavascript().contains("if(LONGRANGE.onGoBack())_JSInterface.goBackPage();"));
		// without custom handlers, back goes straight to the web view's history
		NativeRuntime.set(WebRuntime.object("sysCookieManager"), "ignoreCustomNavigationHandlersInWebView", true);
		// History must report a previous page, or goBack would have nothing to do.
		web().setCanGoBack(true);
		toolbar.findViewWithTag(toolbar.getItems()[0]).performClick();
		// The flag is turned back off before the assertion so a failure does not leave it set.
		NativeRuntime.set(WebRuntime.object("sysCookieManager"), "ignoreCustomNavigationHandlersInWebView", false);
		assertEquals(1, web().getGoBackInvocations());
		// emailLink shares through a chooser wrapping ACTION_SEND.
		mElement.emailLink();
		assertEquals(Intent.ACTION_SEND, chosen().getAction());
	}

	@Test
	public void terminalPagesGetTheKeyBarWhoseKeysGoToThePage() {
		// contentMode 1 selects the terminal layout, whose key bar appears once the page starts.
		NativeRuntime.set(mPeer, "contentMode", 1);
		client().onPageStarted(mWebView, TAG, null);
		AxesToolbar keys = find(mElement.view(), AxesToolbar.class);
		assertEquals(View.VISIBLE, keys.getVisibility());
		find(keys, android.widget.Button.class).performClick();
		idle();
		// The first key button posts a script that sends the Enter key to the page.
		assertEquals("$AXES.sendKey({\"key\":\"Enter\"});", web().getLastEvaluatedJavascript());
	}

	@Test
	public void fileChooserReturnsThePickedFile() {
		// Camera and audio permissions are granted so any refusal would come from the element's
		// own choice, not from missing permissions.
		shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		// an image input without the capture attribute lets the user pick a file too
		chooseFile("image/*", false);
		assertEquals(Intent.ACTION_GET_CONTENT, chosen().getAction());
		// A PDF input also opens a chooser wrapping ACTION_GET_CONTENT.
		android.net.Uri[][] picked = chooseFile("application/pdf", false);
		// The chooser intent itself is needed to deliver the result to the matching request.
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(mActivity).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://media/1")));
		idle();
		// The data URI of the result becomes the first picked URI.
		assertEquals("content://media/1", picked[0][0].toString());
	}

	@Test
	public void fileChooserForAnImageGetsThePictureTheCameraWrites() throws Exception {
		shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// An image input with capture set starts the camera directly for a result, not through a
		// chooser.
		android.net.Uri[][] picked = chooseFile("image/*", true);
		Intent camera = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera app must be allowed to write into the output URI.
		assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
		android.net.Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		assertEquals("com.obvavia.longrange.fileprovider", output.getAuthority());
		// Plays the camera by writing the picture into the file-provider URI it was given.
		try (java.io.OutputStream out = mActivity.getContentResolver().openOutputStream(output)) {
			out.write("jpeg".getBytes(StandardCharsets.UTF_8));
		}
		// No data comes back; the element hands the page its own output URI, which now holds the
		// written bytes.
		shadowOf(mActivity).receiveResult(camera, android.app.Activity.RESULT_OK, null);
		idle();
		try (java.io.InputStream in = mActivity.getContentResolver().openInputStream(picked[0][0])) {
			assertEquals("jpeg", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void systemBackKeyGoesToThePageWhenTheElementConsumesIt() {
		// The flag takes effect through posted work, hence the idle before pressing back.
		bridge().setConsumeSysBackButton(true);
		idle();
		mActivity.onBackPressed();
		idle();
		// The element consumes the back press, so the activity keeps running and the page's
		// onGoBack is called instead.
		assertFalse(mActivity.isFinishing());
		assertTrue(web().getLastEvaluatedJavascript().contains("LONGRANGE.onGoBack"));
	}

	@Test
	public void telSmsAndOtherSchemesOpenThroughAChooser() {
		assertTrue(client().shouldOverrideUrlLoading(mWebView, "tel://+44123"));
		Intent dial = chosen();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+44123", dial.getData().toString());
		String[][] sms = {{"sms:+44123", "sms:+44123"}, {"smsto:+44123", "smsto:+44123"}, {"sms://+44123", "sms:+44123"}};
		for (String[] link : sms) {
			client().shouldOverrideUrlLoading(mWebView, link[0]);
			Intent send = chosen();
			assertEquals(Intent.ACTION_SENDTO, send.getAction());
			assertEquals(link[1], send.getData().toString());
		}
		// The lrext prefix is stripped, so the rest of the URL opens outside the app.
		client().shouldOverrideUrlLoading(mWebView, "lrexthttps://127.0.0.1/doc");
		assertEquals("https://127.0.0.1/doc", chosen().getData().toString());
		client().shouldOverrideUrlLoading(mWebView, "ftp://127.0.0.1/f");
		assertEquals("ftp://127.0.0.1/f", chosen().getData().toString());
		// an app link reaches only the activities that a browser may start
		client().shouldOverrideUrlLoading(mWebView, "intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end");
		Intent app = chosen();
		assertEquals("zxing://scan/", app.getData().toString());
		assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
	}

	/** The PDF downloaded from the url and handed to a viewer through the content provider. */
	private String downloaded(String url) throws Exception {
		// Clears older starts so the poll below only sees the viewer for this download.
		shadowOf(mActivity).clearNextStartedActivities();
		// Arguments are URL, user agent, content disposition, MIME type and content length.
		web().getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 8);
		Intent view = null;
		// The download finishes off the main thread, so the loop sleeps and drains the looper up
		// to 100 times, 20 ms apart, about two seconds in all; if nothing starts, view stays null
		// and the next line throws.
		for (int i = 0; i < 100 && view == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			view = shadowOf(mActivity).getNextStartedActivity();
		}
		Intent open = view.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", open.getType());
		assertTrue(open.getData().toString().startsWith("content://com.obvavia.longrange.appfiles/"));
		// Reads the saved copy back through the content provider, decoding the bytes with the
		// default charset.
		return new String(mActivity.getContentResolver().openInputStream(open.getData()).readAllBytes());
	}

	@Test
	public void aDownloadIsSavedAndOpenedThroughTheContentProvider() throws Exception {
		File doc = new File(mActivity.getCacheDir(), "report.pdf");
		java.nio.file.Files.write(doc.toPath(), "%PDF-1.4".getBytes());
		assertEquals("%PDF-1.4", downloaded("file://" + doc.getPath()));
		// over https, from a local server whose certificate is trusted here
		File keys = new File(mActivity.getCacheDir(), "keys.p12");
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
				"-ext", "san=ip:127.0.0.1", "-storepass", "secret", "-keystore", keys.getPath()).start().waitFor();
		// The same store serves as key store and as the source for the trust managers.
		java.security.KeyStore store = java.security.KeyStore.getInstance(keys, "secret".toCharArray());
		javax.net.ssl.KeyManagerFactory km = javax.net.ssl.KeyManagerFactory.getInstance("PKIX");
		km.init(store, "secret".toCharArray());
		javax.net.ssl.TrustManagerFactory tm = javax.net.ssl.TrustManagerFactory.getInstance("PKIX");
		tm.init(store);
		javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
		tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
		// Port 0 asks the system for a free port, read back from getAddress.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/r.pdf", exchange -> {
			// Content length 8 matches the eight bytes written next.
			exchange.sendResponseHeaders(200, 8);
			exchange.getResponseBody().write("%PDF-1.7".getBytes());
			exchange.close();
		});
		server.start();
		javax.net.ssl.SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Default HTTPS connections use the test's context so they accept the server's
		// certificate; the previous factory is restored in finally even if the assertion fails.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		try {
			assertEquals("%PDF-1.7", downloaded("https://127.0.0.1:" + server.getAddress().getPort() + "/r.pdf"));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
			server.stop(0);
		}
	}

	@Test
	public void pageDialogsAreAnswered() {
		// The shadow records whether the result was confirmed or cancelled.
		JsResult result = new JsResult(null);
		web().getWebChromeClient().onJsConfirm(mWebView, "", "Sure?", result);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button cancels the confirm.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(shadowOf(result).wasCancelled());
		String[] typed = new String[1];
		// The callback runs when the prompt result is confirmed and keeps the typed text.
		web().getWebChromeClient().onJsPrompt(mWebView, "", "Name?", "", new android.webkit.JsPromptResult(r -> typed[0] = ((android.webkit.JsPromptResult)r).getStringResult()));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		find(dialog.findViewById(android.R.id.content), android.widget.EditText.class).setText("Ann");
		// The positive button confirms the prompt with the text typed into the dialog's field.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Ann", typed[0]);
		// Slot 0 records proceed, slot 1 records cancel.
		boolean[] ssl = new boolean[2];
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void proceed() { ssl[0] = true; }
			@Override
			public void cancel() { ssl[1] = true; }
		};
		client().onReceivedSslError(mWebView, handler, new SslError(SslError.SSL_EXPIRED, (android.net.http.SslCertificate)null, "https://127.0.0.1/"));
		dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		// The dialog message is chosen by the error type; SSL_EXPIRED gives the expired
		// certificate text.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("The site's security certificate has expired."));
		// The positive button lets the load proceed.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ssl[0]);
	}

	@Test
	public void geolocationIsAllowedWhenPermitted() {
		shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		boolean[] allowed = new boolean[1];
		// With both location permissions granted, the callback is answered before the call
		// returns, with allow true.
		web().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://127.0.0.1",
				(origin, allow, retain) -> allowed[0] = allow);
		assertTrue(allowed[0]);
	}

	@Test
	public void scriptFunctionsRunInThePageAndTheirAnswersReachTheRuntime() {
		// Arguments are the function name, the JSON argument array and a context number that comes
		// back with the answer.
		mElement.NI_executeScriptFunctionAsync("add", "[1,2]", 7);
		idle();
		assertEquals("ObvaviaDeviceBridge.x_executeFunction({\"fn\":\"add\",\"args\":[1,2],\"context\":7});",
				web().getLastEvaluatedJavascript());
		// The context comes back from the page as a string and reaches the runtime event as the
		// long 7.
		bridge().executeFunctionFinished("{\"result\":3}", "7");
		idle();
		assertArrayEquals(new Object[] {7L, "{\"result\":3}"}, NativeRuntime.lastEvent(mPeer, "executeScriptFunctionAsyncFinished"));
		bridge().setUserData("u1");
		assertEquals("u1", bridge().getUserData());
		// scripting data changed before the page finished loading reaches it when it has
		mElement.NI_updatePropertyScriptingData("{}");
		finishLoad(TAG);
		// The scripting-data notice is evaluated after the page-finished scripts, so it is the
		// last one.
		assertTrue(web().getLastEvaluatedJavascript().equals("LONGRANGE._executeOnScriptingDataSet();"));
	}

	@Test
	public void openWindowFollowsTheModelsWindowParameters() {
		// The current URL is the base that relative window URLs resolve against; the encoded space
		// is kept in the result.
		mWebView.loadUrl("http://127.0.0.1:8080/my%20dir/index.html");
		// The "browser" parameter opens the resolved URL outside the app through a chooser.
		bridge().openWindow("{\"url\":\"next.html\",\"params\":\"browser\"}");
		idle();
		assertEquals("http://127.0.0.1:8080/my%20dir/next.html", chosen().getData().toString());
		mWebView.loadUrl("http://127.0.0.1:8080/dir/index.html");
		bridge().openWindow("{\"url\":\"next.html\",\"params\":\"browser\"}");
		idle();
		Intent browser = chosen();
		assertEquals("http://127.0.0.1:8080/dir/next.html", browser.getData().toString());
		// A root-relative URL with target _self resolves against the host and navigates the page
		// itself by script.
		bridge().openWindow("{\"url\":\"/top.html\",\"target\":\"_self\"}");
		idle();
		assertEquals("document.location.href=\"http://127.0.0.1:8080/top.html\";", web().getLastEvaluatedJavascript());
		// The "dialog" parameter opens a dialog with its own web view; with mode winopener, the
		// inner args reach that page as jsArgs.
		bridge().openWindow("{\"url\":\"http://127.0.0.1:8080/w.html\",\"params\":\"dialog\",\"args\":{\"mode\":\"winopener\",\"args\":{\"a\":1}}}");
		idle();
		WebView child = find(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), WebView.class);
		assertEquals("http://127.0.0.1:8080/w.html", shadowOf(child).getLastLoadedUrl());
		shadowOf(child).getWebViewClient().onPageFinished(child, "http://127.0.0.1:8080/w.html");
		idle();
		assertTrue(shadowOf(child).getLastEvaluatedJavascript().contains("LONGRANGE._executeOnLongRangeReady({\"jsArgs\":{\"a\":1}});"));
		// The "fullscreen" parameter adds a web view as the last child of the activity's content
		// root.
		bridge().openWindow("{\"url\":\"http://127.0.0.1:8080/f.html\",\"params\":\"fullscreen\"}");
		idle();
		ViewGroup root = (ViewGroup)((ViewGroup)mActivity.findViewById(android.R.id.content)).getChildAt(0);
		WebView full = find(root.getChildAt(root.getChildCount() - 1), WebView.class);
		assertEquals("http://127.0.0.1:8080/f.html", shadowOf(full).getLastLoadedUrl());
	}

	@Test
	public void printButtonPreviewsThePageAndHandsOverItsPdf() throws Exception {
		Toolbar toolbar = (Toolbar)((ViewGroup)((ViewGroup)mElement.view()).getChildAt(0)).getChildAt(0);
		// Item 3 asks the page for its HTML through a script with a callback.
		toolbar.findViewWithTag(toolbar.getItems()[3]).performClick();
		// The callback receives the HTML as a JSON string literal, and the preview loads it
		// unquoted.
		web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"<html><body>Tall</body></html>\"");
		ViewGroup dialog = (ViewGroup)ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		PrinterView preview = find(dialog, PrinterView.class);
		WebView previewWeb = find(preview, WebView.class);
		assertEquals("<html><body>Tall</body></html>", shadowOf(previewWeb).getLastLoadDataWithBaseURL().data);
		Toolbar buttons = find(dialog, Toolbar.class);
		// The preview toolbar button with key 2 produces the PDF and shares it through a chooser.
		buttons.findViewWithTag(buttons.findItemByKey(2)).performClick();
		idle();
		Intent open = chosen();
		assertEquals("application/pdf", open.getType());
		try (java.io.InputStream in = mActivity.getContentResolver().openInputStream(open.getData())) {
			// the browser lays out no page here, so the PDF has no pages
			assertEquals(0, org.apache.pdfbox.Loader.loadPDF(in.readAllBytes()).getNumberOfPages());
		}
		// Handing over the PDF also closes the preview dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Depth-first search that returns the view itself when it matches, otherwise the first match
	 * in child order, or null when there is none.
	 */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
			T found = find(((ViewGroup)view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}
}
