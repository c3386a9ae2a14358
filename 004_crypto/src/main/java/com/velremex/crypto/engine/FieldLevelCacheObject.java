/*
 * Holds the per-field parts a tangler uses as final references set once: the derived key,
 * shufflers, cube projection, charset, cube moves and named array pairs. Instances come only from
 * the nested Builder, whose build() hands the builder's current references to the private
 * constructor. Nothing is validated, so any part not set stays null. Setter calls made after
 * build() do not affect objects already built.
 */
package com.velremex.crypto.engine;

import com.velremex.crypto.alg.arraypair.ArrayPair;
import com.velremex.crypto.alg.cube.CubeMoveArray;
import com.velremex.crypto.alg.cube.CubeProjection;
import com.velremex.crypto.alg.shuffler.Shuffler;
import com.velremex.crypto.key.Key;
import com.velremex.crypto.keyword.Lucky13Charset;
import com.velremex.log.Log;

import java.util.Arrays;
import java.util.Map;

public class FieldLevelCacheObject {

    private static final Log log = Log.getSecureLogger(FieldLevelCacheObject.class);

    private final String field;
    private final Key derivedKey;
    private final Shuffler shuffler;
    private final CubeProjection cubeProjection;
    private final Lucky13Charset lucky13Charset;
    private final CubeMoveArray cubeMoves;
    /**
     * This is the map passed to setArrayPairs, not a copy, so changes made through the getter or
     * through the caller's reference are shared; the factory keys it by ArrayPair class names.
     */
    private final Map<String, ArrayPair> arrayPairs;
    /**
     * In the factory this is a ShufflerChain of a key-driven RandomizedShuffler followed by the
     * Fisher-Yates shuffler.
     */
    private final Shuffler randomizedShuffler;
    

    public Key getDerivedKey() {
        return derivedKey;
    }

    public Shuffler getShuffler() {
        return shuffler;
    }

    public CubeProjection getCubeProjection() {
        return cubeProjection;
    }

    public Lucky13Charset getLucky13Charset() {
        return lucky13Charset;
    }

    public CubeMoveArray getCubeMoves() {
        return cubeMoves;
    }

    public Map<String, ArrayPair> getArrayPairs() {
        return arrayPairs;
    }

    public Shuffler getRandomizedShuffler() {
        return randomizedShuffler;
    }
    
    /**
     * Private, so build() is the only way in; each field takes the builder's reference as it is at
     * that moment.
     */
    private FieldLevelCacheObject(Builder builder) {
        this.field = builder.field;
        this.derivedKey = builder.derivedKey;
        this.shuffler = builder.shuffler;
        this.cubeProjection = builder.cubeProjection;
        this.lucky13Charset = builder.lucky13Charset;
        this.cubeMoves = builder.cubeMoves;
        this.arrayPairs = builder.arrayPairs;
        this.randomizedShuffler = builder.randomizedShuffler;
    }

    /**
     * Package-private, so only this package can assemble instances; each setter returns this for
     * chaining and may be called again to replace a value.
     */
    static class Builder {

        private final String field;
        private Key derivedKey;
        private Shuffler shuffler;
        private CubeProjection cubeProjection;
        private Lucky13Charset lucky13Charset;
        private CubeMoveArray cubeMoves;
        private Map<String, ArrayPair> arrayPairs;
        private Shuffler randomizedShuffler;

        public Builder(String field) {
            this.field = field;
        }

        public Builder setDerivedKey(Key derivedKey) {
            this.derivedKey = derivedKey;
            return this;
        }

        public Builder setShuffler(Shuffler shuffler) {
            this.shuffler = shuffler;
            return this;
        }

        public Builder setCubeProjection(CubeProjection cubeProjection) {
            this.cubeProjection = cubeProjection;
            return this;
        }

        public Builder setLucky13Charset(Lucky13Charset lucky13Charset) {
            
            this.lucky13Charset = lucky13Charset;
            if (log.isTraceEnabled()) {
                log.trace("L13 Charset  {}", lucky13Charset);
            }

            return this;
        }

        public Builder setCubeMoves(CubeMoveArray cubeMoves) {
            this.cubeMoves = cubeMoves;
            
            // cubeMoves.getValue() is only called under trace logging, so a null cubeMoves is
            // accepted normally but throws NullPointerException when trace is on.
            if ( log.isTraceEnabled() ) {
                log.trace( "Cube moves {}", Arrays.toString( cubeMoves.getValue()) );
            }
            return this;
        }

        public Builder setArrayPairs(Map<String, ArrayPair> arrayPairs) {
            this.arrayPairs = arrayPairs;
            if ( log.isTraceEnabled() ) {
                log.trace( "ArrayPairs {}", arrayPairs );
            }
            return this;
        }

        public Builder setRandomizedShuffler(Shuffler randomizedShuffler) {
            this.randomizedShuffler = randomizedShuffler;
            if ( log.isTraceEnabled() ) {
                log.trace( "randomizedCoordinates {}", randomizedShuffler );
            }
            return this;
        }

        /**
         * May be called more than once; each call yields a new object sharing the same part
         * references.
         */
        public FieldLevelCacheObject build() {
            return new FieldLevelCacheObject(this);
        }
    }

}
