package com.obvavia.mobile;

/**
 * A map pin: its id, place and title. The runtime's form of a pin is the Object[]
 * {id, latitude, longitude, title}; the title may be left out.
 */
public class GeoLocation {
	private final String mId;
	private GeoCoordinate mCoordinate;
	private final String mTitle;

	public GeoLocation(String id, GeoCoordinate coordinate, String title) {
		mId = id;
		mCoordinate = coordinate;
		mTitle = title;
	}

	public static GeoLocation fromObjectArray(Object[] pin) {
		String title = pin.length > 3 && pin[3] != null ? pin[3].toString() : null;
		return new GeoLocation(String.valueOf(pin[0]),
				new GeoCoordinate(((Number)pin[1]).doubleValue(), ((Number)pin[2]).doubleValue()), title);
	}

	public Object[] toObjectArray() {
		return new Object[] { mId, mCoordinate.getLatitude(), mCoordinate.getLongitude(), mTitle };
	}

	public String getId() {
		return mId;
	}

	public GeoCoordinate getCoordinate() {
		return mCoordinate;
	}

	public void setCoordinate(GeoCoordinate coordinate) {
		mCoordinate = coordinate;
	}

	public String getTitle() {
		return mTitle;
	}
}
