/*
 * Names three horizontal placements; ordinals run left, center, right.
 */
package com.obvavia.drawing;

public enum HorizontalAlignment {
	LEFT, CENTER, RIGHT
}
