/*
 * Maps move numbers 1 to 42 to rotations of one cube and applies them to it in place. The
 * constructor builds a read-only table in which each number names a row, slice or column rotation,
 * bound to the given cube, plus the layer index (0 to 6) that the rotation receives. applyMove
 * looks a number up and runs its rotation, and applyMoves does this for each move of an array in
 * order. Every move changes the same cube, which state() returns.
 */
package com.velremex.crypto.alg.cube;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class Size7CubeScrambler {

    /**
     * Keys run 1 to 42, and each entry pairs a display name with a rotation method bound to c and
     * the layer index passed to it.
     */
    private Map<Integer, Pair<Consumer<Integer>, Integer>> moves;
    private Cube c;

    /**
     * This is the minimum cube size we are currently allowing for
     * The move table below addresses 7 rows, slices and columns
     */
    private static int MINIMUM_CUBE_SIZE =7;

    /**
     * Maximum move number that this class allows
     */

    private static int MAXIMUM_ALLOWED_MOVE_NUMBER =42;


    public Size7CubeScrambler(Cube cube) {
        // Checked only when assertions are enabled; the table passes layer indices up to 6, so the
        // cube needs at least seven layers per axis.
        assert cube.getCubeSize()>= MINIMUM_CUBE_SIZE;
        this.c = cube;
        this.moves = new HashMap<>();

        // Each odd number and the even number after it turn the same layer in opposite directions,
        // e.g. 21 calls rotateSliceCounterClockwise(3) and 22 calls rotateSliceClockwise(3).
        this.moves.put(1,new Pair<>("Row 1 (Top) Right",c::rotateRowRight, 0));
        this.moves.put(2,new Pair<>("Row 1 (Top) Left",c::rotateRowLeft, 0));
        this.moves.put(3,new Pair<>("Row 2 Right", c::rotateRowRight, 1));
        this.moves.put(4,new Pair<>("Row 2 Left",c::rotateRowLeft, 1));
        this.moves.put(5,new Pair<>("Row 3 Right",c::rotateRowRight,2));
        this.moves.put(6,new Pair<>("Row 3 Left",c::rotateRowLeft, 2));
        this.moves.put(7,new Pair<>("Row 4 Right", c::rotateRowRight, 3));
        this.moves.put(8,new Pair<>("Row 4 Left", c::rotateRowLeft, 3));
        this.moves.put(9,new Pair<>("Row 5 Right",c::rotateRowRight,4));
        this.moves.put(10,new Pair<>("Row 5 Left", c::rotateRowLeft, 4));
        this.moves.put(11,new Pair<>("Row 6 Right", c::rotateRowRight,5));
        this.moves.put(12,new Pair<>("Row 6 Left", c::rotateRowLeft, 5));
        this.moves.put(13,new Pair<>("Row 7 (Bottom) Right", c::rotateRowRight, 6));
        this.moves.put(14,new Pair<>("Row 7 (Bottom) Left", c::rotateRowLeft, 6));
        this.moves.put(15,new Pair<>("Slice 1 Counter Clockwise", c::rotateSliceCounterClockwise, 0));
        this.moves.put(16,new Pair<>("Slice 1 Clockwise",c::rotateSliceClockwise, 0));
        this.moves.put(17,new Pair<>("Slice 2 Counter Clockwise",c::rotateSliceCounterClockwise, 1));
        this.moves.put(18,new Pair<>("Slice 2 Clockwise", c::rotateSliceClockwise,1));
        this.moves.put(19,new Pair<>("Slice 3 Counter Clockwise", c::rotateSliceCounterClockwise, 2));
        this.moves.put(20,new Pair<>("Slice 3 Clockwise", c::rotateSliceClockwise, 2));
        this.moves.put(21,new Pair<>("Slice 4 Counter Clockwise",c::rotateSliceCounterClockwise,3));
        this.moves.put(22,new Pair<>("Slice 4 Clockwise",c::rotateSliceClockwise, 3));
        this.moves.put(23,new Pair<>("Slice 5 Counter Clockwise", c::rotateSliceCounterClockwise, 4));
        this.moves.put(24,new Pair<>("Slice 5 Clockwise",c::rotateSliceClockwise, 4));
        this.moves.put(25,new Pair<>("Slice 6 Counter Clockwise", c::rotateSliceCounterClockwise, 5));
        this.moves.put(26,new Pair<>("Slice 6 Clockwise", c::rotateSliceClockwise, 5));
        this.moves.put(27,new Pair<>("Slice 7 Counter Clockwise",c::rotateSliceCounterClockwise, 6));
        this.moves.put(28,new Pair<>("Slice 7 Clockwise", c::rotateSliceClockwise, 6));
        // Columns are numbered in reverse: 29 and 30 turn index 6, while 41 and 42 turn index 0.
        this.moves.put(29,new Pair<>("Column 7 Up", c::rotateColumnUp, 6));
        this.moves.put(30,new Pair<>("Column 7 Down",c::rotateColumnDown, 6));
        this.moves.put(31,new Pair<>("Column 6 Up", c::rotateColumnUp, 5));
        this.moves.put(32,new Pair<>("Column 6 Down",c::rotateColumnDown, 5));
        this.moves.put(33,new Pair<>("Column 5 Up", c::rotateColumnUp, 4));
        this.moves.put(34,new Pair<>("Column 5 Down",c::rotateColumnDown, 4));
        this.moves.put(35,new Pair<>("Column 4 Up", c::rotateColumnUp, 3));
        this.moves.put(36,new Pair<>("Column 4 Down",c::rotateColumnDown, 3));
        this.moves.put(37,new Pair<>("Column 3 Up", c::rotateColumnUp, 2));
        this.moves.put(38,new Pair<>("Column 3 Down",c::rotateColumnDown, 2));
        this.moves.put(39,new Pair<>("Column 2 Up", c::rotateColumnUp, 1));
        this.moves.put(40,new Pair<>("Column 2 Down",c::rotateColumnDown, 1));
        this.moves.put(41,new Pair<>("Column 1 Up", c::rotateColumnUp, 0));
        this.moves.put(42,new Pair<>("Column 1 Down",c::rotateColumnDown, 0));
        // Swaps the field for a read-only view, so the table cannot change after construction.
        this.moves = Collections.unmodifiableMap(this.moves);
    }
    public void applyMove(CubeMove cubeMove) {
        // These checks run only with assertions enabled; without them a number outside 1 to 42
        // finds no entry, and the call below throws a NullPointerException.
        assert cubeMove.getMoveNumber() <= MAXIMUM_ALLOWED_MOVE_NUMBER;
        assert cubeMove.getMoveNumber() > 0;
        Pair<Consumer<Integer>, Integer> move = this.moves.get(cubeMove.getMoveNumber());
        move.function.accept(move.argument);
    }

    /**
     * Each move acts on the cube left by the one before it, so the order of the array is part of
     * the result.
     */
    public void applyMoves(CubeMove[] moves){
        for (CubeMove move: moves
        ) {
            this.applyMove(move);
        }
    }

    /**
     * Throws a NullPointerException for a number with no entry in the table.
     */
    public String getMoveName(int i) {
        return this.moves.get(i).name;
    }

    /**
     * Returns the live cube that the moves have changed, not a copy of it.
     */
    Cube state() {
        return c;
    }

    /**
     * Holds three values despite its name: the display name, the rotation to run and the argument
     * to pass to it.
     */
    static class Pair<F, A> {
        String name;
        F function;
        A argument;

        Pair(String name, F function, A argument) {
            this.name = name;
            this.function = function;
            this.argument = argument;
        }
    }
}
