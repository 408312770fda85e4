package com.obvavia;

/** Flags kept as bits of an int; a bit is given by its index (0 = lowest). */
public class BitUtil {

	public static boolean isOn(int flags, int bit) {
		return (flags & (1 << bit)) != 0;
	}

	/** The flags with the bit switched on or off. */
	public static int set(boolean on, int flags, int bit) {
		return on ? flags | (1 << bit) : flags & ~(1 << bit);
	}
}
