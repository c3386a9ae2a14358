package com.velremex.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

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
        assertTrue(module.isReady());
        engine = module.getInstance(CryptoEngine.class);
    }

    @Test
    void keywordTanglesAndUntangles() {
        CryptoResult<String, String> tangled = engine.encrypt("alice@example.com");
        assertNotEquals("alice@example.com", tangled.getForward());
        assertEquals("alice@example.com", engine.decrypt(tangled.getForward(), false));
        assertEquals("alice@example.com", engine.decrypt(tangled.getShuffled(), true));

        CryptoResult<String, String> strong = engine.strongTangle("bob");
        assertEquals("bob", engine.strongUntangle(strong.getShuffled(), true));
    }

    @Test
    void fieldKeywordUsesTheFieldKey() {
        Field field = Field.of("sdss_store_v1", "name");
        CryptoResult<String, String> tangled = engine.encrypt(field, "carol");
        assertNotEquals(engine.encrypt("carol").getForward(), tangled.getForward());
        assertEquals("carol", engine.decrypt(field, tangled.getShuffled(), true));
    }

    @Test
    void integersUntangleIncludingNegatives() {
        for (int value : new int[] {0, 1, -1, -123456, Integer.MAX_VALUE, Integer.MIN_VALUE}) {
            assertEquals(value, engine.untangleInteger(engine.tangleInteger(value)), "value " + value);
        }
        assertTrue(engine.tangleInteger(5) < engine.tangleInteger(6));
    }

    @Test
    void longsAndDatesUntangle() {
        long now = System.currentTimeMillis();
        for (long value : new long[] {now, -86_400_000L, 0L}) {
            BigInteger tangled = engine.tangleLong(value);
            assertEquals(value, engine.untangleLong(tangled));
        }
    }

    @Test
    void ipAddressesUntangle() throws Exception {
        Inet4Address v4 = (Inet4Address) InetAddress.getByName("192.168.10.1");
        assertEquals(v4, engine.untangleIPv4(engine.tangleIPv4(v4)));
        assertEquals(v4, engine.untangleIP(engine.tangleIP(v4)));

        Inet6Address v6 = (Inet6Address) InetAddress.getByName("2001:db8::ff00:42:8329");
        assertEquals(v6, engine.untangleIPv6(engine.tangleIPv6(v6)));
        assertEquals(v6, engine.untangleIP(engine.tangleIP(v6)));
    }

    @Test
    void formatPreservingTextAsciiAndNumbers() {
        String text = "Grüße, 東京 — ok";
        String fpeText = engine.ptTextToFpe(text);
        assertEquals(text.length(), fpeText.length());
        assertEquals(text, engine.fpeToPtText(fpeText));

        String ascii = engine.ptAsciiToFpe("Hello World!");
        assertEquals("Hello World!", engine.fpeToPtAscii(ascii));

        String number = engine.ptNumberToFpe("4111111111111111");
        assertTrue(number.matches("[0-9]{16}"));
        assertEquals("4111111111111111", engine.fpeToPTNumber(number));
    }

    @Test
    void aesWithAFieldKey() {
        Field field = Field.of("sdss_store_v1", "ssn");
        String encrypted = engine.aesEncrypt(field, "123-45-6789", true);
        assertEquals("123-45-6789", engine.aesDecrypt(field, encrypted));
        assertNotEquals(encrypted, engine.aesEncrypt(field, "123-45-6789", true));
    }
}
