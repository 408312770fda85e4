package com.obvavia;

/** Conversion between enum constants and the int values that the native runtime uses for them. */
public class IntEnumUtil {

	/** An enum whose constants have int values of their own. */
	public interface IntEnum {
		int toInt();
	}

	/** The constant of values whose int value is value, or defaultValue when none has it. */
	public static <T extends IntEnum> T toEnumValue(int value, T[] values, T defaultValue) {
		for (T item : values) {
			if (item.toInt() == value)
				return item;
		}
		return defaultValue;
	}
}
