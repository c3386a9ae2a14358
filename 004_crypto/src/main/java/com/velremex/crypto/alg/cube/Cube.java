/*
 * Models an n-by-n-by-n cube as six square faces. Their cells start numbered 0 to 6n²−1 and are
 * moved by row, column and slice turns. Each turn cycles one line across four faces and, when that
 * line is on an edge, also gives the neighbouring outer face a quarter-turn. While only turns are
 * applied the cells hold a permutation of those numbers: flattenCube inverts it into a
 * value-to-position table, and mapCoordinatesOnCube writes such a table back.
 * generatePrintableCharacters reads the current layout and deals bytes from it face by face.
 */
package com.velremex.crypto.alg.cube;

import com.velremex.crypto.keyword.Lucky13Charset;
import com.velremex.crypto.util.ArrayUtils;
import com.velremex.crypto.util.CodePointArray;
import com.velremex.log.Log;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

public class Cube {
    private static final Log log = Log.getSecureLogger( Cube.class );
    /**
     * Used when the constructor receives a size of zero or less.
     */
    public static final int DEFAULT_CUBE_SIZE = 7;
    public static final int NUM_FACES_ON_CUBE = 6;

    private final int cubeSize;

    private final CubeFace[] faces; //All faces, indexed 0-5 in the order front, right, rear, left, top, bottom
    /**
     * Each named face is the same object as its slot in faces, so a change made through either is
     * seen through both.
     */
    private final CubeFace frontFace;
    private final CubeFace rightFace;
    private final CubeFace rearFace;
    private final CubeFace leftFace;
    private final CubeFace topFace;
    private final CubeFace bottomFace;

    public Cube(int inputCubeSize) {

        this.cubeSize = (inputCubeSize > 0) ? inputCubeSize : Cube.DEFAULT_CUBE_SIZE;

        this.faces = new CubeFace[Cube.NUM_FACES_ON_CUBE];
        // The counter runs on across faces, so face f, row x, column y starts as f·n² + x·n + y;
        // for n = 7, face 1 row 0 column 0 is 49 and the last cell of face 5 is 293.
        int cellValue = 0;
        for(int faceIndex = 0; faceIndex <= Cube.NUM_FACES_ON_CUBE - 1; faceIndex++) {
            int[][] contents = new int[this.cubeSize][this.cubeSize];

            for(int x = 0; x <= this.cubeSize - 1; x++) {
                for(int y = 0; y <= this.cubeSize - 1; y++) {
                    contents[x][y] = cellValue++;
                }
            }
            CubeFace cubeFace = new CubeFace(contents);
            this.faces[faceIndex] = cubeFace;
        }

        this.frontFace  = this.faces[0];
        this.rightFace  = this.faces[1];
        this.rearFace   = this.faces[2];
        this.leftFace   = this.faces[3];
        this.topFace    = this.faces[4];
        this.bottomFace = this.faces[5];
    }

    public int getCubeSize() {
        return this.cubeSize;
    }
    public CubeFace[] getCubeFaces() {
        return this.faces;
    }

    public CubeFace getFrontFace () { return frontFace; };
    public CubeFace getRightFace () { return rightFace; };
    public CubeFace getTopFace () { return topFace; };
    public CubeFace getRearFace () { return rearFace; };
    public CubeFace getLeftFace () { return leftFace; };
    public CubeFace getBottomFace() { return bottomFace; };


    /**
     * Both helpers compare a line index with the outer edges; with n = 1 both are true, so one
     * turn rotates both outer faces.
     */
    private boolean isFirst(int faceIndex) { return (faceIndex == 0); }
    private boolean isLast(int faceIndex) { return (faceIndex == this.cubeSize - 1); }

    /**
     * Shifts one row a face to the right: front takes left's row, left takes rear's, rear takes
     * right's, and right takes the old front row.
     */
    public void rotateRowRight (int row) {
        validateInputForRotation(row);

        //Front face from Left to Right
        int[] tempArray = frontFace.getRow(row).clone();

        frontFace.swapRow(row, leftFace.getRow(row));
        leftFace .swapRow(row, rearFace.getRow(row));
        rearFace .swapRow(row, rightFace.getRow(row));
        rightFace.swapRow(row, tempArray);

        // Turning an edge row also turns the adjacent outer face; the directions here are the
        // opposite of rotateRowLeft's, so the two methods undo each other.
        if ( this.isFirst(row) ) {
            topFace.rotateFaceCounterClockwise();
        }
        if ( this.isLast(row) ) {
            bottomFace.rotateFaceClockwise();
        }
    }

    /**
     * Mirror of rotateRowRight: front takes right's row, right takes rear's, rear takes left's,
     * and left takes the old front row.
     */
    public void rotateRowLeft (int row) {
        validateInputForRotation(row);

        //Front face from Right to Left
        int[] tempArray = frontFace.getRow(row).clone();

        frontFace.swapRow(row, rightFace.getRow(row));
        rightFace.swapRow(row, rearFace.getRow(row));
        rearFace .swapRow(row, leftFace.getRow(row));
        leftFace .swapRow(row, tempArray);

        if ( this.isFirst(row) ) {
            topFace.rotateFaceClockwise();
        }
        if ( this.isLast(row) ) {
            bottomFace.rotateFaceCounterClockwise();
        }
    }

    /**
     * Moves one column upward: front takes bottom's column, bottom takes the rear column reversed,
     * rear takes top's column reversed, and top takes the old front column.
     */
    public void rotateColumnUp (int col) {
        validateInputForRotation(col);

        //Front face from Bottom to Top
        int[] tempArray = frontFace.getColumn(col).clone();

        frontFace     .swapColumn(col, bottomFace.getColumn(col));
        // The rear face is seen from behind, so column col lines up with rear column n−1−col and
        // runs the other way; for n = 7, column 2 pairs with rear column 4.
        bottomFace    .swapColumn(col, ArrayUtils.reverseArray(rearFace.getColumn(this.cubeSize - 1 - col)));
        rearFace      .swapColumn( this.cubeSize - 1 - col, ArrayUtils.reverseArray(topFace.getColumn(col)));
        topFace       .swapColumn(col, tempArray);

        // Column 0 borders the left face and the last column borders the right face, so those
        // faces turn along with the edge columns.
        if ( this.isFirst(col) ) {
            leftFace.rotateFaceCounterClockwise();
        }
        if ( this.isLast(col) ) {
            rightFace.rotateFaceClockwise();
        }
    }

    /**
     * Inverse of rotateColumnUp, with the same mirrored rear column and the opposite turns of the
     * side faces.
     */
    public void rotateColumnDown (int col) {
        validateInputForRotation(col);

        //Front face from Top to Bottom
        int[] tempArray = frontFace.getColumn(col).clone();

        frontFace   .swapColumn(col, topFace.getColumn(col) );
        topFace     .swapColumn(col, ArrayUtils.reverseArray(rearFace.getColumn(this.cubeSize - 1 - col)));
        rearFace    .swapColumn( this.cubeSize - 1 - col, ArrayUtils.reverseArray( bottomFace.getColumn(col) ));
        bottomFace  .swapColumn(col, tempArray);

        if ( this.isFirst(col) ) {
            leftFace.rotateFaceClockwise();
        }
        if ( this.isLast(col) ) {
            rightFace.rotateFaceCounterClockwise();
        }
    }

    /**
     * Turns a layer parallel to the front face; slice 0 touches the front, which turns clockwise,
     * and the last slice touches the rear. The four lines involved are top row n−1−slice, right
     * column slice, bottom row slice and left column n−1−slice; for n = 7 and slice 0 that is top
     * row 6, right column 0, bottom row 0 and left column 6.
     */
    public void rotateSliceClockwise (int slice) {
        validateInputForRotation(slice);

        // The top row is overwritten first and getRow is live, so its values are copied before the
        // cycle starts.
        int[] tempArray = topFace.getRow(this.cubeSize - 1 - slice).clone();

        // Top takes the left column reversed, left takes the bottom row, bottom takes the right
        // column reversed, and right takes the old top row.
        topFace   .swapRow(this.cubeSize - 1 - slice, ArrayUtils.reverseArray( leftFace.getColumn( this.cubeSize - 1 - slice) ));
        leftFace  .swapColumn( this.cubeSize - 1 - slice, bottomFace.getRow(slice) );
        bottomFace.swapRow(slice, ArrayUtils.reverseArray(rightFace.getColumn(slice) ));
        rightFace .swapColumn(slice, tempArray);

        if ( this.isFirst(slice) ) {
            frontFace.rotateFaceClockwise();
        }
        if ( this.isLast(slice) ) {
            rearFace.rotateFaceCounterClockwise();
        }
    }

    /**
     * Reverses rotateSliceClockwise: top takes the right column, right takes the bottom row
     * reversed, bottom takes the left column, and left takes the old top row reversed.
     */
    public void rotateSliceCounterClockwise (int slice) {
        validateInputForRotation(slice);

        // The copy keeps the top row's values after swapRow overwrites that row below.
        int[] tempArray = topFace.getRow(this.cubeSize - 1 - slice).clone();
        ArrayUtils.reverseArray(tempArray);

        topFace   .swapRow(this.cubeSize - 1 - slice, rightFace.getColumn(slice));
        rightFace .swapColumn(slice, ArrayUtils.reverseArray( bottomFace.getRow(slice)) );
        bottomFace.swapRow(slice, leftFace.getColumn( this.cubeSize - 1 - slice));
        leftFace  .swapColumn( this.cubeSize - 1 - slice, tempArray);

        if ( this.isFirst(slice) ) {
            frontFace.rotateFaceCounterClockwise();
        }
        if ( this.isLast(slice) ) {
            rearFace.rotateFaceClockwise();
        }
    }

    /**
     * Builds a table indexed by cell value, where each entry holds {face, row, column} and faces
     * follow the 0–5 order of faces. Values must be distinct and within 0..6n²−1; repeated values
     * overwrite entries and larger ones overflow the table. Example: if value 50 sits on the front
     * face at row 0, column 1, entry 50 is {0, 0, 1}.
     */
    public CoordinateArray flattenCube() {
        int coordinates[][] = new int[this.cubeSize * this.cubeSize * Cube.NUM_FACES_ON_CUBE][3];
        for ( int row = 0; row < this.cubeSize; row++ ) {
            for ( int col = 0; col < this.cubeSize; col++ ) {
                coordinates[frontFace.getCell(row, col)] = new int[]{0, row, col};
                coordinates[rightFace.getCell(row, col)] = new int[]{1, row, col};
                coordinates[rearFace.getCell(row, col)]  = new int[]{2, row, col};
                coordinates[leftFace.getCell(row, col)]  = new int[]{3, row, col};
                coordinates[topFace.getCell(row, col)]   = new int[]{4, row, col};
                coordinates[bottomFace.getCell(row, col)]= new int[]{5, row, col};
            }
        }
        return new CoordinateArray(coordinates);
    }

    /**
     * Writes index i into the cell named by coordinates[i], the inverse of flattenCube, so passing
     * flattenCube's table back restores the same layout. Cells that no entry names keep their old
     * values. putCell does no range check, so a bad position throws ArrayIndexOutOfBoundsException
     * rather than IllegalArgumentException.
     */
    public void mapCoordinatesOnCube (int[][] coordinates) {
        for ( int i = 0; i < coordinates.length; i++ ) {
            this.putValueAt( coordinates[i][0], coordinates[i][1], coordinates[i][2], i );
        }
    }

    /**
     * The face index follows the order of faces; getCell rejects an out-of-range row or column
     * with IllegalArgumentException.
     */
    public int getValueAt( int face, int x, int y) {
        return this.faces[face].getCell(x, y);
    }

    private void putValueAt( int face, int x, int y, int value) {
        this.faces[face].putCell(x,y, value );
    }

    /**
     * Gathers, for each face in row-major order, the cell values Lucky13Charset accepts, then
     * deals them out one face at a time. For example, if face 0 yields a and b, face 1 yields c,
     * and 3 are requested, the result is a, c, b. A request of 0 gives an empty array.
     */
    public CodePointArray generatePrintableCharacters( int numberOfCharacters ) {
        Map<Integer, ArrayDeque<Byte> > map = new HashMap<>();

        for ( int i = 0; i < Cube.NUM_FACES_ON_CUBE; i++ ) {
            for ( int j = 0; j < this.cubeSize; j++ ) {
                for ( int k = 0; k < this.cubeSize; k++ ) {
                    int value = this.faces[i].getCell(j, k);
                    if ( Lucky13Charset.isPreferredPrintableCodePoint(value) ) {
                        // A face's queue is created on its first accepted value, so a face with
                        // none has no map entry.
                        ArrayDeque<Byte> faceValues = map.getOrDefault( i, new ArrayDeque<>() );
                        // The cast keeps only the low 8 bits of the cell value.
                        faceValues.add( (byte) value );
                        map.put( i, faceValues );
                    }
                }
            }
        }
        // The round-robin loop below only ends by filling the array, so without this check a
        // request larger than the total would spin forever once every queue is empty.
        if ( map.values().stream().mapToInt( ArrayDeque::size ).sum() < numberOfCharacters ) {
            throw new IllegalArgumentException( numberOfCharacters + " printable values requested, the cube holds fewer" );
        }
        byte[] l13 = new byte[ numberOfCharacters ];
        Integer counter = 0;
        // Take one printable value from each face in turn
        while ( counter < numberOfCharacters ) {
            for ( int i = 0; i < Cube.NUM_FACES_ON_CUBE; i++ ) {
                // A face with no entry or an empty queue yields null and is skipped for that
                // round.
                Byte next = map.getOrDefault( i, new ArrayDeque<>() ).poll();
                if ( counter >= numberOfCharacters ) {
                    break;
                } else if ( next != null ) {
                    l13[counter++] = next;
                }
            }
        }

        return new CodePointArray( l13 );
    }



    /**
     * These are assertions, active only with -ea; without them an out-of-range index is still
     * rejected by CubeFace's getRow or getColumn with IllegalArgumentException, before any face
     * changes.
     */
    private void validateInputForRotation(int rowOrColumn) {
        assert rowOrColumn >= 0 : "Row/ Column number is too low. " +
                rowOrColumn + ". Must be between 0-" + (this.cubeSize - 1);
        assert rowOrColumn < this.cubeSize : "Row/ Column number is too high. " +
                rowOrColumn + ". Must be between 0-" + (this.cubeSize - 1);
    }


    public void printCubeSpreadOut() {
        Cube.log.trace( this );
    }

    /**
     * Lays out top, then front/right/rear/left side by side, then bottom. Each face row prints a
     * label line with 1-based labels F<face>R<row>C<col>, then a line of values six characters
     * wide.
     */
    public String toString() {
        StringBuilder cubeAsString = new StringBuilder();
        for ( int i = 0; i < this.cubeSize; i++ ) {
            // The lambdas need effectively final captures, so the 1-based row number is held in
            // its own variable and the column counter in an AtomicInteger.
            int finalI = i + 1;

            AtomicInteger j = new AtomicInteger();
            cubeAsString.append("  ");
            IntStream.of( this.topFace.getRow(i) )
                    .forEach( n -> cubeAsString.append( "F5R" + String.valueOf(finalI) +
                            "C" + String.valueOf( j.getAndIncrement() + 1 ) + " " ) );
            cubeAsString.append( "  |" ).append( System.lineSeparator() ).append( "  " );
            IntStream.of( this.topFace.getRow(i) )
                    .forEach( n -> cubeAsString.append( String.format( "%6d ", n ) ) );
            cubeAsString.append( "  |" ).append( System.lineSeparator() );
        }
        cubeAsString.append( "......................................................" ).append( System.lineSeparator() );
        for ( int i = 0; i < this.cubeSize; i++ ) {
            int finalI = i + 1;

            AtomicInteger j = new AtomicInteger();
            cubeAsString.append("  ");
            // The label lambdas ignore the cell value and use only the row's length, so each block
            // prints one label per column whichever face's row is streamed.
            IntStream.of( this.frontFace.getRow(i) )
                    .forEach( n -> cubeAsString.append( "F1R" + String.valueOf(finalI) +
                            "C" + String.valueOf( j.getAndIncrement() + 1 ) + " " ) );
            cubeAsString.append( "  |  ");

            AtomicInteger k = new AtomicInteger();
            IntStream.of( this.frontFace.getRow(i) )
                    .forEach( n -> cubeAsString.append( "F2R" + String.valueOf(finalI) +
                            "C" + String.valueOf( k.getAndIncrement() + 1 ) + " " ) );
            cubeAsString.append( "  |  ");

            AtomicInteger l = new AtomicInteger();
            IntStream.of( this.frontFace.getRow(i) )
                    .forEach( n -> cubeAsString.append( "F3R" + String.valueOf(finalI) +
                            "C" + String.valueOf( l.getAndIncrement() + 1 ) + " " ) );
            cubeAsString.append( "  |  ");

            AtomicInteger m = new AtomicInteger();
            IntStream.of( this.frontFace.getRow(i) )
                    .forEach( n -> cubeAsString.append( "F4R" + String.valueOf(finalI) +
                            "C" + String.valueOf( m.getAndIncrement() + 1 ) + " " ) );
            cubeAsString.append( System.lineSeparator() );

            cubeAsString.append( "  " );
            IntStream.of( this.frontFace.getRow(i) )
                    .forEach( n -> cubeAsString.append( String.format( "%6d ", n ) ) );

            cubeAsString.append( "  |  ");
            IntStream.of( this.rightFace.getRow(i) )
                    .forEach( n -> cubeAsString.append( String.format( "%6d ", n ) ) );

            cubeAsString.append( "  |  ");
            IntStream.of( this.rearFace.getRow(i) )
                    .forEach( n -> cubeAsString.append( String.format( "%6d ", n ) ) );

            cubeAsString.append( "  |  ");
            IntStream.of( this.leftFace.getRow(i) )
                    .forEach( n -> cubeAsString.append( String.format( "%6d ", n ) ) );

            cubeAsString.append( "   " ).append( System.lineSeparator() );
        }
        cubeAsString.append( "......................................................" ).append( System.lineSeparator() );
        for ( int i = 0; i < this.cubeSize; i++ ) {
            int finalI = i + 1;

            AtomicInteger j = new AtomicInteger();
            cubeAsString.append("  ");
            IntStream.of( this.bottomFace.getRow(i) )
                    .forEach( n -> cubeAsString.append( "F6R" + String.valueOf(finalI) +
                            "C" + String.valueOf( j.getAndIncrement() + 1 ) + " " ) );
            cubeAsString.append( "  |" );
            cubeAsString.append( System.lineSeparator() );

            cubeAsString.append( "  " );
            IntStream.of( this.bottomFace.getRow(i) )
                    .forEach( n -> cubeAsString.append( String.format( "%6d ", n ) ) );
            cubeAsString.append( "  |" ).append( System.lineSeparator() );
        }
        cubeAsString.append( "======================================================" ).append( System.lineSeparator() );


        return cubeAsString.toString();
    }

    /**
     * Compares the two cubes face by face with CubeFace.equals; cubes of different sizes differ
     * because their face arrays differ in shape.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Cube otherCube = (Cube) o;

        boolean returnValue = true;
        for ( int i = 0; i < Cube.NUM_FACES_ON_CUBE; i++ ) {
            CubeFace thisCubesFace = this.faces[i];
            CubeFace otherCubeFace = otherCube.faces[i];
            returnValue &= thisCubesFace.equals( otherCubeFace );
        }

        return returnValue;
    }

    @Override
    public int hashCode() {
        int returnValue = 0;
        for ( int i = 0; i < Cube.NUM_FACES_ON_CUBE; i++ ) {
            returnValue += this.faces[i].hashCode();
        }
        return returnValue;
    }
}
