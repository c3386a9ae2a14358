/*
 * Reads and writes single bits of a byte array in place, with bit 0 as the least significant bit
 * of byte 0. The constructor keeps the caller's array and toByteArray hands it back, so changes
 * are visible through both; valueOf works on a copy instead.
 */
package com.velremex.crypto.util;

import com.velremex.util.AppArgumentException;
import com.velremex.util.ErrorCode;

public class BitArray {

    private byte[] bytes;

    public BitArray(byte[] bytes) {
        this.bytes = bytes;
        if (this.bytes == null) {
            throw new AppArgumentException(ErrorCode.NULL_VALUE, "NullPointerException. Input argument is null");
        }
    }

    public int size(){
        return bytes.length * 8;
    }

    public void set(int bitIndex, boolean newValue) {
        boolean currentValue = get(bitIndex);
        // set changes a bit only when it differs from the requested value, so the XOR below always
        // flips it to that value.
        if (currentValue == newValue) {
            return;
        }
        if (bitIndex >= size()) {
            throw new AppArgumentException(ErrorCode.ARRAY_INDEX_OUT_OF_BOUNDS, "IndexOutOfBounds. argument " + bitIndex + " is >=" + size());
        }

        // Example: bitIndex 10 gives byte 1, bit 2, so the XOR mask is 0x04.
        int byteLocation = bitIndex / 8;
        int bitLocationInByte = bitIndex % 8;

        byte targetByte = bytes[byteLocation];
        bytes[byteLocation] = (byte)(targetByte ^ (1<<bitLocationInByte));
    }

    public boolean get(int bitIndex) {

            if (bitIndex >= size()) {
                throw new AppArgumentException(ErrorCode.ARRAY_INDEX_OUT_OF_BOUNDS, "IndexOutOfBounds. argument " + bitIndex + " is >=" + size());
            }

            int byteLocation = bitIndex / 8;

            int bitLocationInByte = bitIndex % 8;

            // Shifting right and masking with 1 isolates the bit whatever the sign of the byte.
            return ((bytes[byteLocation] >> bitLocationInByte) & 1) == 1;

    }

    public byte[] toByteArray() {
        return bytes;
    }

    //copies the input so later changes to it don't affect the result
    public static BitArray valueOf(byte[] bytes) {
        if (bytes==null) {
            throw new AppArgumentException(ErrorCode.NULL_VALUE, "NullPointerException. Input argument is null");
        }
        byte[] copy=new byte[bytes.length];
        System.arraycopy(bytes,0,copy,0,bytes.length);
        return new BitArray(copy);
    }
}
