package com.obvavia.mobile;

import android.location.Address;

import java.util.Locale;

/**
 * The address of a place. The runtime's form is the Object[] {name, street, house number,
 * postal code, city, district, region, country code, country, address line, latitude, longitude};
 * a part the address lacks is null.
 */
public class GeoPlacemark {
	private final Address mAddress;

	public GeoPlacemark(Address address) {
		mAddress = address;
	}

	public Object[] toObjectArray() {
		Address a = mAddress;
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
			lines.append(i > 0 ? ", " : "").append(a.getAddressLine(i));
		}
		return new Object[] { a.getFeatureName(), a.getThoroughfare(), a.getSubThoroughfare(), a.getPostalCode(),
				a.getLocality(), a.getSubAdminArea(), a.getAdminArea(), a.getCountryCode(), a.getCountryName(),
				lines.length() > 0 ? lines.toString() : null,
				a.hasLatitude() ? a.getLatitude() : null, a.hasLongitude() ? a.getLongitude() : null };
	}

	/** The address that the runtime's form describes (the inverse of toObjectArray). */
	public static Address toAddress(Object[] placemark) {
		Address a = new Address(Locale.getDefault());
		a.setFeatureName((String)placemark[0]);
		a.setThoroughfare((String)placemark[1]);
		a.setSubThoroughfare((String)placemark[2]);
		a.setPostalCode((String)placemark[3]);
		a.setLocality((String)placemark[4]);
		a.setSubAdminArea((String)placemark[5]);
		a.setAdminArea((String)placemark[6]);
		a.setCountryCode((String)placemark[7]);
		a.setCountryName((String)placemark[8]);
		if (placemark[9] != null)
			a.setAddressLine(0, (String)placemark[9]);
		if (placemark[10] != null)
			a.setLatitude((Double)placemark[10]);
		if (placemark[11] != null)
			a.setLongitude((Double)placemark[11]);
		return a;
	}
}
