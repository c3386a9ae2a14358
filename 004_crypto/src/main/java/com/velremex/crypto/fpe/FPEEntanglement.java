/*
 * Turns plain strings into same-length format-preserving codes and back, using the cache object's
 * shuffler and one of three ArrayPair tables looked up by class name: ArrayPairNumber for numbers,
 * ArrayPairAscii for ASCII and ArrayPairBMP for general text. Encoding shuffles the characters
 * first and then maps them through the table. Decoding runs the same two steps in the opposite
 * order, so each pt…ToFpe method must be paired with the fpe…ToPt method that uses the same table.
 */
package com.velremex.crypto.fpe;

import com.velremex.crypto.alg.arraypair.ArrayPair;
import com.velremex.crypto.alg.arraypair.ArrayPairAscii;
import com.velremex.crypto.alg.arraypair.ArrayPairBMP;
import com.velremex.crypto.alg.arraypair.ArrayPairNumber;
import com.velremex.crypto.engine.FieldLevelCacheObject;
import com.velremex.crypto.util.CharArray;
import com.velremex.log.Log;

public class FPEEntanglement
{
    private static final Log log = Log.getSecureLogger(FieldLevelCacheObject.class);
    /**
     * Supplies both the shuffler and the map of ArrayPair tables; every method reads them at call
     * time.
     */
    private final FieldLevelCacheObject fieldLevelCacheObject;

    public FPEEntanglement(FieldLevelCacheObject fieldLevelCacheObject)
    {
        this.fieldLevelCacheObject = fieldLevelCacheObject;
    }

    public String ptNumberToFpe(String plainText)
    {
        ArrayPair arrayPairNumber = fieldLevelCacheObject.getArrayPairs().get(ArrayPairNumber.class.getName());

        return plainTextToFpe(plainText, arrayPairNumber);
    }

    public String fpeToPtNumber(String fpe)
    {
        ArrayPair arrayPairNumber = fieldLevelCacheObject.getArrayPairs().get(ArrayPairNumber.class.getName());
        return fpeToPlainText(fpe, arrayPairNumber);
    }

    public String ptAsciiToFpe(String plainText)
    {
        ArrayPair arrayPairAscii = fieldLevelCacheObject.getArrayPairs().get(ArrayPairAscii.class.getName());
        return plainTextToFpe(plainText, arrayPairAscii);
    }

    public String fpeToPtAscii(String fpe)
    {
        ArrayPair arrayPairAscii = fieldLevelCacheObject.getArrayPairs().get(ArrayPairAscii.class.getName());
        return fpeToPlainText(fpe, arrayPairAscii);
    }

    public String ptTextToFpe(String plainText)
    {
        ArrayPair arrayPair = fieldLevelCacheObject.getArrayPairs().get(ArrayPairBMP.class.getName());
        return plainTextToFpe(plainText, arrayPair);
    }

    public String fpeToPtText(String fpe)
    {
        ArrayPair arrayPair = fieldLevelCacheObject.getArrayPairs().get(ArrayPairBMP.class.getName());
        return fpeToPlainText(fpe, arrayPair);
    }


    /**
     * Null gives null. The shuffle works on clearTextChars through the CharArray wrapper, and the
     * next line reads that same array, so the table maps the shuffled characters. The input String
     * stays unchanged because toCharArray gives a fresh array.
     */
    private String plainTextToFpe(String clear, ArrayPair arrayPair)
    {
        if (clear == null)
        {
            return null;
        }
        char[] clearTextChars = clear.toCharArray();
        fieldLevelCacheObject.getShuffler().shuffle(new CharArray(clearTextChars));
        char[] fpeChars = arrayPair.generateFPEquivalent(clearTextChars);
        String fpe = new String(fpeChars);
        if (log.isTraceEnabled())
        {
            log.trace("Plain text {} to FPE {}", clear, fpe);
        }
        return fpe;
    }

    /**
     * Mirrors plainTextToFpe by reversing the table before unshuffling, because encoding shuffled
     * before mapping; swapping these two steps would not restore the input. Null gives null.
     */
    private String fpeToPlainText(String fpe, ArrayPair arrayPair)
    {
        if (fpe == null)
        {
            return null;
        }
        char[] fpeChars = fpe.toCharArray();
        char[] clearTextChars = arrayPair.reverseFPEquivalent(fpeChars);
        fieldLevelCacheObject.getShuffler().unshuffle(new CharArray(clearTextChars));
        String clearText = new String(clearTextChars);
        if (log.isTraceEnabled())
        {
            log.trace("FPE {} to plain text {}", fpe, clearText);
        }
        return clearText;
    }

}
