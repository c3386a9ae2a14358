/*
 * Alphabet of BMP characters, loaded once at class initialisation from a UTF-16 classpath
 * resource. Each instance shuffles its own clone of that table.
 */
package com.velremex.crypto.alg.arraypair;

import com.velremex.crypto.alg.shuffler.Shuffler;
import com.velremex.util.AppStateException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class ArrayPairBMP extends ArrayPair {
    private static final String BMP_UNICODES_JDK8 = "bmp_unicodes_jdk8.txt";
    private static final char[] VALID_UNICODE = generateValidCode();

    public ArrayPairBMP(final Shuffler shuffler) {
        // The clone is needed because setup shuffles arrayA in place. Without it, every instance
        // would reorder the shared VALID_UNICODE table.
        arrayA = VALID_UNICODE.clone();
        setup(0xFFFF, shuffler);
    }

    private static char[] generateValidCode() {
        try (final InputStream is = ArrayPairBMP.class.getClassLoader().getResourceAsStream(BMP_UNICODES_JDK8);
            final BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_16))) {
            final char[] chars = new char[55304];
            // A read may return fewer characters than asked for, so read until the table is full.
            int count = 0, read;
            while (count < chars.length && (read = br.read(chars, count, chars.length - count)) != -1) {
                count += read;
            }
            // Runs only with assertions enabled. If the stream ends early, the unread trailing
            // slots keep their default zero chars.
            assert chars[55299] == '\uFFEC';
            return chars;
        } catch (IOException e) {
            // A read failure surfaces as AppStateException during class initialisation.
            throw new AppStateException("Unable to load the BMP file for FPE", e);
        }

    }

}
