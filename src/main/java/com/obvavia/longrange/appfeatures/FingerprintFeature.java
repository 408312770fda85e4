package com.obvavia.longrange.appfeatures;

/** The fingerprint sign-in feature; only its user description is named in this program. */
public class FingerprintFeature {

	/** A user that signed in with a fingerprint. */
	public static class UserInfo {
	}
}
