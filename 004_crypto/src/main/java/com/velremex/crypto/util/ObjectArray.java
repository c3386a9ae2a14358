/*
 * Index-based view that lets an array be reordered by swapping elements.
 */
package com.velremex.crypto.util;

public interface ObjectArray {

    void swap(int i, int j);

    int size();
}
