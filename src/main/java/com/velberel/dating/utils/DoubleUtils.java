/*
 * Plain division; a zero divisor yields Infinity or NaN, never an exception.
 */
package com.velberel.dating.utils;

public class DoubleUtils {

    public static double div(double v1, double v2) {
        return v1 / v2;
    }
}
