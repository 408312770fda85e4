package com.obvavia;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.obvavia.ui.Activity;

import java.util.concurrent.CountDownLatch;

/**
 * The application state: the main activity and its context, the main thread, unit conversion
 * between dp and pixels, launching other activities and the trace.
 */
public class Application {

	private static Activity sMainActivity;
	private static Context sAppContext;
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	/** Called by the main activity when it is created. */
	public static void setMainActivity(Activity activity) {
		sMainActivity = activity;
		sAppContext = activity.getApplicationContext();
	}

	public static Activity getMainActivity() {
		return sMainActivity;
	}

	public static Context getAppContext() {
		return sAppContext;
	}

	public static int getOSVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static WindowManager getWindowManager() {
		return sMainActivity.getWindowManager();
	}

	public static String getWebViewDataBaseDir() {
		return sAppContext.getDir("webview", Context.MODE_PRIVATE).getPath();
	}

	public static float convertDpToPixel(int dp) {
		return dp * sAppContext.getResources().getDisplayMetrics().density;
	}

	public static float convertPixelToDp(int px) {
		return px / sAppContext.getResources().getDisplayMetrics().density;
	}

	/** Runs now when on the main thread, else posts it; with wait, returns when it has run. */
	public static void runOnMainThread(Runnable runnable, boolean wait) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
			return;
		}
		if (!wait) {
			sMainHandler.post(runnable);
			return;
		}
		CountDownLatch done = new CountDownLatch(1);
		sMainHandler.post(() -> {
			try {
				runnable.run();
			} finally {
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void runOnMainThreadWithDelay(Runnable runnable, long delayMillis) {
		sMainHandler.postDelayed(runnable, delayMillis);
	}

	public static void cancelRunOnMainThread(Runnable runnable) {
		sMainHandler.removeCallbacks(runnable);
	}

	/** Starts the activity from the main thread (now when called there). */
	public static void launchActivity(Intent intent) {
		runOnMainThread(() -> sMainActivity.startActivity(intent), false);
	}

	/** Starts the activity from the main thread; its result goes to the listener. */
	public static void launchActivity(Intent intent, int requestCode, Activity.OnActivityCompletedListener listener) {
		runOnMainThread(() -> sMainActivity.startActivityForResult(intent, requestCode, listener), false);
	}

	public static void trace(String message) {
		android.util.Log.i("trace", message);
	}
}
