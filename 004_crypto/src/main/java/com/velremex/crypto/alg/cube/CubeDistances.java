/*
 * Holds a flat int array of (face, x, y) triplets, with position p at indices 3p, 3p+1 and 3p+2.
 * The array may carry extra trailing ints that belong to no triplet. Constructors either allocate
 * the array or keep a caller's array without copying, and toIntArray returns that same array.
 */
package com.velremex.crypto.alg.cube;

import com.velremex.crypto.util.ObjectArray;
import com.velremex.util.AppArgumentException;
import com.velremex.util.ErrorCode;

public class CubeDistances implements ObjectArray {
    /**
     * Upper bound that validRange accepts.
     */
    public static final int MAX_VALUE = 13;

    private final int[] distances;
    /**
     * Counts the ints in the triplet part only; CubeDistances(4, 2) allocates 14 ints, so length
     * is 12, size() is 12 and length() is 4.
     */
    private final int length;

    public CubeDistances (int length) {
        this.distances = new int[ length * 3 ];
        this.length = length * 3;
    }

    public CubeDistances(int length, int extraLength) {
        this.distances = new int[ length * 3 + extraLength ];
        this.length = length * 3;
    }

    public CubeDistances (final int[] distances) {
        this( distances, 0 );
    }

    /**
     * extraLength trailing ints are excluded from length, and the assertion requires the remaining
     * count to be a multiple of 3. With 10 ints and extra 1, 9 passes; with 10 and extra 0, the
     * check fails when assertions are on.
     */
    public CubeDistances( final int[] distances, final int extraLength ) {
        this.distances = distances;
        this.length = distances.length - extraLength;
        assert ( 3.0 * Math.floor( this.length / 3.0 ) == this.length ) : "Data is not a valid triplet";
    }

    public void put (final int position, final int face, final int x, final int y) {
        assertIndex( position );

        this.distances[3 * position] = face;
        this.distances[3 * position + 1] = x;
        this.distances[3 * position + 2] = y;
    }

    public int[] toIntArray () {
        return this.distances;
    }
    /**
     * Copies into new arrays with distances.length / 3 rows; trailing ints that do not fill a
     * triplet are dropped.
     */
    @Deprecated
    public int[][] to2DIntArray () {
        final int distance2D[][] = new int[this.distances.length / 3][3];
        for ( int position = 0; position < this.distances.length / 3; position++ ) {
            distance2D[position][0] = this.distances[ 3 * position ];
            distance2D[position][1] = this.distances[ 3 * position + 1 ];
            distance2D[position][2] = this.distances[ 3 * position + 2 ];
        }
        return distance2D;
    }

    public int getFace(int position) {
        assertIndex( position );
        return this.distances[ 3 * position ];
    }
    public int getX(int position) {
        assertIndex( position );
        return this.distances[ 3 * position + 1 ];
    }
    public int getY(int position) {
        assertIndex( position );
        return this.distances[ 3 * position + 2 ];
    }

    /**
     * The bound is the whole array length divided by 3, rounded down, extra ints included;
     * negative positions are not checked here and fail at the array access.
     */
    private void assertIndex( int position ) {
        if ( position >= this.distances.length / 3 ) {
            throw new AppArgumentException(
                    ErrorCode.ARRAY_INDEX_OUT_OF_BOUNDS,
                    "Index out of bounds. Position: " + position +
                            " >= " + this.distances.length / 3
            );
        }
    }

    public int length() { return this.length / 3; }
    /**
     * Exchanges two single ints at flat indices i and j, not whole triplets.
     */
    public void swap(int i, int j) {
        int tmp = this.distances[j];
        this.distances[j] = this.distances[i];
        this.distances[i] = tmp;
    }
    public int size () { return this.length; }

    /**
     * Accepts 0 through 13 inclusive.
     */
    public static boolean validRange(int i) {
        return ( i >= 0 && i <= MAX_VALUE );
    }
}
