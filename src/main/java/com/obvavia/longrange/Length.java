package com.obvavia.longrange;

/** A length given in pixels or as a percentage of a reference length; a value of 0 means "not set". */
public class Length {
	public static final int PIXELS = 0;
	public static final int PERCENT = 1;

	private final int mValue;
	private final int mUnit;

	public Length(int value, int unit) {
		mValue = value;
		mUnit = unit;
	}

	public boolean isZero() {
		return mValue == 0;
	}

	/** The length in pixels; a percentage is taken of the reference length. */
	public int resolve(int reference) {
		return mUnit == PERCENT ? Math.round(reference * mValue / 100f) : mValue;
	}
}
