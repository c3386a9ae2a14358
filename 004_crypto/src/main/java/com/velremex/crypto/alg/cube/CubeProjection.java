package com.velremex.crypto.alg.cube;

import com.velremex.log.Log;

import java.util.Arrays;

public class CubeProjection {
    private static final Log log = Log.getSecureLogger(CubeProjection.class);

    int[] key;
    int keyLength;
    Cube cube;
    int[][] flattenedCube;

/**
 * The character set for the plaintext
 * Key and text values may not exceed it
 */
    int CHARACTER_SET_SIZE = 0xFF;

    /** The starting offset for index values of cube **/
    int NORMALIZE_TO_ZERO = 6;


    public CubeProjection(Cube cube, int[] key) {
        this.cube = cube;
        this.flattenedCube = cube.flattenCube().getValue();
        this.key = key;
        this.keyLength = key.length;
    }

    /**
     * Computes the distances with the key starting at offset 0.
     * @param plainText text values to project
     * @return precomputed distances to be used to quickly try to uncover the zashed text
     */
    public CubeDistances getDistanceFromFKFast(int[] plainText){

        return this.getDistanceFromFK(plainText, 0);
    }

    /**
     * Computes the distances with the key starting at offset 0.
     *
     * This allows the caller to specify additional length needed for future  appends to the array
     * @param plainText text values to project
     * @param extraLength expected additional length beyond plaintext
     * @return precomputed distances to be used to quickly try to uncover the zashed text
     */
    public CubeDistances getDistanceFromFKFast(int[] plainText, int extraLength){

        return this.getDistanceFromFK(plainText, 0, extraLength);
    }


    private CubeDistances getDistanceFromFK(int[] text, int k) {
        return getDistanceFromFK(text, k, 0);

    }

    private CubeDistances getDistanceFromFK(int[] text, int k, int extraLength) {

        if(log.isDebugEnabled())
            log.debug("getDistanceFromFK > text: {}, k: {}", Arrays.toString(text), k);

        var distances = new CubeDistances(text.length, extraLength);


        for (int i = 0; i < text.length; i++) {
            int j = (i + k) % this.keyLength;
            assert this.key[j] <= CHARACTER_SET_SIZE  :
                    "key cannot have int values higher than CHARACTER_SET_SIZE (" + CHARACTER_SET_SIZE + ")";
            assert text[i] <= CHARACTER_SET_SIZE :
                    "plain text cannot have int values higher than CHARACTER_SET_SIZE (" + CHARACTER_SET_SIZE + ")";

            distances.put(i,
                    flattenedCube[this.key[j]][0] - flattenedCube[text[i]][0] + NORMALIZE_TO_ZERO,
                    flattenedCube[this.key[j]][1] - flattenedCube[text[i]][1] + NORMALIZE_TO_ZERO,
                    flattenedCube[this.key[j]][2] - flattenedCube[text[i]][2] + NORMALIZE_TO_ZERO);

        }
        return distances;

    }

    public byte[] getPlainTextFromDistance(CubeDistances cubeDistances){
        byte[] plainText = new byte[cubeDistances.length()];
        for( int i=0; i<cubeDistances.length(); i++){
            int j=i % this.keyLength;
            var face = this.flattenedCube[this.key[j]][0] - cubeDistances.getFace(i) + NORMALIZE_TO_ZERO;
            var x = this.flattenedCube[this.key[j]][1] - cubeDistances.getX(i) + NORMALIZE_TO_ZERO;
            var y = this.flattenedCube[this.key[j]][2] - cubeDistances.getY(i) + NORMALIZE_TO_ZERO;
            assert this.key[j] <= CHARACTER_SET_SIZE;
            var value =this.cube.getValueAt(face, x, y) ;
            assert value <= CHARACTER_SET_SIZE;
            plainText[i]=(byte) value;

        }
        return plainText;

    }

    /**
     * To do a wildcard search we need to search over all portions of the key,
     * one search term per key offset.
     *
     * maxSearchTerms prevents that number of search terms from exceeding this value
     * This method will currently not exceed the length of the security key
     *
     * @param searchTerm text values to search for
     * @param maxSearchTerms upper bound on the number of search terms
     * @return the distances of the search term for each key offset
     */


    public CubeDistances[] getSearchTermsForWildcardSearch(int[] searchTerm, int maxSearchTerms) {
        maxSearchTerms = Math.min(this.keyLength, maxSearchTerms);
        var searchTerms = new CubeDistances[maxSearchTerms];
        for (int k=0; k< maxSearchTerms; k++){
            searchTerms[k] = this.getDistanceFromFK(searchTerm, k);

        }
        return searchTerms;
    }

}
