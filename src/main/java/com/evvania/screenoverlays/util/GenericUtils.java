/*
 * Clamps value into [min, max]; when min > max the result is always max.
 */
package com.evvania.screenoverlays.util;

public class GenericUtils {
    public static float keepValueWithinRange(float value, float min, float max) {
        if (value < min) value = min;
        if (value > max) value = max;
        return value;
    }

}
