/*
 * Static conversions between UTF-8 text, bytes and unsigned byte values; null input yields an
 * empty array or an empty string rather than an exception.
 */
package com.velremex.crypto.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ByteConverter {

    private ByteConverter(){
        //only static methods
    }

    public static int[] utf8StringToUnsignedInt(String str) {
        return bytesToUnsignedInt(utf8StringToBytes(str));
    }

    public static int[] bytesToUnsignedInt(byte[] bytes) {
        if (bytes==null) {
            return new int[0];
        }
        int[] result=new int[bytes.length];
        // Each byte is widened without sign, so -1 becomes 255 and every value lies in 0 to 255.
        Arrays.setAll(result,i->Byte.toUnsignedInt(bytes[i]));
        return result;
    }

    public static byte[] utf8StringToBytes(String str) {
        if (str==null) {
            return new byte[0];
        }
        return str.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytesToUtf8String(byte[] bytes){
        if (bytes==null){
            return "";
        }
        return new String(bytes,StandardCharsets.UTF_8);
    }

    public static String bytesToUtf8String(byte[] bytes, int offset, int length){
        if (bytes==null){
            return "";
        }
        // An offset or length outside the array makes the String constructor throw
        // IndexOutOfBoundsException.
        return new String(bytes,offset, length, StandardCharsets.UTF_8);
    }
}
