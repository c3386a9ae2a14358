package com.velremex.crypto.keyword;

import com.velremex.crypto.util.CodePointArray;
import com.velremex.util.AppStateException;
import com.velremex.util.ErrorCode;

import java.nio.charset.StandardCharsets;

/**
 * This class creates a custom charset using a 13 symbol alphabet.
 *
 */
public class Lucky13Charset {
    private static final int LENGTH = 13;
    public static final int LOWEST_PRINTABLE_CODE_POINT = 33;
    public static final int HIGHEST_PRINTABLE_CODE_POINT = 126;

    private final byte[] codePoints;
    private final int [] codePointsPositions;

    /**
     * A constructor
     *
     * @param codePoints the code points
     */
    public Lucky13Charset(CodePointArray codePoints) {
        if (codePoints == null) {
            throw new AppStateException(ErrorCode.NULL_VALUE,"The lucky 13 charset cannot be null");
        }
        if (codePoints.size() != LENGTH) {
            throw new AppStateException(ErrorCode.INVALID_LENGTH,
                    "The lucky 13 charset length has to be 13. Found " + codePoints.size());
        }
        // Symbols are held as bytes, one per charset position 0 to 12.
        this.codePoints = codePoints.getValue();
        // Indices 0 to 126 cover printable ASCII. A symbol byte above 126 or negative throws here.
        // A repeated symbol keeps only its last position.
        codePointsPositions = new int [127]; // position of each code point in the charset
        for (int i = 0; i < this.codePoints.length; i++) {
            codePointsPositions[this.codePoints[i]] = i;
        }
    }

    /**
     * Translate a set of distances to character that
     * have been translated to the character set
     * @param coordinates the distances to translate
     */
    public void translate (int [] coordinates) {
        for (int i = 0; i < coordinates.length; i++) {
            // Each coordinate must be in 0 to 12 and is replaced in place by its symbol.
            coordinates[i] = codePoints[coordinates[i]];
        }
    }

    /**
     * Translate code points back to their positions in the charset
     * @param codePoints the code points to untranslate
     */
    public void untranslate(int [] codePoints) {
        for (int i = 0; i< codePoints.length; i++) {
            // Inputs must be below 127. A code point not in the charset maps to 0, the same as the
            // first symbol.
            codePoints[i] = this.codePointsPositions[codePoints[i]];
        }
    }

    @Override
    public String toString () {
        // The symbols are decoded as UTF-8. ASCII symbols give one character each.
        return new String(codePoints, 0, codePoints.length, StandardCharsets.UTF_8);
    }

    /**
     * Check if this is a preferred printable code point
     * @param i the code point
     * @return true if this is a preferred character
     */
    static public boolean isPreferredPrintableCodePoint(int i) {
        // The range 33 to 126 inclusive is printable ASCII without the space.
        if (i < LOWEST_PRINTABLE_CODE_POINT) {
            return false;
        }
        if (i > HIGHEST_PRINTABLE_CODE_POINT) {
            return false;
        }
        return true;
    }

    /**
     * Check if this character is an API supported character.
     * Supported characters include lower, upper case letters,
     * numbers and symbols supported by Restful APIs
     *
     * @param x the candidate character to check
     * @return true if this character has support for use during an API call
     */
    public static boolean isAPIFriendly(int x) {
        // Allowed characters are digits, ASCII letters and $ - : = _.
        return (x >= '0' && x <= '9') ||
                (x >= 'A' && x <= 'Z') ||
                (x >= 'a' && x <= 'z') ||
                (x == '$') || (x == '-') || (x == ':') || (x == '=' || (x == '_'));
    }
}
