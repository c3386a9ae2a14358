package com.velremex.crypto.engine;

import com.velremex.crypto.alg.arraypair.ArrayPair;
import com.velremex.crypto.alg.arraypair.ArrayPairAscii;
import com.velremex.crypto.alg.arraypair.ArrayPairBMP;
import com.velremex.crypto.alg.arraypair.ArrayPairNumber;
import com.velremex.crypto.alg.cube.CoordinateArray;
import com.velremex.crypto.alg.cube.Cube;
import com.velremex.crypto.alg.cube.CubeMoveArray;
import com.velremex.crypto.alg.cube.CubeMovesGenerator;
import com.velremex.crypto.alg.cube.CubeProjection;
import com.velremex.crypto.alg.cube.Size7CubeScrambler;
import com.velremex.crypto.alg.shuffler.FYShuffler;
import com.velremex.crypto.alg.shuffler.RandomizedShuffler;
import com.velremex.crypto.alg.shuffler.Shuffler;
import com.velremex.crypto.alg.shuffler.ShufflerChain;
import com.velremex.crypto.key.Key;
import com.velremex.crypto.key.KeyGenerator;
import com.velremex.crypto.keyword.Lucky13Charset;
import com.velremex.crypto.util.ByteConverter;
import com.velremex.crypto.util.CodePointArray;
import com.velremex.log.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory to create a FieldLevelCacheObject. See the comments in the code for
 * important details
 */
public class FieldLevelInitializationFactory {

    private static final Log log = Log.getSecureLogger(FieldLevelInitializationFactory.class);

    

    /**
     * Used for the move generator and the Cube; the Size7CubeScrambler below is built for size 7,
     * so this value must stay in step with it.
     */
    private static final int cubeSize = 7;
    private static final int cubeDimension = 3;

    private static final int additiveOnNthRepetition = 7;

    private FieldLevelInitializationFactory() {
    }

    /**
     * Every part is built from the key derived for field. The steps must stay in this order,
     * because each one reads the cube as the previous step left it.
     */
    public static FieldLevelCacheObject create(KeyGenerator keyGenerator, String field) {
        //derive a key based on the field name. This determines many other values
        return create(keyGenerator.createKeyForField(field), field);
    }

    /**
     * Builds every part from a key already derived for field.
     */
    public static FieldLevelCacheObject create(Key derivedKey, String field) {

        FieldLevelCacheObject.Builder kdBuilder = new FieldLevelCacheObject.Builder(field);

        kdBuilder.setDerivedKey(derivedKey);

        /* Get the Fisher - Yates Shuffle instance from the derivedKey. */
        Shuffler fyShuffler = new FYShuffler(derivedKey);
        // This one FYShuffler instance shuffles the moves, the coordinates and every ArrayPair,
        // and is also the last link of the chain.
        kdBuilder.setShuffler(fyShuffler);

        // generate the cube moves array from the derived key and shuffle it with the Fisher - Yates Shuffler
        CubeMoveArray kfyMoves = new CubeMovesGenerator.Builder(cubeSize, cubeDimension)
            .generateMovesFrom(derivedKey.value())
            .shuffle(fyShuffler)
            .replaceNthRepetition(additiveOnNthRepetition)
            .getMoves();
        kdBuilder.setCubeMoves(kfyMoves);

        //create a scrambler
        Cube cube = new Cube(cubeSize);
        Size7CubeScrambler cubeShuffler = new Size7CubeScrambler(cube);
        // The scrambler wraps cube, so the flatten and remap below operate on the cube after these
        // moves.
        cubeShuffler.applyMoves(kfyMoves.getValue());

        /* Flatten the Rubik's Cube into a 1-D coordinate array. Then shuffle the coordinates using the Fisher Yates shuffler.
            Remap the Rubik's Cube with the shuffled coordinates
         */
        CoordinateArray coordinates = cube.flattenCube();
        if (log.isTraceEnabled()) {
            log.trace("Coordinates {}", Arrays.toString(coordinates.getValue()));
        }
        fyShuffler.shuffle(coordinates);
        if (log.isTraceEnabled()) {
            log.trace("Knuth Fisher Yates Coordinates {}", Arrays.toString(coordinates.getValue()));
        }

        cube.mapCoordinatesOnCube(coordinates.getValue());

        /* 
        Create a CubeProjection from the Rubik's Cube using the derived key as a set of coordinate triplets (x,y,z)
         */
        int[] fkAsIntArray = ByteConverter.bytesToUnsignedInt(derivedKey.value());
        if (log.isTraceEnabled()) {
            log.trace("FK Coordinate Triplets {}", Arrays.toString(fkAsIntArray));
        }
        // Built after the coordinates are remapped, so the projection reads the remapped cube.
        CubeProjection cubeProjection = new CubeProjection(cube, fkAsIntArray);

        kdBuilder.setCubeProjection(cubeProjection);

        /*
        Generate Lucky13 Charset of 13 printable characters from the Rubik's Cube
         */
        CodePointArray lucky13Charset = cube.generatePrintableCharacters(13);
        kdBuilder.setLucky13Charset(new Lucky13Charset(lucky13Charset));

        /*
        Add all the names of the implementations of ArrayPair to a map.
        This will allow the caller to reference a requested ArrayPair using it's name
        */
        Map<String, ArrayPair> arrayPairs = new HashMap<>();

        // Keys are fully qualified class names, so lookups must use Class.getName(), not the
        // simple name.
        arrayPairs.put(ArrayPairNumber.class.getName(), new ArrayPairNumber(fyShuffler));
        arrayPairs.put(ArrayPairAscii.class.getName(), new ArrayPairAscii(fyShuffler));
        arrayPairs.put(ArrayPairBMP.class.getName(), new ArrayPairBMP(fyShuffler));

        kdBuilder.setArrayPairs(arrayPairs);

        kdBuilder.setRandomizedShuffler(new ShufflerChain(new RandomizedShuffler(derivedKey), fyShuffler));

        return kdBuilder.build();
    }

}
