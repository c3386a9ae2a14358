/*
 * Wraps an FF1 format-preserving cipher from the idealista fpe library. build assembles a cipher
 * from a key and an alphabet, get caches built ciphers per thread and per key, and encrypt and
 * decrypt run them with an optional tweak. The default alphabet, TitaniamAlphabet, is drawn from
 * code points 0 to 126 that Lucky13Charset prefers, so output stays within that character set and
 * keeps the input length.
 */
package com.velremex.crypto.fpe;

import com.idealista.fpe.FormatPreservingEncryption;
import com.idealista.fpe.builder.FormatPreservingEncryptionBuilder;
import com.idealista.fpe.component.functions.prf.PseudoRandomFunction;
import com.idealista.fpe.config.Alphabet;
import com.idealista.fpe.config.Domain;
import com.idealista.fpe.config.GenericDomain;
import com.idealista.fpe.config.GenericTransformations;
import com.velremex.crypto.alg.aes.AlgoName;
import com.velremex.crypto.alg.aes.BaseEncoderDecoder;
import com.velremex.crypto.key.Key;
import com.velremex.crypto.keyword.Lucky13Charset;
import com.velremex.log.Log;
import com.velremex.util.AppCache;
import com.velremex.util.MapperUtils;

import javax.crypto.Cipher;
import java.nio.CharBuffer;

public class FPEncryption
{
    private final static Log log = Log.getSecureLogger(FPEncryption.class);
    public static final int CACHE_SIZE = 50;
    /**
     * One cache per thread, holding up to CACHE_SIZE ciphers keyed by Key, so a cipher built on
     * one thread is never reused by another.
     */
    private static ThreadLocal<AppCache<Key, FormatPreservingEncryption>> threadLocalCache = new ThreadLocal<>();

    /**
     * The two-argument forms use an empty tweak, so text encrypted here must be decrypted with an
     * empty tweak as well.
     */
    public static String encrypt(Key key, String plainText)
    {
        return encrypt(key, plainText, new byte[0]);
    }

    public static String decrypt(Key key, String encrypted)
    {
        return decrypt(key, encrypted, new byte[0]);
    }

    public static String encrypt(Key key, String plainText, byte[] tweak)
    {
        assert key != null;
        log.trace(plainText);

        // Values that MapperUtils.isNullOrEmpty accepts come back unchanged, and no cipher is
        // built for them.
        if (MapperUtils.isNullOrEmpty(plainText))
        {
            return plainText;
        }

        return get(key).encrypt(plainText, tweak);
    }

    public static String decrypt(Key key, String encrypted, byte[] tweak)
    {
        log.trace(encrypted);

        if (MapperUtils.isNullOrEmpty(encrypted))
        {
            return encrypted;
        }

        return get(key).decrypt(encrypted, tweak);
    }

    public static FormatPreservingEncryption build(Key key)
    {
        return build(key, BaseEncoderDecoder.KEY_SIZE_IN_BYTES, new TitaniamAlphabet());
    }

    public static FormatPreservingEncryption build(Key key, int keySize, Alphabet alphabet)
    {
        return FormatPreservingEncryptionBuilder.ff1Implementation()
                .withDomain(createDomain(alphabet))
                .withDefaultPseudoRandomFunction(makeAESKey(key, keySize))
                .withDefaultLengthRange()
                .build();
    }

    /**
     * A key of exactly keySize bytes is used as is. A longer key is cut to its first keySize
     * bytes, and a shorter one makes arraycopy throw.
     */
    public static byte[] makeAESKey(Key key, int keySize)
    {
        if (key.size() == keySize)
        {
            return key.value();
        }
        else
        {
            byte[] aesKey = new byte[keySize];
            System.arraycopy(key.value(), 0, aesKey, 0, aesKey.length);
            return aesKey;
        }
    }

    public static PseudoRandomFunction buildPseudoRandomFunction(Key key)
    {
        return text ->
        {
            return BaseEncoderDecoder.execute(key, Cipher.ENCRYPT_MODE, text, true, AlgoName.ALGO_1);
        };
    }

    public static Domain createDomain(Alphabet alphabet)
    {
        final GenericTransformations genericTransformations = new GenericTransformations(alphabet.availableCharacters());

        return new GenericDomain(alphabet, genericTransformations, genericTransformations);
    }

    /**
     * initCache must run before getFromCache, because getFromCache reads the thread's cache
     * without a null check. On a miss the cipher is built and stored, so later calls with an equal
     * Key on this thread reuse it.
     */
    public static FormatPreservingEncryption get(Key key)
    {
        FormatPreservingEncryption fpe;

        initCache();
        fpe = getFromCache(key);
        if (fpe == null)
        {
            fpe = build(key);
            threadLocalCache.get().put(key, fpe);
        }
        return fpe;
    }

    public static void initCache()
    {
        if (threadLocalCache.get() == null)
        {
            threadLocalCache.set(AppCache.create(CACHE_SIZE));
        }
    }

    public static FormatPreservingEncryption getFromCache(Key key)
    {
        return threadLocalCache.get().get(key);
    }

    public static class TitaniamAlphabet implements Alphabet
    {
        private char[] titaniamChars;

        public TitaniamAlphabet()
        {
            // The buffer holds 94 characters and array() returns its whole backing array, so the
            // alphabet and radix are always 94 long; more than 94 qualifying code points would
            // overflow the buffer.
            CharBuffer charBuffer = CharBuffer.allocate(94);
            for (int i = 0; i <= 126; i++)
            {
                if (Lucky13Charset.isPreferredPrintableCodePoint(i))
                {
                    charBuffer.append((char) i);
                }
            }
            titaniamChars = charBuffer.array();
            log.info("supported characters: {}", new String(titaniamChars));
        }

        @Override
        public char[] availableCharacters()
        {
            return titaniamChars;
        }

        public Integer radix()
        {
            return titaniamChars.length;
        }
    }

}
