/*
 * Holds a square grid of ints for one cube face, changed in place by whole-row or whole-column
 * writes, single-cell writes, and quarter or half turns. The constructor keeps the caller's array
 * without copying it, and getRow returns a live row, so callers share the storage; getColumn
 * builds a copy. Every method that takes an index checks it against 0..size−1, except putCell.
 */
package com.velremex.crypto.alg.cube;

import java.util.Arrays;

public class CubeFace {
    private final int[][] contents;
    private final int faceSize;

    /**
     * The size comes from the outer length, so each inner array must be at least that long.
     */
    public CubeFace(int[][] cubeFace) {
        this.contents = cubeFace;
        this.faceSize = cubeFace.length;
    }

    /**
     * Copies values into the existing row array, so the face never shares newValues. Its length
     * must equal the face size: a longer array fails the check, and a shorter one passes it but
     * fails inside arraycopy.
     */
    public void swapRow(int rowNumber, int[] newValues) {
        this.validateRowOrColumnNumber(rowNumber);
        this.validateRowOrColumnNumber(newValues.length - 1);

        System.arraycopy(newValues, 0, this.contents[rowNumber], 0, this.faceSize);
    }

    public void swapColumn(int columnNumber, int[] newValues) {
        this.validateRowOrColumnNumber(columnNumber);
        this.validateRowOrColumnNumber(newValues.length - 1);

        // As with swapRow, a newValues array shorter than the face passes the check but throws
        // ArrayIndexOutOfBoundsException here.
        for(int i = 0; i <= this.faceSize - 1; i++) {
            this.contents[i][columnNumber] = newValues[i];
        }

    }

    /**
     * Returns the stored row itself, so writes to it change the face.
     */
    public int[] getRow(int rowNumber) {
        this.validateRowOrColumnNumber(rowNumber);
        return this.contents[rowNumber];
    }

    public int[] getColumn(int columnNumber) {
        this.validateRowOrColumnNumber(columnNumber);
        int[] column = new int[this.faceSize];

        for(int i = 0; i <= this.faceSize - 1; i++) {
            column[i] = this.contents[i][columnNumber];
        }

        return column;
    }

    public int getCell(int rowNumber, int columnNumber) {
        this.validateRowOrColumnNumber(rowNumber);
        this.validateRowOrColumnNumber(columnNumber);
        return this.contents[rowNumber][columnNumber];
    }

    /**
     * No index check, so bad indexes throw ArrayIndexOutOfBoundsException from the array.
     */
    public void putCell(int rowNumber, int columnNumber, int value) {
        this.contents[rowNumber][columnNumber] = value;
    }

    public void validateRowOrColumnNumber(int input) {
        if(input < 0) {
            throw new IllegalArgumentException("Value Less than zero: " + input + ". Expect value between 0 and " + (this.faceSize - 1));
        } else if(input > this.faceSize - 1) {
            throw new IllegalArgumentException("Value Too Large: " + input + ". Expect value between 0 and " + (this.faceSize - 1));
        }
    }

    /**
     * Rotates ring by ring, cycling four cells at a time: left column from bottom row, bottom row
     * from right column, right column from top row, top row from the saved left cell. For 3×3 with
     * i = 0: (0,0)←(2,0), (2,0)←(2,2), (2,2)←(0,2), (0,2)←old (0,0). The centre cell of an odd
     * size never moves, and size 1 does nothing.
     */
    public void rotateFaceClockwise() {
        int maxIndex = this.faceSize - 1;
        for (int j = 0; j < maxIndex; j++, maxIndex-- ) {
            for( int i = j; i < maxIndex; i++ ) {
                int temp = this.contents[i][j];
                this.contents[i][j] = this.contents[maxIndex][i];
                this.contents[maxIndex][i] = this.contents[maxIndex - i + j][maxIndex];
                this.contents[maxIndex - i + j][maxIndex] = this.contents[j][maxIndex - i + j];
                this.contents[j][maxIndex - i + j] = temp;
            }
        }
    }

    /**
     * Runs the same four-cell cycle as rotateFaceClockwise in the opposite direction.
     */
    public void rotateFaceCounterClockwise() {
        int maxIndex = this.faceSize - 1;
        for (int j = 0; j < maxIndex; j++, maxIndex-- ) {
            for( int i = j; i < maxIndex; i++ ) {
                int temp = this.contents[i][j];
                this.contents[i][j ] = this.contents[j][maxIndex - i + j];
                this.contents[j][maxIndex - i + j] = this.contents[maxIndex - i + j][maxIndex];
                this.contents[maxIndex - i + j][maxIndex] = this.contents[maxIndex][i];
                this.contents[maxIndex][i] = temp;
            }
        }
    }

    /**
     * A half turn swaps opposite cells in pairs; for 3×3 with i = 0 it swaps (0,0) with (2,2) and
     * (0,2) with (2,0).
     */
    public void rotateFaceTwice() {
        int maxIndex = this.faceSize - 1;
        for (int j = 0; j < maxIndex; j++, maxIndex-- ) {
            for( int i = j; i < maxIndex; i++ ) {
                int temp1 = this.contents[i][j];
                int temp2 = this.contents[j][maxIndex - i + j];
                this.contents[i][j] = this.contents[maxIndex - i + j][maxIndex];
                this.contents[j][maxIndex - i + j] = this.contents[maxIndex][i];
                this.contents[maxIndex - i + j][maxIndex] = temp1;
                this.contents[maxIndex][i] = temp2;
            }
        }
    }

    public String toStringWithPadding(String padding) {
        StringBuilder faceAsString = new StringBuilder();
        for(int x = 0; x <= this.faceSize - 1; x++) {
            faceAsString.append(padding).append("{ ");
            for(int y = 0; y <= this.faceSize - 1; y++) {
                faceAsString.append(String.format("%6d ", this.contents[x][ y]));
            }

            faceAsString.append("}").append(System.lineSeparator());
        }

        return faceAsString.toString();
    }

    public String toString() {
        return this.toStringWithPadding("");
    }

    /**
     * Compares grid contents deeply, and hashCode uses the matching deep hash, so equal faces hash
     * alike.
     */
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o != null && this.getClass() == o.getClass()) {
            CubeFace cubeFace = (CubeFace) o;
            return Arrays.deepEquals(this.contents, cubeFace.contents);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Arrays.deepHashCode(this.contents);
    }
}
