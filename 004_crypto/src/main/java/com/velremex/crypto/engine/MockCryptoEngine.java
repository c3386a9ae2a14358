/*
 * Implements the engine interface, but only the four Field-based AES methods produce real output.
 * They use a reversible shift: string forms add one to each character behind a "[index-field]:"
 * prefix, and byte forms add one to each byte behind a leading length byte. The decrypt variants
 * strip that marker and subtract one. isReady reports false, and the two key-based AES methods
 * return null. Every other method throws UnsupportedOperationException, so callers can use this
 * class only through the Field-based AES calls.
 */
package com.velremex.crypto.engine;

import com.velremex.crypto.CryptoEngine;
import com.velremex.crypto.CryptoException;
import com.velremex.crypto.CryptoResult;
import com.velremex.crypto.Field;
import com.velremex.crypto.WildCardSearchType;
import com.velremex.crypto.ip.CryptoIPv6;
import com.velremex.crypto.ip.SearchBound;
import com.velremex.util.MapperUtils;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public class MockCryptoEngine implements CryptoEngine {
    @Override
    public String aesEncrypt(String clearText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String aesEncrypt(String clearText, boolean randomize) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String aesDecrypt(String encryptedText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String aesDecrypt(Field field, String encryptedText) {
        // Passes reverse = true, which strips the field prefix and shifts each character back by
        // one.
        return shiftByOne(field, encryptedText,true);
    }

    @Override
    public String aesEncrypt(Field field, String clearText, boolean randomize) {
        // randomize is ignored, so one Field and text always give the same output.
        return shiftByOne(field, clearText,false);
    }

    @Override
    public byte[] aesEncrypt(byte[] clearText, boolean randomize) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] aesEncrypt(Field field, byte[] clearText, boolean randomize) {
        // randomize is ignored here as well; the output is one byte longer than the input.
        return shiftByOne(field, clearText,false);
    }

    @Override
    public byte[] aesDecrypt(byte[] tangledText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] aesDecrypt(Field field, byte[] encrypted) {
        // Reverse mode drops the leading marker byte and shifts each remaining byte back by one.
        return shiftByOne(field, encrypted, true);
    }

    @Override
    public CryptoResult<String, String> encrypt(String clearText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String decrypt(String tangledText, boolean shuffled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CryptoResult<String, String> encrypt(Field field, String clearText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String decrypt(Field field, String tangledText, boolean shuffled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CryptoResult<String, String> strongTangle(String clearText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String strongUntangle(String tangledText, boolean shuffled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CryptoResult<String, String> strongHMacTangle(String clearText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CryptoResult<String, String> strongAESTangle(String clearText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String strongAESUntangle(String tangledText, boolean shuffled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String simpleDigest(String tangledText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] simpleDigest(byte[] tangledText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String simpleDigestBytes(byte[] tangledText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] encryptFor1toNPositions(String clearText, WildCardSearchType searchType, int nthPosition) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String ptNumberToFpe(String plainText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String fpeToPTNumber(String fpe) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String ptAsciiToFpe(String plainText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String fpeToPtAscii(String fpe) {
        throw new UnsupportedOperationException();
    }
    @Override
    public String ptTextToFpe(String plainText) {
        throw new UnsupportedOperationException();
    }
    @Override
    public String fpeToPtText(String fpe) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SearchBound calculateSearchBoundsForCIDR(String cidr) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SearchBound calculateSearchBoundsFor(InetAddress lower, InetAddress upper) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String activeKeyName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isFipsMode() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isErrorState() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String errorCode() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long tangleIPv4(Inet4Address inet4Address) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long tangleInteger(int input) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int untangleInteger(long tangled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SearchBound<Long> searchBoundsInteger(int input) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BigInteger tangleLong(long input) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long untangleLong(BigInteger tangled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SearchBound<BigInteger> searchBoundsLong(long input) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Inet4Address untangleIPv4(long tangled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SearchBound<Long> searchBoundsIPv4(Inet4Address inet4Address) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SearchBound<SearchBound<BigInteger>> searchBoundsIPv6(Inet6Address inet6Address) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CryptoIPv6 tangleIPv6(Inet6Address address) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Inet6Address untangleIPv6(CryptoIPv6 tangled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] shuffle(byte[] orig) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] deShuffle(byte[] shuffled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] shuffleLong(long original) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long deShuffleLong(byte[] shuffled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String tangleIP(InetAddress ip) {
        throw new UnsupportedOperationException();
    }

    @Override
    public InetAddress untangleIP(String base64EncodedByteArray) {
        throw new UnsupportedOperationException();
    }

    /**
     * Round trip example: with index name "idx", field name "name" and input "abc", forward gives
     * "[idx-name]:bcd", and reverse cuts at the first colon and gives "abc" again. It holds only
     * when the index and field names contain no ':'.
     */
    private String shiftByOne(Field field, String input, boolean reverse) {
        if (MapperUtils.isNullOrEmpty(input)) {
            // Null and empty strings come back unchanged in both directions, with no prefix added.
            return input;
        }

        StringBuilder builder = new StringBuilder();
        int shift = 1;
        if (reverse) {
            shift = -1;
            // Strip out the field info
            int index = input.indexOf(":");
            // A reverse input with no colon cannot carry the prefix, so it is rejected with the
            // text and Field in the message.
            if (index < 0) {
                throw new CryptoException("Invalid input. " + input + ", Field:"+field);
            }
            // Everything up to and including the first colon is dropped, and the prefix is not
            // checked against the given Field.
            input = input.substring(index + 1);
        } else {
            builder.append("[");
            builder.append(field.indexName());
            builder.append("-");
            builder.append(field.fieldName());
            builder.append("]");
            builder.append(":");
        }
        for (char c : input.toCharArray()) {
            char newChar = (char) (c + shift);
            builder.append(newChar);
        }
        return builder.toString();
    }

    /**
     * Round trip example: with index name "abc" and input {10, 20}, forward gives {3, 11, 21}, and
     * reverse skips the first byte and gives {10, 20}.
     */
    private byte[] shiftByOne(Field field, byte[] input, boolean reverse) {
        if (input == null) {
            return null;
        }
        int shift = 1;
        byte[] result;
        if (reverse) {
            shift = -1;
            // A zero-length input in reverse mode asks for a length of -1, which throws
            // NegativeArraySizeException.
            result = new byte[input.length - 1];
        } else {
            result = new byte[input.length + 1 ];
            // The marker is the index name's length cast to byte, so lengths above 127 wrap, for
            // example 200 becomes -56; reverse never reads it.
            result[0] = (byte) field.indexName().length();
        }
        // The first byte of the encrypted form holds the field marker
        for (int i = reverse ? 1 : 0; i < input.length;i++) {
            // The index shifts the same way as the value: forward writes input[i] into slot i + 1,
            // and reverse writes input[i] into slot i - 1. Byte overflow wraps, so 127 becomes
            // -128 and comes back as 127.
            result[i + shift] = (byte) (input[i] + shift);
        }
        return result;
    }


    @Override
    public CryptoResult<String, String> strongTangle(Field field, String clearText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String strongUntangle(Field field, String tangledText, boolean shuffled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CryptoResult<String, String> strongHMacTangle(Field field, String clearText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CryptoResult<String, String> strongAESTangle(Field field, String clearText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String strongAESUntangle(Field field, String tangledText, boolean shuffled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String simpleDigest(Field field, String tangledText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] simpleDigest(Field field, byte[] tangledText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String simpleDigestBytes(Field field, byte[] tangledText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isReady() {
        // Always false, whatever calls came before.
        return false;
    }

    @Override
    public String aesEncryptWithKey(byte[] key, String clearText) {
        // Both key-based AES methods return null for any key and text instead of throwing.
        return null;
    }

    @Override
    public String aesDecryptWithKey(byte[] key, String cipherText) {
        return null;
    }
}
