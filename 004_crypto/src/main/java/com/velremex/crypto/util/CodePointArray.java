/*
 * Wraps a non-null byte array holding UTF-8 encoded text so it can be reordered in place through
 * ObjectArray, and decodes the current byte order back to text.
 */
package com.velremex.crypto.util;

import com.velremex.util.AppStateException;
import com.velremex.util.ErrorCode;

public class CodePointArray implements ObjectArray {

    private final byte[] codePoints;

    public CodePointArray(byte[] codePoints) {
        if (codePoints==null) {
            throw new AppStateException(ErrorCode.NULL_VALUE, "The preferredPrintableChar array cannot be null");
        }
        this.codePoints = codePoints;
    }

    /**
     * Returns the wrapped array itself, so it reflects every swap made so far.
     */
    public byte[] getValue(){ return this.codePoints; }

    @Override
    public void swap(int i, int j) {
        byte tmp = codePoints[j];
        codePoints[j] = codePoints[i];
        codePoints[i] = tmp;
    }

    @Override
    public int size() {
        return codePoints.length;
    }

    @Override
    public String toString(){
        return ByteConverter.bytesToUtf8String(codePoints);
    }

    public String toString(int offset, int length){
        return ByteConverter.bytesToUtf8String(codePoints, offset, length);
    }
}
