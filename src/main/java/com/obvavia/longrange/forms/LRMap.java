/*
 * Wraps a map view that the main activity provides as a form element whose settings live in a
 * native peer. The constructor builds a stack: a linear container holding a fallback message and
 * the attached map view, with a transparent overlay on top that appears when interaction is off
 * and takes every touch. visualise copies pin editing, the current pin and the centering mode from
 * the peer into the map view, the NI_ methods push later property changes, and the set methods
 * write values back to the peer. Each location update starts a reverse lookup of the current
 * address on the main thread, with delayed retries on failure, and the result is written to the
 * peer. dispose cancels any queued lookup, resets the map view and hands it back to the activity.
 */
package com.obvavia.longrange.forms;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvavia.Application;
import com.obvavia.drawing.Size;
import com.obvavia.longrange.R;
import com.obvavia.mobile.GeoCoordinate;
import com.obvavia.mobile.GeoLocation;
import com.obvavia.mobile.GeoPlacemark;
import com.obvavia.runtime.AddressCache;
import com.obvavia.runtime.NativeRuntime;
import com.obvavia.ui.MapView;
import com.obvavia.ui.StackedViewGroup;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewHandlingTouchEvent;

import java.io.IOException;
import java.util.ArrayList;

public class LRMap extends LRElement {

	//CENTERTO values
	public static final int CENTERTO_DEFAULT = 0;
	public static final int CENTERTO_CURRENTLOCATION = 1;
	public static final int CENTERTO_SELECTEDPIN = 2;
	public static final int CENTERTO_ALLPINS = 3;
	public static final int CENTERTO_NONE = 4;

	/**
	 * One shared size that calculatePreferredSize returns whatever specs it is given.
	 */
	private static final Size mPreferredSize = new Size(100,100);

	/**
	 * Delay before a retry after a failed lookup; only the non-immediate path of
	 * postUpdateCurrentAddressRequest uses it.
	 */
	private static final int CURRENTADDRESS_UPDATE_DELAY_MILLIS = 5000;

	private final InternalListener mInternalListener = new InternalListener();

	/**
	 * Gate for every lookup: the runnable does nothing while it is false, and repeated failures
	 * clear it so that retries stop.
	 */
	private boolean mGetAddressOfCurrentLocation;
	/**
	 * True while a delayed lookup is queued, so a second failure doesn't queue another one;
	 * dispose checks it to cancel the queued run.
	 */
	private boolean mUpdateAddressRequestPosted;
	private final UpdateCurrentAddressRunnable mUpdateCurrentAddressRunnable = new UpdateCurrentAddressRunnable();

	/**
	 * Created by the field initialiser, so it exists before the constructor body adds the message
	 * and the map view to it.
	 */
	private Container mContainer = new Container(getContext());
	private StackedViews mStackedViews;
	private View mDummyOverlayView;

	public LRMap() {
		TextView textView = new TextView(getContext());
		// Fallback message; Container shows it only while it is the container's sole child.
		textView.setText(R.string.main_map_error_androidsingleinstanceonly);
		textView.setGravity(Gravity.CENTER);
		mContainer.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// The activity attaches the map view to the container and returns it; dispose gives it
		// back through releaseMapView.
		MapView mapView = getMainActivity().addMapViewToView(mContainer);
		mapView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		mapView.setClickable(true);
		mapView.setOnCurrentLocationUpdateListener(mInternalListener);
		mapView.setMinDistanceForLocationChangeNotification(10);
		mapView.setOwner(this);

		mStackedViews = new StackedViews(getContext());
		mStackedViews.setKeepAllViewsVisible(true);
		// Transparent touch shield over the map: it is hidden while interaction is on, and shown
		// when interaction or the stack is disabled.
		mDummyOverlayView = new View(getContext());
		mDummyOverlayView.setBackgroundColor(Color.TRANSPARENT);
		mDummyOverlayView.setVisibility(View.GONE);
		mDummyOverlayView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ViewHandlingTouchEvent.TouchEventInfo touchEventInfo = new ViewHandlingTouchEvent.TouchEventInfo(v, event);
				// The touch is marked handled only if the inner view is enabled; either way it
				// goes to handleTouchEvent with both axes allowed, and returning true keeps it
				// from the map.
				if (getInnerView().isEnabled()) {
					touchEventInfo.setHandled();
				}
				handleTouchEvent(touchEventInfo, true);
				return true;
			}
		});
		// Order matters: the overlay is added last, so it sits on top of the container.
		mStackedViews.addView(mContainer);
		mStackedViews.addView(mDummyOverlayView);
		setInnerView(mStackedViews);
	}
	
	public void setCurrentPinIDToModel(String currentPinID) {
		_setCurrentPinID(peer(), currentPinID, 1);
	}
	
	public void setPinsObjectToModel(Object[] pins) {
		_setPins(peer(), pins);
	}

	/**
	 * Finds the map view by scanning the container and returns null when none is attached, which
	 * is why every caller checks for null.
	 */
	protected MapView view() {
		Container container = mContainer;
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i) instanceof MapView) {
				return ((MapView)container.getChildAt(i));
			}
		}
		return null;
	}

	@Override
	protected void visualise() {

		MapView mapView = view();
		if (mapView != null) {
			// Pulls the three settings from the peer first, so that the single updateMap call
			// draws with all of them.
			mapView.setEnableModifyPins(_allowModifyPins(peer()));
			mapView.setCurrentPinId(_getCurrentPinID(peer()));
			mapView.setCenterTo(_getCenterTo(peer()));
			mapView.updateMap();
		}
	}
	
	@Override
	public void setInteractionEnabled(boolean allowInteraction) {
		super.setInteractionEnabled(allowInteraction);
		mDummyOverlayView.setVisibility(allowInteraction ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void finaliseEditing() {
		// A map whose view went to a later map has no edits to write.
		MapView mapView = view();
		if (mapView != null) {
			mapView.finaliseEditing();
		}
	}

	@Override
	protected void dispose() {
		// The queued lookup is cancelled first so that it can't run against a map view that has
		// been reset and released.
		if (mUpdateAddressRequestPosted) {
			mUpdateAddressRequestPosted = false;
			Application.cancelRunOnMainThread(mUpdateCurrentAddressRunnable);
		}
		if (view() != null) {
			view().reset();
		}
		getMainActivity().releaseMapView(mContainer);
		super.dispose();
	}

	protected void NI_updatePropertyShowMyLocation(boolean showMyLocation) {
		MapView mapView = view();
		if (mapView != null) {
			mapView.setShowCurrentLocation(showMyLocation);
		}
	}
	
	protected void NI_updatePropertyRetrieveCurrentAddress(boolean retrieveCurrentAddress) {
		// Acts only on a change; switching on with a map attached looks up the address at once
		// instead of waiting for a location update.
		if (mGetAddressOfCurrentLocation != retrieveCurrentAddress) {
			mGetAddressOfCurrentLocation = retrieveCurrentAddress;
			if (retrieveCurrentAddress && view() != null) {
				postUpdateCurrentAddressRequest(true);
			}
		}
	}
	
	protected void NI_updatePropertyZoomLevel(double zoomLevel) {
		MapView mapView = view();
		if (mapView != null) {
			mapView.setZoom((float)zoomLevel);
		}
	}
	
	protected void NI_updatePropertyPins(Object[] pins) {
		MapView mapView = view();
		if (mapView != null) {
			ArrayList<GeoLocation> geoLocations = new ArrayList<GeoLocation>();
			// Each pin is an Object[] turned into a GeoLocation; the built list replaces the map's
			// pins as a whole.
			for (Object pin : pins) {
				geoLocations.add(GeoLocation.fromObjectArray((Object[])pin));
			}
			mapView.setPins(geoLocations);
		}
	}

	/**
	 * Updates the current address now, or schedules a delayed update if none is pending.
	 */
	private void postUpdateCurrentAddressRequest(boolean immediately) {
		// Immediate: any queued run is dropped and the lookup runs on the calling thread.
		// Otherwise one run is queued for 5000 ms later, unless one is already queued.
		if (immediately) {
			Application.cancelRunOnMainThread(mUpdateCurrentAddressRunnable);
			mUpdateCurrentAddressRunnable.run();
		} else if (!mUpdateAddressRequestPosted){
			mUpdateAddressRequestPosted = true;
			Application.runOnMainThreadWithDelay(mUpdateCurrentAddressRunnable, CURRENTADDRESS_UPDATE_DELAY_MILLIS);
		}
	}
	
	@Override
	public Size calculatePreferredSize(int widthSpec, int heightSpec) {
		return mPreferredSize;
	}

	private void _setCurrentPinID(long peer, String currentPinID, int callbackMethod) { NativeRuntime.set(peer, "currentPinID", currentPinID); }
	private void _setPins(long peer, Object[] pins) { NativeRuntime.set(peer, "pins", pins); }

	private String _getCurrentPinID(long handle) { return NativeRuntime.getString(handle, "currentPinID"); }
	private boolean _allowModifyPins(long handle) { return NativeRuntime.getBoolean(handle, "allowModifyPins"); }
	private int _getCenterTo(long handle) { return NativeRuntime.getInt(handle, "centerTo"); }

	private void _updateCurrentAddress(long handle, Object[] address) { NativeRuntime.set(handle, "updateCurrentAddress", address); }

	//* Handle to the open cache - to pass back to the static methods.
	public static long addressCacheOpen() { return AddressCache.open(); }
	//* Retrieve an object from the cache.
	public static Object[] addressCacheGet(long handle, Object[] key) { return AddressCache.get(handle, key); }
	//* Update the cache entry.
	public static void addressCachePut(long handle, Object[] key, Object[] value) { AddressCache.put(handle, key, value); }
	//* Close the cache handle.
	public static void addressCacheClose(long handle) { AddressCache.close(handle); }

	private class Container extends LinearLayout {
		public Container(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Before measuring, the message is shown only when it is the only child, which means
			// no map view is attached, and hidden otherwise.
			TextView textView =  null;
			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i) instanceof TextView) {
					textView = ((TextView)getChildAt(i));
				}
			}
			textView.setVisibility(getChildCount() == 1 ? TextView.VISIBLE : TextView.GONE);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private class StackedViews extends StackedViewGroup {
		public StackedViews(Context context) {
			super(context);
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			// The enabled state drives the overlay only while interaction is on; with interaction
			// off, setInteractionEnabled has already made the overlay visible.
			if (getInteractionEnabled()) {
				mDummyOverlayView.setVisibility(enabled ? View.GONE : View.VISIBLE);
			}
		}
	}

	private class InternalListener implements MapView.OnCurrentLocationUpdateListener {
		@Override
		public void onCurrentLocationUpdate(MapView mapView, GeoCoordinate currentLocation) {
			// Every location change starts an immediate lookup, which replaces any queued retry.
			postUpdateCurrentAddressRequest(true);
		}
	}

	private class UpdateCurrentAddressRunnable implements Runnable {
		@Override
		public void run() {
			if (mGetAddressOfCurrentLocation) {
				mUpdateAddressRequestPosted = false;
				MapView mapView = view();
				// The lookup is skipped when the element is detached or has no map view.
				if (!isDetached() && mapView != null) {
					try {
						Address address = mapView.getAddressOfCurrentLocation();
						// A null address is ignored, with no retry and no change to the failure
						// count.
						if (address != null) {
							GeoPlacemark placemark = new GeoPlacemark(address);
							_updateCurrentAddress(peer(), placemark.toObjectArray());
							mGetCurrentAddressFailedCount = 0;
						} 
					} catch (IOException e) {
						// Failures at counts 0 to 4 each queue a retry 5 seconds later, so the
						// sixth consecutive failure, at count 5, shows a message, resets the count
						// and turns lookups off.
						if (mGetCurrentAddressFailedCount < 5) {
							postUpdateCurrentAddressRequest(false);
							mGetCurrentAddressFailedCount++;
						} else {
							Application.trace("LRMap Failed to get current address after multiple attempts - stop attempting.");
							UIUtil.showMessage(R.string.main_map_error_unabletogetaddress);
							mGetCurrentAddressFailedCount = 0;
							mGetAddressOfCurrentLocation = false;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Consecutive IOException failures; a successful lookup or giving up resets it to 0.
	 */
	private int mGetCurrentAddressFailedCount;

}
