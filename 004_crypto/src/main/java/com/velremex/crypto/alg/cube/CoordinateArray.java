/*
 * Wraps a non-null int[][] without copying it, as Cube.flattenCube produces, so getValue returns
 * that same array. swap exchanges two row references in place, and later reads of getValue show
 * every swap.
 */
package com.velremex.crypto.alg.cube;

import com.velremex.crypto.util.ObjectArray;
import com.velremex.util.AppStateException;
import com.velremex.util.ErrorCode;

public class CoordinateArray implements ObjectArray {
    private final int[][] coordinates;

    public CoordinateArray (int[][] coordinates) {
        if ( coordinates == null ) {
            throw new AppStateException(ErrorCode.NULL_VALUE, "The coordinates array cannot be null");
        }
        this.coordinates = coordinates;
    }

    public int[][] getValue () { return coordinates; }
    public void swap (int i, int j) {
        int tmp[] = coordinates[j];
        coordinates[j] = coordinates[i];
        coordinates[i] = tmp;
    }
    public int size () { return coordinates.length; }
}
