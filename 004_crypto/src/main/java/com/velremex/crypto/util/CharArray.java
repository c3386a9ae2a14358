/*
 * Wraps a char array so it can be reordered through ObjectArray; swaps change the caller's array
 * directly.
 */
package com.velremex.crypto.util;

//an array which can contain characters
public class CharArray implements ObjectArray {
    private final char[] array;

    public CharArray(char[] array) {
        this.array = array;
    }


    @Override
    public void swap(int i, int j) {
        char tmp=array[j];
        array[j]=array[i];
        array[i]=tmp;
    }

    @Override
    public int size() {
        return array.length;
    }
}
