/*
 * Runs the crypto engine, built once by CryptoModule for the whole class, through round trips.
 * Each tangle, encrypt or FPE call must be undone by its counterpart, for keywords with and
 * without a field key, integers, longs, IPv4 and IPv6 addresses, Unicode text, ASCII, digit
 * strings and AES. It also checks that tangled integers keep their order, that IPv6 boundaries
 * depend on the key, the IPv6 byte helpers, which characters a Cube deals, and that the LRU cache
 * manager passes on errors from its compute function.
 */
package com.velremex.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velremex.crypto.alg.aes.CryptoUtil;
import com.velremex.crypto.alg.cube.Cube;
import com.velremex.crypto.cache.LRUCacheManager;
import com.velremex.crypto.engine.AESStrongTangler;
import com.velremex.crypto.ip.CryptoIPv6;
import com.velremex.crypto.ip.IPv6;
import com.velremex.crypto.key.BytesKey;
import com.velremex.crypto.key.Key;
import com.velremex.crypto.util.IPUtils;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BiFunction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The engine as the service builds it: CryptoModule with the file seed store on the dev config dir
 * (the build passes -Dtitaniam.config.dir and -Dtitaniam.env=dev).
 */
class CryptoEngineTest {

    static CryptoEngine engine;

    @BeforeAll
    static void start() {
        CryptoModule module = new CryptoModule();
        module.initialize();
        // Fails the whole class at once if the module did not come up after initialize.
        assertTrue(module.isReady());
        engine = module.getInstance(CryptoEngine.class);
    }

    @Test
    void keywordTanglesAndUntangles() {
        CryptoResult<String, String> tangled = engine.encrypt("alice@example.com");
        assertNotEquals("alice@example.com", tangled.getForward());
        // The boolean says which form is given: false for the forward form, true for the shuffled
        // one.
        assertEquals("alice@example.com", engine.decrypt(tangled.getForward(), false));
        assertEquals("alice@example.com", engine.decrypt(tangled.getShuffled(), true));

        CryptoResult<String, String> strong = engine.strongTangle("bob");
        assertEquals("bob", engine.strongUntangle(strong.getShuffled(), true));
    }

    @Test
    void fieldKeywordUsesTheFieldKey() {
        Field field = Field.of("sdss_store_v1", "name");
        CryptoResult<String, String> tangled = engine.encrypt(field, "carol");
        // The same text gives a different forward form under a field than without one, so the
        // field's own key is used.
        assertNotEquals(engine.encrypt("carol").getForward(), tangled.getForward());
        assertEquals("carol", engine.decrypt(field, tangled.getShuffled(), true));
    }

    @Test
    void integersUntangleIncludingNegatives() {
        // Zero, both signs and both ends of the int range test the sign and overflow handling.
        for (int value : new int[] {0, 1, -1, -123456, Integer.MAX_VALUE, Integer.MIN_VALUE}) {
            assertEquals(value, engine.untangleInteger(engine.tangleInteger(value)), "value " + value);
        }
        // Tangling must keep the order of these neighbouring values.
        assertTrue(engine.tangleInteger(5) < engine.tangleInteger(6));
    }

    @Test
    void longsAndDatesUntangle() {
        long now = System.currentTimeMillis();
        // Values for now, one day before the epoch in milliseconds, and zero.
        for (long value : new long[] {now, -86_400_000L, 0L}) {
            BigInteger tangled = engine.tangleLong(value);
            assertEquals(value, engine.untangleLong(tangled));
        }
    }

    @Test
    void ipAddressesUntangle() throws Exception {
        Inet4Address v4 = (Inet4Address) InetAddress.getByName("192.168.10.1");
        assertEquals(v4, engine.untangleIPv4(engine.tangleIPv4(v4)));
        // The family-neutral calls must give back the same address type that went in, since an
        // Inet4Address never equals an Inet6Address.
        assertEquals(v4, engine.untangleIP(engine.tangleIP(v4)));

        Inet6Address v6 = (Inet6Address) InetAddress.getByName("2001:db8::ff00:42:8329");
        assertEquals(v6, engine.untangleIPv6(engine.tangleIPv6(v6)));
        assertEquals(v6, engine.untangleIP(engine.tangleIP(v6)));
    }

    @Test
    void formatPreservingTextAsciiAndNumbers() {
        String text = "Grüße, 東京 — ok";
        String fpeText = engine.ptTextToFpe(text);
        // Length is counted in UTF-16 units, so umlauts, CJK characters and the dash keep the
        // text's length.
        assertEquals(text.length(), fpeText.length());
        assertEquals(text, engine.fpeToPtText(fpeText));

        String ascii = engine.ptAsciiToFpe("Hello World!");
        assertEquals("Hello World!", engine.fpeToPtAscii(ascii));

        String number = engine.ptNumberToFpe("4111111111111111");
        // A 16-digit number stays 16 digits.
        assertTrue(number.matches("[0-9]{16}"));
        assertEquals("4111111111111111", engine.fpeToPTNumber(number));
    }

    @Test
    void aesWithAFieldKey() {
        Field field = Field.of("sdss_store_v1", "ssn");
        String encrypted = engine.aesEncrypt(field, "123-45-6789", true);
        assertEquals("123-45-6789", engine.aesDecrypt(field, encrypted));
        // Encrypting the same text twice with true gives different output, so each call produces a
        // fresh ciphertext.
        assertNotEquals(encrypted, engine.aesEncrypt(field, "123-45-6789", true));
    }

    @Test
    void strongTangleKeepsTextOfAnyLength() {
        // Uses the tangler directly with a fixed 16-byte key instead of the engine's keys.
        AESStrongTangler tangler = new AESStrongTangler();
        Key key = new BytesKey("0123456789abcdef".getBytes());
        for (String text : new String[] {"ab", "alice", "abcdefg", "abcdef"}) {
            // Lengths 2, 5, 7 and 6 check that short text and both odd and even lengths survive.
            String tangled = tangler.doStrong(key, text, 3, 2, CryptoUtil::encrypt);
            assertEquals(text, tangler.untangle(key, tangled, false), text);
        }
    }

    @Test
    void ipv6BoundariesFollowTheKey() {
        Key first = new BytesKey(new byte[] {1, 2, 3});
        Key second = new BytesKey(new byte[] {9, 8, 7, 6});
        // Keys that differ in length and content must give different start and end boundaries.
        assertNotEquals(IPv6.calculateStartBoundary(first), IPv6.calculateStartBoundary(second));
        assertNotEquals(IPv6.calculateEndBoundary(first), IPv6.calculateEndBoundary(second));
    }

    @Test
    void ipv6HalvesAndRanges() throws Exception {
        // Both values use the top bit of 128 (2^127 + 10 and 2^128 - 1), so reading the bytes as
        // signed would turn them negative.
        CryptoIPv6 topBitsSet = new CryptoIPv6(BigInteger.ONE.shiftLeft(127).add(BigInteger.TEN),
                BigInteger.ONE.shiftLeft(128).subtract(BigInteger.ONE));
        CryptoIPv6 read = IPUtils.bytesToCryptoIPv6(IPUtils.cryptoIPToBytes(topBitsSet));
        assertEquals(topBitsSet.getLower(), read.getLower());
        assertEquals(topBitsSet.getUpper(), read.getUpper());

        InetAddress v6 = InetAddress.getByName("2001:db8::ff00:42:8329");
        // Sixteen bytes split into two halves of four groups each, printed without leading zeros
        // or :: compression.
        assertArrayEquals(new String[] {"2001:db8:0:0", "0:ff00:42:8329"}, IPUtils.splitIPv6BytesAsString(v6));

        // Both addresses share the upper half 2001:db8:0:0 and differ only in the lower one; for
        // this pair the engine gives null rather than a bound.
        assertNull(engine.calculateSearchBoundsFor(v6, InetAddress.getByName("2001:db8::ff00:42:ffff")));
    }

    @Test
    void cubeDealsOnlyThePrintableValuesItHolds() {
        // A fresh cube of size 7 holds 33..48 on the front, 49..97 on the right, 98..126 on the
        // rear and none on the other faces; one of size 3 holds 21.
        assertEquals("!1b\"2c#3d$4e%", new Cube(7).generatePrintableCharacters(13).toString());
        // Asking a size-3 cube for 22 characters, one more than it holds, must throw. The timeout
        // makes a hang fail within ten seconds instead of blocking the run.
        assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertThrows(IllegalArgumentException.class, () -> new Cube(3).generatePrintableCharacters(22)));
    }

    @Test
    void cacheManagerPassesOnTheComputeError() {
        LRUCacheManager<String, String> cache = new LRUCacheManager<>();
        BiFunction<String, String, String> failing = (a, b) -> {
            throw new IllegalArgumentException("compute failed");
        };
        assertEquals("compute failed",
                assertThrows(IllegalArgumentException.class, () -> cache.get("k", failing, "a", "b")).getMessage());
        // The same key is computed again after the failure, so the error left no entry behind; "a"
        // + "b" gives "ab".
        assertEquals("ab", cache.get("k", String::concat, "a", "b"));
    }
}
