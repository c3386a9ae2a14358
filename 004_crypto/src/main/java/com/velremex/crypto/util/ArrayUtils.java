package com.velremex.crypto.util;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Reverses the array in place and returns the same array.
     */
    public static int[] reverseArray(int[] array) {
        for (int i = 0, j = array.length - 1; i < j; i++, j--) {
            int tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
        return array;
    }
}
