/*
 * Tests LicenseModule's checks with a value provider that switches licensing on and replaces the
 * configured digest. After each test the provider goes back to handing out the dev defaults. Each
 * refusal is identified by the numeric code carried in InvalidLicenseException.
 */
package com.velremex.crypto.license;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velremex.util.AppConstants;

import java.io.File;
import java.math.BigInteger;
import java.time.LocalDate;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LicenseModuleTest {

    @BeforeEach
    void enableLicence() {
        // The provider is set through a static method, so it outlives the test; reset below puts
        // back one that returns the defaults.
        AppConstants.initValueProvider((key, devDefault) -> {
            switch (key) {
                case LICENSE_ENABLED:
                    return "true";
                case DIGESTS_BASE64:
                    return Base64.getEncoder().encodeToString(new byte[32]);
                default:
                    return devDefault;
            }
        });
    }

    @AfterEach
    void reset() {
        AppConstants.initValueProvider((key, devDefault) -> devDefault);
    }

    private static void assertRefused(int code, LicenseModule module) {
        InvalidLicenseException e = assertThrows(InvalidLicenseException.class, module::afterInitialize);
        assertTrue(e.getLicenseErrorCode() == code, "code " + e.getLicenseErrorCode());
    }

    @Test
    void missingLicenceFileIsRefused() {
        LicenseModule module = new LicenseModule();
        // A path that does not exist, so loading finds no file.
        module.setLicenseLoader(new FileLicenseLoader(new File("target/no-such-license")));
        assertRefused(LicenseModule.LICENSE_FILE_NOT_FOUND, module);
    }

    @Test
    void licenceWhoseDigestDoesNotMatchIsRefused() {
        LicenseModule module = new LicenseModule();
        // Any bytes whose digest differs from the configured one.
        module.setLicenseLoader(() -> "not the licence".getBytes());
        assertRefused(LicenseModule.LICENSE_MISMATCH, module);
    }

    @Test
    void expiredLicenceBytesAreRefused() {
        // Yesterday's epoch day as big-endian two's-complement bytes, copied after the first
        // LICENSE_BYTE_SIZE bytes, which stay zero, so the expiry is read from the tail.
        byte[] expiry = BigInteger.valueOf(LocalDate.now().minusDays(1).toEpochDay()).toByteArray();
        byte[] bytes = new byte[LicenseModule.LICENSE_BYTE_SIZE + expiry.length];
        System.arraycopy(expiry, 0, bytes, LicenseModule.LICENSE_BYTE_SIZE, expiry.length);

        // Called directly on a fresh module, with no loader set.
        InvalidLicenseException e = assertThrows(InvalidLicenseException.class,
                () -> new LicenseModule().assertNotExpired(bytes));
        assertTrue(e.getLicenseErrorCode() == LicenseModule.LICENSE_EXPIRED);
    }

    @Test
    void disabledModuleChecksNothing() {
        // Overrides the @BeforeEach provider, so licensing stays at its default, which this test
        // needs to be off.
        AppConstants.initValueProvider((key, devDefault) -> devDefault);
        LicenseModule module = new LicenseModule();
        // A loader that throws proves the licence is never read; afterInitialize must return
        // without calling it.
        module.setLicenseLoader(() -> {
            throw new AssertionError("not loaded");
        });
        module.afterInitialize();
    }
}
