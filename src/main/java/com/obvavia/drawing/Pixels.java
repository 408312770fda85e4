package com.obvavia.drawing;

import android.util.TypedValue;

import com.obvavia.Application;
import com.obvavia.Log;
import com.obvavia.StringUtil;

public class Pixels
{
	/**
	 * Converts point measurement to pixel measurement
	 * 
	 * @param value the point measurement
	 * @return the corresponding pixel measurement
	 */
	public static float fromPoint(float value) {
		// One point is 1/72 inch, scaled by the horizontal dpi. 72pt at 320 xdpi is 320 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, value, 
				Application.getAppContext().getResources().getDisplayMetrics());	
	}
	
	/**
	 * Converts scale independent pixel measurement to pixel measurement
	 * 
	 * @param value the scale independent measurement
	 * @return the corresponding pixel measurement
	 */
	public static float fromScaleIndependentPixel(float value) {
		// Uses the scaled density, so the result follows the user's font size setting.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, 
				Application.getAppContext().getResources().getDisplayMetrics());
	}
	
	/**
	 * Parse measurement in the format of [number][unit] to pixels.
	 * The possible unit types are:<br>
	 * px (pixel)<br>
	 * sp (scalable pixel)<br>
	 * dip (density independent pixel)<br>
	 * in (inch)<br>
	 * mm (millimeter)<br>
	 * If the size is not given in the string, or if the unit type is not known,
	 * the unit will default to pixels.
	 * 
	 * @param size A string representing the size. E.g.: "100px", "1.5in", "35"
	 * @return The size string converted to pixels, or 0 if parsing fails.
	 */
	public static float parse(String size)
	{
		float pixels = 0;
		int index = -1;
		// Scans from the end for the last digit or '.', and everything after it is the unit. For
		// "12.5mm" the index is 4, the number is "12.5" and the unit is "mm".
		for (int i=size.length() - 1; i>=0; i--)
		{
			char c = size.charAt(i);
			if (Character.isDigit(c) || c=='.')
			{
				// Index represents the string length for the number, so that
				// it is easier to extract it later.
				index = i + 1;
				break;
			}
		}
		// A string with no digit or '.' returns 0 after logging.
		if (index<1)
		{
			Log.log("Pixels.parse", "Unable to parse size string to pixels: " + size);
		}
		else
		{
			String sizeString = size.substring(0, index);
			String units = StringUtil.toLowerInvariant(size.substring(index));
			float measurement;
			try
			{
				measurement = Float.parseFloat(sizeString);
			}
			catch (NumberFormatException e)
			{
				// A prefix that is not a valid float, such as "x5px" or ".", returns 0.
				return 0;
			}
			// UNITS and STRING_UNITS are parallel arrays and must stay in the same order. Units
			// that are not listed, such as "dp" or "pt", fall through to raw pixels.
			final int[] UNITS = new int[] { TypedValue.COMPLEX_UNIT_PX,
					TypedValue.COMPLEX_UNIT_DIP, TypedValue.COMPLEX_UNIT_IN,
					TypedValue.COMPLEX_UNIT_MM, TypedValue.COMPLEX_UNIT_SP };
			final String[] STRING_UNITS = new String[] { "px", "dip", "in", "mm", "sp" };
			// This sentinel cannot collide with any TypedValue unit code.
			int unit = Integer.MIN_VALUE;
			for (int i=0; i<STRING_UNITS.length; i++)
			{
				if (STRING_UNITS[i].equals(units))
				{
					unit = UNITS[i];
					break;
				}
			}
			if (unit==Integer.MIN_VALUE)
			{
				// Unable to determine the measurement unit, assume it is just raw pixels.
				Log.log("Pixels.parse", "Unable to parse measurement with unit "
						+ units + ": " + size);
				pixels = measurement;
			}
			else
			{
				pixels = TypedValue.applyDimension(unit, measurement, Application.getAppContext().
						getResources().getDisplayMetrics());
			}
		}
		return pixels;
	}
}
