package com.velremex.crypto.keyword;

import com.velremex.crypto.alg.cube.CubeDistances;
import com.velremex.crypto.alg.cube.CubeProjection;
import com.velremex.crypto.engine.FieldLevelCacheObject;
import com.velremex.crypto.util.ByteConverter;
import com.velremex.crypto.util.IntArray;
import com.velremex.log.Log;
import com.velremex.util.AppArgumentException;
import com.velremex.util.ErrorCode;

/**
 * This class entangles plain-text into an api friendly string.
 * The entangled value of the string shares no relation with the
 * plain text implying a successful entanglement. This class
 * can also untangle the data back into plain-text.
 *
 */
public class KeywordEntanglement {
    private static final Log log = Log.getSecureLogger(KeywordEntanglement.class);
    /**
     * The forward projection is asked for SALT_SIZE extra coordinates. The last SALT_SIZE are
     * dropped from the unshuffled string and kept in the shuffled one.
     */
    private static final int SALT_SIZE = 1;
    FieldLevelCacheObject fieldLevelCacheObject;

    public KeywordEntanglement(FieldLevelCacheObject fieldLevelCacheObject) {
        this.fieldLevelCacheObject = fieldLevelCacheObject;
    }

    /**
     * Entangles an input string so that it can be stored with high security
     * in a datastore that permits searching. The search will be accurate for
     * an exact search.
     *
     * @param field     the field
     * @param value the plain-text
     * @return the tangled search string
     */
    public KeywordEntangled entangle(String field, String value) {
        if (field == null) {
            throw new AppArgumentException(ErrorCode.NULL_VALUE, "The field index should not be null");
        }
        if (value == null) {
            throw new AppArgumentException(ErrorCode.NULL_VALUE, "The value to tangle should not be null");
        }

        int[] valueAsUnsignedInt = ByteConverter.utf8StringToUnsignedInt(value);

        Lucky13Charset l13Charset = fieldLevelCacheObject.getLucky13Charset();
        CubeProjection cubeProjection = fieldLevelCacheObject.getCubeProjection();

        int[] coordinates = cubeProjection.getDistanceFromFKFast(valueAsUnsignedInt, SALT_SIZE).toIntArray();
        // translate rewrites the array in place, so forward must be built before the array is
        // reused below.
        l13Charset.translate(coordinates);
        String forward = new String(coordinates, 0, coordinates.length - SALT_SIZE);
        // StringBuilder.reverse keeps surrogate pairs together, so characters outside the BMP
        // survive reversal.
        String reverseFieldValue = new StringBuilder(value).reverse().toString();
        int[] reverseValueAsCodePoints = ByteConverter.utf8StringToUnsignedInt(reverseFieldValue);
        // The reverse projection takes no salt size, and its string keeps the full length.
        int[] reverseCoordinates  = cubeProjection.getDistanceFromFKFast(reverseValueAsCodePoints).toIntArray();
        l13Charset.translate(reverseCoordinates);
        String reverse = new String(reverseCoordinates, 0, reverseCoordinates.length );


        // This restores charset positions 0 to 12. The shuffled string is built from these
        // positions, not charset symbols, which is why untangle skips untranslate on the shuffled
        // path.
        l13Charset.untranslate(coordinates);
        fieldLevelCacheObject.getRandomizedShuffler().shuffle(new IntArray(coordinates));
        String shuffled = new String(coordinates, 0, coordinates.length);



        KeywordEntangled tangled = new KeywordEntangled(forward, shuffled, reverse);
        // The guard avoids building the toString text when trace is off.
        if (log.isTraceEnabled()) {
            log.trace("(tangle) tangled: {}", tangled.toString());
        }

        return tangled;
    }

    /**
     * Untangle an input string tangled using this class.
     *
     * @param field      the field
     * @param tangledValue the tangled string
     * @param wasShuffled  search term was shuffled
     * @return plain text
     */
    public String untangle(String field, String tangledValue, boolean wasShuffled) {
        if (field == null) {
            throw new AppArgumentException(ErrorCode.NULL_VALUE, "The field index should not be null");
        }
        if (tangledValue == null) {
            throw new AppArgumentException(ErrorCode.NULL_VALUE, "The value to untangle should not be null");
        }
        if (log.isTraceEnabled()) {
            log.trace("(untangle) tangled value {} with shuffled {}", tangledValue, wasShuffled);
        }

        Lucky13Charset l13Charset = fieldLevelCacheObject.getLucky13Charset();
        int[] coordinates  = ByteConverter.utf8StringToUnsignedInt(tangledValue);
        CubeDistances cubeDistances;
        // A shuffled value holds raw positions including the salt coordinates, so it is only
        // unshuffled and read with SALT_SIZE. An unshuffled value holds charset symbols without
        // salt, so it is untranslated and read at full length.
        if (wasShuffled) {
            fieldLevelCacheObject.getRandomizedShuffler().unshuffle(new IntArray(coordinates));
            cubeDistances = new CubeDistances(coordinates, SALT_SIZE);
        } else {
            l13Charset.untranslate(coordinates); // decode
            cubeDistances = new CubeDistances(coordinates); // full length
        }

        byte[] plainText = fieldLevelCacheObject.getCubeProjection().getPlainTextFromDistance(cubeDistances);
        return ByteConverter.bytesToUtf8String(plainText);
    }

    /**
     * Get the search terms for search using an entangled character set.
     *
     * @param field         the field
     * @param searchTerm  the plain-text search string
     * @param maxSearchTerms the max search terms
     * @return the tangled search terms
     */
    public String[] entangledSearchTerms(String field, String searchTerm, int maxSearchTerms) {
        if (field == null) {
            throw new AppArgumentException(ErrorCode.NULL_VALUE, "The field index should not be null");
        }
        if (searchTerm == null) {
            throw new AppArgumentException(ErrorCode.NULL_VALUE, "The search term should not be null");
        }
        if (log.isTraceEnabled()) {
            log.trace("(search terms) tangled search term: {}", searchTerm);
        }
        int[] searchTermAsIntArray = ByteConverter.utf8StringToUnsignedInt(searchTerm);
        CubeDistances[] cdsParts = fieldLevelCacheObject.getCubeProjection().getSearchTermsForWildcardSearch(searchTermAsIntArray, maxSearchTerms);
        // The array holds at least maxSearchTerms slots. Missing slots repeat earlier terms from
        // the start: with 2 parts and a max of 5 the result is t0, t1, t0, t1, t0. With zero parts
        // the slots stay null.
        String[] tangledSearchTerms = new String[Math.max(cdsParts.length, maxSearchTerms)];
        for (int i = 0; i < cdsParts.length; i++) {
            int[] coordinates = cdsParts[i].toIntArray();
            fieldLevelCacheObject.getLucky13Charset().translate(coordinates);
            tangledSearchTerms[i] = new String(coordinates, 0, coordinates.length);
        }
        int i = 0;
        for (int k = cdsParts.length; k < maxSearchTerms; k++) {
            tangledSearchTerms[k] = tangledSearchTerms[i++];
        }
        return tangledSearchTerms;
    }
}
