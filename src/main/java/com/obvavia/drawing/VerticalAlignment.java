/*
 * Names three vertical placements; ordinals run top, middle, bottom.
 */
package com.obvavia.drawing;

public enum VerticalAlignment {
	TOP, MIDDLE, BOTTOM
}
