package com.velremex.crypto.engine;

import com.velremex.crypto.key.Key;
import com.velremex.log.Log;
import com.velremex.util.AppArgumentException;

import java.util.function.BiFunction;

public abstract class AbstractBaseStrongTangler implements KeywordTangler {

    private static final Log log = Log.getLogger(AbstractBaseStrongTangler.class);

    /**
     * Plaintext characters per block, passed as tangleSize.
     */
    protected static final int PLAIN_TEXT_TO_TANGLE_RATIO = 3;  
    
    /**
     * Blocks per fragment, passed as strongFragmentLength.
     */
    protected static final int FRAGMENT_LENGTH = 2;             

    public String doStrong(Key key, String input, int tangleSize, int strongFragmentLength, BiFunction<Key, String, String> cryptoAlgo) {
        // Null or empty input is returned unchanged, without validation.
        if (input == null || input.length() == 0) {
            return input;
        }
        validateParams(key, input, tangleSize, strongFragmentLength);
        log.trace("doStrong: {}", input);
        // Each output entry is a two digit hex length followed by the encrypted fragment.
        StringBuilder builder = new StringBuilder();
        // Example with tangleSize 3, strongFragmentLength 2, input "abcdefghi": i=3 gives "abc",
        // i=6 "abcdef", i=9 "defghi", so fragments overlap by one block. A last, shorter block
        // ends at the input's end: "abcdefgh" ends with "defgh".
        for (int i = tangleSize; i - tangleSize < input.length(); i += tangleSize) {

            // fragment spans up to strongFragmentLength blocks ending at i
            int startIndex = i > tangleSize * strongFragmentLength ? i - (tangleSize * strongFragmentLength) : 0;

            String fragment = input.substring(startIndex, Math.min(i, input.length()));

            String encryptedFragment = cryptoAlgo.apply(key, fragment);
            // Two hex digits hold at most 255; a longer ciphertext gets three digits and
            // doStrongReversal would then misread every following fragment.
            String length = String.format("%02X", encryptedFragment.length());
            builder.append(length);
            builder.append(encryptedFragment);
            log.trace("{} -> {} -> {} -> {}", i, fragment, encryptedFragment, encryptedFragment.length());
        }
        return builder.toString();
    }

    /**
     * Each fragment decrypts to one or two blocks; what follows the blocks it shares with the
     * fragment before is new. Example: "abc", "abcdef", "defghi" yield "abc"+"def"+"ghi".
     */
    public String doStrongReversal(Key key, String input, int tangleSize, int strongFragmentLength, BiFunction<Key, String, String> cryptoAlgo) {
        if (input == null || input.length() == 0) {
            return input;
        }
        validateParams(key, input, tangleSize, strongFragmentLength);
        log.trace("doStrongReversal: {}", input);
        int fragLen = 1;
        // Split into length-prefixed fragments and keep the last block of each decrypted fragment.
        StringBuilder builder = new StringBuilder();
        for (int i = 0, startIndex = 0; startIndex <= input.length() - 1; i++) {
            // fragment length
            int len = Integer.parseInt(input.substring(startIndex, startIndex + 2), 16);
            // Two hex digits cannot exceed 255, so in practice this only rejects a zero length.
            if (len <= 0 || len > 0XFF) {
                throw new AppArgumentException(String.format("fragment length must be between 0 & 255 : %s", input));
            }

            startIndex += 2; // starting position of fragment
            int last = startIndex + len;
            if (last > input.length()) {
                throw new AppArgumentException(String.format("fragment extends beyond input length : %s", input));
            }

            String fragment = input.substring(startIndex, last);
            startIndex = last; // set for next fragment

            String decryptedFragment = cryptoAlgo.apply(key, fragment);

            // The first fragment shares no block, later ones share fragLen - 1 blocks.
            String decryptedOriginal = decryptedFragment.substring((fragLen - 1) * tangleSize);
            builder.append(decryptedOriginal);

            if (fragLen < strongFragmentLength) {
                fragLen++;
            }
            log.trace("{} -> {} -> {}", i, fragment, decryptedOriginal);
        }
        return builder.toString();
    }
    
    /**
     * Checked only when assertions are enabled with -ea; otherwise nothing is validated.
     */
    public void validateParams(Key key, String input, int tangleSize, int strongFragmentLength) {
        assert key != null;
        assert tangleSize > 0;
        assert strongFragmentLength > 0;
    }

}
