/*
 * Wraps a non-null CubeMove array without copying it; null is rejected with AppStateException and
 * NULL_VALUE. swap exchanges references in place, and getValue returns that same array, so every
 * swap shows through it.
 */
package com.velremex.crypto.alg.cube;

import com.velremex.crypto.util.ObjectArray;
import com.velremex.util.AppStateException;
import com.velremex.util.ErrorCode;

public class CubeMoveArray implements ObjectArray {
    private final CubeMove[] cubeMoves;

    public CubeMoveArray(CubeMove[] cubeMoves) {
        if ( cubeMoves == null ) {
            throw new AppStateException(ErrorCode.NULL_VALUE, "The cube moves array cannot be null");
        }
        this.cubeMoves = cubeMoves;
    }

    public CubeMove[] getValue() { return this.cubeMoves; }

    public void swap(int i, int j) {
        CubeMove tmp = this.cubeMoves[j];
        this.cubeMoves[j] = this.cubeMoves[i];
        this.cubeMoves[i] = tmp;
    }

    public int size () { return this.cubeMoves.length; }
}
