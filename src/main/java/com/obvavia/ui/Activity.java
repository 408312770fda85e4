package com.obvavia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obvavia.Application;
import com.obvavia.longrange.NVPrivateUserMenu;
import com.obvavia.longrange.R;
import com.obvavia.longrange.privatemenu.Axes5250EditingViewController;
import com.obvavia.Notification;
import com.obvavia.PermissionHelper;
import com.obvavia.cloudmessagingservices.CloudMessagingServices;
import com.obvavia.longrange.SysBackButtonNotification;
import com.obvavia.longrange.forms.LRContainer;
import com.obvavia.runtime.Forms;

import java.util.ArrayList;

/**
 * The app's main activity. It opens the first form of the app definition through the runtime and
 * shows it; view controllers pushed on it cover the form until they are popped. It tells the app
 * of pause and resume (notifications LnsApplicationPaused, LnsApplicationResumed) and of the back
 * key (LnsSysButtonDown with a SysBackButtonNotification), hands activity results to the listener
 * given with the request, and new intents (e.g. NFC tags) to whoever asked for them.
 */
public class Activity extends android.app.Activity {

	public interface OnActivityCompletedListener {
		void onActivityCompleted(int requestCode, int resultCode, Intent data);
	}

	public interface OnNewIntentListener {
		void onNewIntent(Intent intent);
	}

	private static final int PRIVATE_MENU_GROUP = 8;
	/** Options menu id of "New 5250 Session"; the menu's items follow it. */
	public static final int PRIVATE_MENU_NEW_ID = 800;
	private final SparseArray<OnActivityCompletedListener> mResultListeners = new SparseArray<>();
	private final ArrayList<OnNewIntentListener> mNewIntentListeners = new ArrayList<>();
	private final ArrayList<ViewController> mViewControllers = new ArrayList<>();
	private FrameLayout mRoot;
	private LRContainer mForm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.setMainActivity(this);
		mRoot = new FrameLayout(this);
		setContentView(mRoot);
		mForm = Forms.openFirstForm();
		mRoot.addView(mForm.getOuterView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mRoot.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
			if (oldR - oldL != 0 && (r - l != oldR - oldL || b - t != oldB - oldT))
				mForm.fireOnSizeChange();
		});
		CloudMessagingServices.startServiceIfExist();
		CloudMessagingServices.processMessagingIntentIfExist(this, getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		Notification.post("LnsApplicationResumed", this);
	}

	@Override
	protected void onPause() {
		Notification.post("LnsApplicationPaused", this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		CloudMessagingServices.stop();
		Forms.close(mForm);
		super.onDestroy();
	}

	/** The back key goes to the app first; unhandled, it pops the top view controller, or leaves. */
	@Override
	public void onBackPressed() {
		SysBackButtonNotification notification = new SysBackButtonNotification();
		Notification.post("LnsSysButtonDown", notification);
		if (notification.isHandled())
			return;
		if (!mViewControllers.isEmpty())
			mViewControllers.get(mViewControllers.size() - 1).popViewController();
		else
			super.onBackPressed();
	}

	public void pushViewController(ViewController viewController) {
		mViewControllers.add(viewController);
		mRoot.addView(viewController.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void popViewController(ViewController viewController) {
		if (mViewControllers.remove(viewController))
			viewController.destroy();
	}

	/** Starts an activity whose result goes to the listener. */
	public void startActivityForResult(Intent intent, int requestCode, OnActivityCompletedListener listener) {
		mResultListeners.put(requestCode, listener);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		OnActivityCompletedListener listener = mResultListeners.get(requestCode);
		mResultListeners.remove(requestCode);
		if (listener != null)
			listener.onActivityCompleted(requestCode, resultCode, data);
	}

	public void addOnNewIntentListener(OnNewIntentListener listener) {
		mNewIntentListeners.add(listener);
	}

	public void removeOnNewIntentListener(OnNewIntentListener listener) {
		mNewIntentListeners.remove(listener);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		CloudMessagingServices.processMessagingIntentIfExist(this, intent);
		for (OnNewIntentListener listener : new ArrayList<>(mNewIntentListeners))
			listener.onNewIntent(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionHelper.onRequestPermissionsResult(requestCode, grantResults);
	}

	private MapView mMapView;

	/**
	 * Lends the activity's one map view to the container and returns it. A container that holds it
	 * loses it (reset), and then shows its "single instance only" text.
	 */
	public MapView addMapViewToView(ViewGroup container) {
		if (mMapView == null)
			mMapView = new MapView(this);
		ViewGroup parent = (ViewGroup)mMapView.getParent();
		if (parent != null) {
			mMapView.reset();
			parent.removeView(mMapView);
		}
		container.addView(mMapView);
		return mMapView;
	}

	/** Takes the map view back from the container, if it still holds it. */
	public void releaseMapView(ViewGroup container) {
		if (mMapView != null && mMapView.getParent() == container)
			container.removeView(mMapView);
	}

	// ---- Private menu start: the options menu offers a new 5250 session and lists the
	// private menu's items; choosing one opens its editor.

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.removeGroup(PRIVATE_MENU_GROUP);
		menu.add(PRIVATE_MENU_GROUP, PRIVATE_MENU_NEW_ID, Menu.NONE, R.string.main_privatemenu_cmd_new5250session);
		long[] items = NVPrivateUserMenu.getMenuItems(NVPrivateUserMenu.getPrivateUserMenu());
		for (int i = 0; i < items.length; i++)
			menu.add(PRIVATE_MENU_GROUP, PRIVATE_MENU_NEW_ID + 1 + i, Menu.NONE, (String) NVPrivateUserMenu.getMenuParams(items[i])[1]);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		long privateMenu = NVPrivateUserMenu.getPrivateUserMenu();
		long[] items = NVPrivateUserMenu.getMenuItems(privateMenu);
		int index = item.getItemId() - PRIVATE_MENU_NEW_ID - 1;
		if (index < -1 || index >= items.length)
			return super.onOptionsItemSelected(item);
		if (index < 0)
			new Axes5250EditingViewController(privateMenu, null).showViewControllerAsDialog();
		else
			new Axes5250EditingViewController(items[index], NVPrivateUserMenu.getMenuParams(items[index])).showViewControllerAsDialog();
		return true;
	}
}
