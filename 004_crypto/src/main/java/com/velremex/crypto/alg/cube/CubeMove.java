/*
 * Pairs a move number with a size; equals and hashCode use both fields. toString prints only the
 * move number, so moves of different sizes can print the same. valueOf asserts 1 ≤ move ≤ size
 * when assertions are on, while the constructor accepts any values.
 */
package com.velremex.crypto.alg.cube;

import java.util.Objects;

public class CubeMove {
    private final int size;
    private final int moveNumber;

    public CubeMove (int size, int move) {
        this.size = size;
        this.moveNumber = move;
    }

    public static CubeMove valueOf( int size, int move ) {
        assert( size > 0 );
        assert( move > 0 );
        assert( move <= size );
        return new CubeMove(size, move);
    }

    public int getMoveNumber() {
        return this.moveNumber;
    }

    public int getSize() { return this.size; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CubeMove cubeMove = (CubeMove) o;
        return (this.size == cubeMove.size)
                && (this.moveNumber == cubeMove.moveNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.size, this.moveNumber);
    }

    @Override
    public String toString() {
        return "" + this.moveNumber;
    }
}
