package com.velremex.crypto.util;

//an array which can contain integers
public class IntArray implements ObjectArray {
    /**
     * Wraps the given array without copying, so swaps show in the caller's array.
     */
    private final int[] array;

    public IntArray(int[] array) {
        this.array = array;
    }

    @Override
    public void swap(int i, int j) {
        int tmp = array[j];
        array[j] = array[i];
        array[i] = tmp;
    }

    @Override
    public int size() {
        return array.length;
    }

    public int[] getValue() {
        return array;
    }
}
