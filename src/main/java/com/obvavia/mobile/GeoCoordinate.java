package com.obvavia.mobile;

/** A place on the earth: latitude and longitude in degrees. */
public class GeoCoordinate {
	private final double mLatitude;
	private final double mLongitude;

	public GeoCoordinate(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
