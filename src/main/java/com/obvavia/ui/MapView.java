package com.obvavia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.obvavia.PermissionHelper;
import com.obvavia.longrange.forms.LRMap;
import com.obvavia.mobile.GeoCoordinate;
import com.obvavia.mobile.GeoLocation;
import com.obvavia.mobile.GeoPlacemark;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The app's map view: pins, the current pin, the current location from Android's location
 * service, centring and zoom. Map tiles come from a map service and renderer that are not rebuilt
 * here: the view draws its pins and the current location on a plain background, each in the place
 * that the centre and zoom give it (Web Mercator, a 256 dp world at zoom 0).
 */
public class MapView extends View {

	public interface OnCurrentLocationUpdateListener {
		void onCurrentLocationUpdate(MapView mapView, GeoCoordinate currentLocation);
	}

	private static final float DEFAULT_ZOOM = 15;
	private static final int BACKGROUND_COLOR = 0xFFEAE6DA;
	private static final int PIN_COLOR = 0xFFD32F2F;
	private static final int CURRENT_PIN_COLOR = 0xFF2E7D32;
	private static final int LOCATION_COLOR = 0xFF1E88E5;
	private static final int PIN_RADIUS_DP = 8;
	private static final int TOUCH_RADIUS_DP = 24;
	private static final int FIT_MARGIN_DP = 32;
	private static final int GEOCODE_TIMEOUT_SECONDS = 30;
	private static final int PERMISSION_LOCATION = 3;

	private LRMap mOwner;
	private OnCurrentLocationUpdateListener mListener;
	private int mMinDistance;
	private boolean mEnableModifyPins;
	private boolean mPinsModified;
	private final ArrayList<GeoLocation> mPins = new ArrayList<>();
	private String mCurrentPinId;
	private int mCenterTo;
	private float mZoom = DEFAULT_ZOOM;
	private float mShownZoom = DEFAULT_ZOOM;
	// The centre in Web Mercator units: x and y from 0 to 1 across the world.
	private double mCenterX = 0.5, mCenterY = 0.5;
	private boolean mShowCurrentLocation;
	private Location mCurrentLocation;
	private Location mNotifiedLocation;
	private final LocationListener mLocationListener = this::onLocationChanged;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Geocoder mGeocoder;
	private ViewHandlingTouchEvent.TouchSlopMonitor mTouchSlopMonitor;

	public MapView(Context context) {
		super(context);
		mGeocoder = new Geocoder(context);
		mPaint.setTextSize(12 * density());
	}

	public void setOwner(LRMap owner) {
		mOwner = owner;
	}

	public void setOnCurrentLocationUpdateListener(OnCurrentLocationUpdateListener listener) {
		mListener = listener;
	}

	/** Location changes shorter than this (in metres) are not passed to the listener. */
	public void setMinDistanceForLocationChangeNotification(int meters) {
		mMinDistance = meters;
	}

	public void setEnableModifyPins(boolean enable) {
		mEnableModifyPins = enable;
	}

	public void setCurrentPinId(String pinId) {
		mCurrentPinId = pinId == null || pinId.isEmpty() ? null : pinId;
		invalidate();
	}

	/** One of LRMap's CENTERTO values; the next updateMap centres by it. */
	public void setCenterTo(int centerTo) {
		mCenterTo = centerTo;
	}

	public void setZoom(float zoom) {
		mZoom = zoom;
		updateMap();
	}

	public void setPins(List<GeoLocation> pins) {
		mPins.clear();
		mPins.addAll(pins);
		updateMap();
	}

	/** Shows the current location and follows its updates (asking for the permission first), or stops doing so. */
	public void setShowCurrentLocation(boolean show) {
		if (show == mShowCurrentLocation)
			return;
		mShowCurrentLocation = show;
		if (!show) {
			getContext().getSystemService(LocationManager.class).removeUpdates(mLocationListener);
			invalidate();
			return;
		}
		PermissionHelper permission = PermissionHelper.create(PERMISSION_LOCATION);
		if (permission.checkPermission())
			startLocationUpdates();
		else
			permission.requestPermission(this::startLocationUpdates, null);
	}

	private void startLocationUpdates() {
		if (!mShowCurrentLocation)
			return;
		LocationManager locationManager = getContext().getSystemService(LocationManager.class);
		Location last = null;
		for (String provider : locationManager.getProviders(true)) {
			locationManager.requestLocationUpdates(provider, 0, mMinDistance, mLocationListener, Looper.getMainLooper());
			Location known = locationManager.getLastKnownLocation(provider);
			if (known != null && (last == null || known.getTime() > last.getTime()))
				last = known;
		}
		if (last != null)
			onLocationChanged(last);
	}

	/**
	 * Centres the map as its CENTERTO value says: on the current location, the current pin or all
	 * pins (zooming out so that they fit), or not at all. The default centres on all pins, or on
	 * the current location when there are none. Nothing moves when the place to centre on is unknown.
	 */
	public void updateMap() {
		mShownZoom = mZoom;
		GeoLocation pin;
		switch (mCenterTo) {
		case LRMap.CENTERTO_CURRENTLOCATION:
			centerOnCurrentLocation();
			break;
		case LRMap.CENTERTO_SELECTEDPIN:
			if ((pin = findPin(mCurrentPinId)) != null)
				centerOn(pin.getCoordinate());
			break;
		case LRMap.CENTERTO_ALLPINS:
			centerOnAllPins();
			break;
		case LRMap.CENTERTO_NONE:
			break;
		default:
			if (mPins.isEmpty())
				centerOnCurrentLocation();
			else
				centerOnAllPins();
		}
		invalidate();
	}

	/** Writes pin edits not yet written to the owner's model. */
	public void finaliseEditing() {
		if (!mPinsModified || mOwner == null)
			return;
		mPinsModified = false;
		Object[] pins = new Object[mPins.size()];
		for (int i = 0; i < pins.length; i++)
			pins[i] = mPins.get(i).toObjectArray();
		mOwner.setPinsObjectToModel(pins);
		mOwner.setCurrentPinIDToModel(mCurrentPinId);
	}

	/** Makes the view as new for its next owner: no pins, owner or listener, and no location updates. */
	public void reset() {
		setShowCurrentLocation(false);
		mOwner = null;
		mListener = null;
		mPins.clear();
		mPinsModified = false;
		mEnableModifyPins = false;
		mCurrentPinId = null;
		mCenterTo = LRMap.CENTERTO_DEFAULT;
		mZoom = mShownZoom = DEFAULT_ZOOM;
		mCurrentLocation = mNotifiedLocation = null;
		invalidate();
	}

	/**
	 * The address of the current location through Android's geocoder, or null when no location or
	 * address is known. Addresses found are kept in the runtime's address cache, by place rounded
	 * to about 10 m.
	 */
	public Address getAddressOfCurrentLocation() throws IOException {
		Location location = mCurrentLocation;
		if (location == null)
			return null;
		Object[] key = { Math.round(location.getLatitude() * 1e4) / 1e4, Math.round(location.getLongitude() * 1e4) / 1e4 };
		long cache = LRMap.addressCacheOpen();
		try {
			Object[] placemark = LRMap.addressCacheGet(cache, key);
			if (placemark != null)
				return GeoPlacemark.toAddress(placemark);
			List<Address> addresses = geocode(location.getLatitude(), location.getLongitude());
			if (addresses == null || addresses.isEmpty())
				return null;
			LRMap.addressCachePut(cache, key, new GeoPlacemark(addresses.get(0)).toObjectArray());
			return addresses.get(0);
		} finally {
			LRMap.addressCacheClose(cache);
		}
	}

	/** The geocoder's addresses of the place; from Android 13 its errors come through a listener. */
	@SuppressWarnings("deprecation")
	private List<Address> geocode(double latitude, double longitude) throws IOException {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
			return mGeocoder.getFromLocation(latitude, longitude, 1);
		CompletableFuture<List<Address>> result = new CompletableFuture<>();
		mGeocoder.getFromLocation(latitude, longitude, 1, new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> addresses) {
				result.complete(addresses);
			}

			@Override
			public void onError(String errorMessage) {
				result.completeExceptionally(new IOException(errorMessage));
			}
		});
		try {
			return result.get(GEOCODE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw (IOException)e.getCause();
		} catch (InterruptedException | TimeoutException e) {
			throw new IOException(e);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			mTouchSlopMonitor = new ViewHandlingTouchEvent.TouchSlopMonitor(getContext(), event);
		// Only a tap, an up still within the touch slop of its down, edits the pins; a drag does not.
		if (mEnableModifyPins && event.getActionMasked() == MotionEvent.ACTION_UP
				&& mTouchSlopMonitor != null && mTouchSlopMonitor.isWithinSlop(event))
			tap(event.getX(), event.getY());
		return super.onTouchEvent(event);
	}

	/**
	 * A tap on a pin selects it (or unselects the current pin). A tap elsewhere moves the current
	 * pin there, or adds a pin there and selects it when there is no current pin; a current pin id
	 * that names no pin yet is the new pin's id.
	 */
	private void tap(float x, float y) {
		GeoLocation hit = null;
		float touchRadius = TOUCH_RADIUS_DP * density();
		for (GeoLocation pin : mPins) {
			if (Math.hypot(screenX(pin.getCoordinate()) - x, screenY(pin.getCoordinate()) - y) <= touchRadius)
				hit = pin;
		}
		if (hit != null) {
			mCurrentPinId = hit.getId().equals(mCurrentPinId) ? null : hit.getId();
		} else {
			double worldSize = worldSize();
			double mx = mCenterX + (x - getWidth() / 2f) / worldSize;
			double my = mCenterY + (y - getHeight() / 2f) / worldSize;
			GeoCoordinate place = new GeoCoordinate(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my)))), mx * 360 - 180);
			GeoLocation current = findPin(mCurrentPinId);
			if (current != null) {
				current.setCoordinate(place);
			} else {
				String id = mCurrentPinId;
				for (int i = mPins.size() + 1; id == null; i++)
					id = findPin("pin" + i) == null ? "pin" + i : null;
				mPins.add(new GeoLocation(id, place, null));
				mCurrentPinId = id;
			}
		}
		mPinsModified = true;
		finaliseEditing();
		invalidate();
	}

	private void onLocationChanged(Location location) {
		mCurrentLocation = location;
		if (mNotifiedLocation == null || location.distanceTo(mNotifiedLocation) >= mMinDistance) {
			mNotifiedLocation = location;
			if (mListener != null)
				mListener.onCurrentLocationUpdate(this, new GeoCoordinate(location.getLatitude(), location.getLongitude()));
		}
		updateMap();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMap();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND_COLOR);
		float radius = PIN_RADIUS_DP * density();
		GeoLocation current = findPin(mCurrentPinId);
		for (GeoLocation pin : mPins) {
			if (pin != current)
				drawPin(canvas, pin, PIN_COLOR, radius);
		}
		if (current != null)
			drawPin(canvas, current, CURRENT_PIN_COLOR, radius * 1.25f);
		if (mShowCurrentLocation && mCurrentLocation != null) {
			GeoCoordinate place = new GeoCoordinate(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
			mPaint.setColor(Color.WHITE);
			canvas.drawCircle(screenX(place), screenY(place), radius, mPaint);
			mPaint.setColor(LOCATION_COLOR);
			canvas.drawCircle(screenX(place), screenY(place), radius * 0.75f, mPaint);
		}
	}

	private void drawPin(Canvas canvas, GeoLocation pin, int color, float radius) {
		float x = screenX(pin.getCoordinate()), y = screenY(pin.getCoordinate());
		mPaint.setColor(color);
		canvas.drawCircle(x, y, radius, mPaint);
		if (pin.getTitle() != null) {
			mPaint.setColor(Color.BLACK);
			canvas.drawText(pin.getTitle(), x + radius * 1.5f, y + mPaint.getTextSize() / 3, mPaint);
		}
	}

	private GeoLocation findPin(String id) {
		for (GeoLocation pin : mPins) {
			if (pin.getId().equals(id))
				return pin;
		}
		return null;
	}

	private void centerOnCurrentLocation() {
		if (mCurrentLocation != null)
			centerOn(new GeoCoordinate(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
	}

	private void centerOn(GeoCoordinate place) {
		mCenterX = mercatorX(place);
		mCenterY = mercatorY(place);
	}

	/** Centres on the middle of all pins, zooming out (never in) so that they fit inside a margin. */
	private void centerOnAllPins() {
		if (mPins.isEmpty())
			return;
		double minX = 1, maxX = 0, minY = 1, maxY = 0;
		for (GeoLocation pin : mPins) {
			double x = mercatorX(pin.getCoordinate()), y = mercatorY(pin.getCoordinate());
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
		mCenterX = (minX + maxX) / 2;
		mCenterY = (minY + maxY) / 2;
		float margin = 2 * FIT_MARGIN_DP * density();
		double scale = Math.min((getWidth() - margin) / (maxX - minX), (getHeight() - margin) / (maxY - minY));
		if (getWidth() > margin && getHeight() > margin && scale < worldSize())
			mShownZoom = (float)(Math.log(scale / (256 * density())) / Math.log(2));
	}

	private double worldSize() {
		return 256 * density() * Math.pow(2, mShownZoom);
	}

	private float screenX(GeoCoordinate place) {
		return (float)(getWidth() / 2f + (mercatorX(place) - mCenterX) * worldSize());
	}

	private float screenY(GeoCoordinate place) {
		return (float)(getHeight() / 2f + (mercatorY(place) - mCenterY) * worldSize());
	}

	private static double mercatorX(GeoCoordinate place) {
		return (place.getLongitude() + 180) / 360;
	}

	private static double mercatorY(GeoCoordinate place) {
		double sin = Math.sin(Math.toRadians(place.getLatitude()));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private float density() {
		return getResources().getDisplayMetrics().density;
	}
}
