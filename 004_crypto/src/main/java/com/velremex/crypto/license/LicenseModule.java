package com.velremex.crypto.license;

import com.velremex.crypto.alg.aes.CryptoUtil;
import com.velremex.inject.AbstractBaseModule;
import com.velremex.log.Log;
import com.velremex.util.AppConstants;
import com.velremex.util.ErrorCode;
import com.velremex.util.MapperUtils;

import java.math.BigInteger;
import java.time.LocalDate;
import java.util.Arrays;

/**
 * Enforces the license after the module is initialized.
 *
 * End to end:
 *     Load the license bytes through a {@link LicenseLoader}, calculate their digest and compare it
 *     with the Base64 expected digest obtained from {@link com.velremex.util.AppConstants}.
 *     If the license has bytes beyond {@link #LICENSE_BYTE_SIZE}, they hold the expiry date
 *     as epoch days, which must not be in the past.
 *
 * Relies on <code>AppConstants</code> to get the values needed for processing:
 * <ul>
 *     <li>Whether license is enabled {@link #isEnabled()}</li>
 *     <li>Expected digest {@link #fetchExpectedDigest()}</li>
 * </ul>
 */
public class LicenseModule extends AbstractBaseModule {

    private static final Log log = Log.getSecureLogger(LicenseModule.class);

    /**
     * Count of leading license bytes. Any bytes after them are read as the expiry date, so a
     * license of this size or less never expires.
     */
    public static final int LICENSE_BYTE_SIZE=512;

    /**
     * These codes only appear in the exception message, where they tell the failures apart.
     */
    public static final int LICENSE_LOADER_NOT_FOUND=403;
    public static final int LICENSE_FILE_NOT_FOUND=404;
    public static final int FILE_HAS_EMPTY_CONTENTS=405;
    public static final int LICENSE_CONTENTS_NOT_BASE64=406;
    public static final int LICENSE_CONTENTS_EMPTY=407;
    public static final int MODULE_MISCONFIGURED=500;
    public static final int LICENSE_MISMATCH=444;
    public static final int LICENSE_EXPIRED=499;
    public static final int LICENSE_EXPIRY_DATE_INVALID=498;

    private LicenseLoader licenseLoader;

    public LicenseModule() {
    }

    /**
     * @param licenseLoader Object responsible for the loading of license bytes
     */
    public void setLicenseLoader(LicenseLoader licenseLoader) {
        this.licenseLoader = licenseLoader;
    }

    //No bindings
    public void initialize() {

    }

    @Override
    public void afterInitialize() {
        // A missing flag defaults to false, and then no loading or checking happens at all.
        if (! isEnabled()) {
            return;
        }
        //fetch an array of bytes representing the license, throw error if license cannot be fetched
        byte[] licenseBytes=fetchProvidedLicense();
        // fetchProvidedLicense already throws on null, so the else branch is only a second guard.
        if (licenseBytes!=null) {

            //calculate the digest
            byte[] actualDigest = CryptoUtil.messageDigest(licenseBytes);
            //expected digest from the app constants
            byte[] digest = fetchExpectedDigest();

            //cannot do this directly because its byte[]
            assertLicenseMatches(actualDigest, digest);

            // The digest covers the whole array, expiry bytes included, so the date cannot change
            // without causing a mismatch.
            assertNotExpired(licenseBytes);

        } else {
            throw raiseLicenseError(LICENSE_CONTENTS_EMPTY);
        }
    }

    /**
     * Throws instead of returning null, so callers always get an array.
     */
    byte[] fetchProvidedLicense() {
        LicenseLoader licenseLoader=createLicenseLoader();
        log.debug(licenseLoader.getClass().getName());

        byte[] licenseBytes=licenseLoader.loadLicense();
        if (licenseBytes==null) {
            throw raiseLicenseError(LICENSE_CONTENTS_EMPTY);
        }
        return licenseBytes;
    }

    //the expected digest is stored as Base64 text
    byte[] fetchExpectedDigest() {
        String base64Expected = AppConstants.value(AppConstants.Key.DIGESTS_BASE64, null);
        if (base64Expected==null) {
            throw raiseLicenseError(MODULE_MISCONFIGURED);
        }
        base64Expected=base64Expected.trim();
        // A null decode result is treated as misconfiguration, the same as a missing value.
        byte[] expectedBytes = MapperUtils.base64Decode(base64Expected);
        if (expectedBytes==null) {
            throw raiseLicenseError(MODULE_MISCONFIGURED);
        }
        return expectedBytes;
    }


    //if this value is not set, then the whole license
    //verification is disabled!!
    boolean isEnabled() {
        return AppConstants.booleanValue(AppConstants.Key.LICENSE_ENABLED,false);
    }


    /**
     * Compares contents, so arrays of different length count as a mismatch.
     */
    void assertLicenseMatches(byte[] actual, byte[] expected) {
        if (! Arrays.equals(actual,expected)) {
                throw raiseLicenseError(LICENSE_MISMATCH);
        }
    }


    /**
     * Returns the exception instead of throwing it, so callers write "throw
     * raiseLicenseError(...)" and the branch visibly ends.
     */
    public static InvalidLicenseException raiseLicenseError(int errorCode) {
        return new InvalidLicenseException(ErrorCode.INVALID_LICENSE,
                 "Titaniam Plugin License Invalid. Stopping Elasticsearch. Error code "+errorCode, errorCode);
    }

    public static InvalidLicenseException raiseLicenseError(int errorCode, Throwable rootCause) {
        return new InvalidLicenseException(ErrorCode.INVALID_LICENSE,
                "Titaniam Plugin License Invalid. Stopping Elasticsearch. Error code "+errorCode, rootCause, errorCode);
    }


    //the bytes after the first LICENSE_BYTE_SIZE bytes hold the expiry date in epoch days
    void assertNotExpired(byte[] license) {
        if (license.length<=LICENSE_BYTE_SIZE) {
            //if there are no extra bytes passed in then expiry is not checked
            return;
        }
        // The array is only sized here. The check below passes a dummy date of 1, so it tests only
        // that the length is at most 8 bytes before copying.
        byte[]  epochDateBytes=new byte[license.length-LICENSE_BYTE_SIZE];
        //check the length before reading the date
        if (! isValidExpiryDate(epochDateBytes,1)) {
            throw raiseLicenseError(LICENSE_EXPIRY_DATE_INVALID);
        }

        System.arraycopy(license,LICENSE_BYTE_SIZE, epochDateBytes,0,epochDateBytes.length);
        // The bytes are read big-endian and signed: 0x4E 0x20 gives 20000 days. A set top bit
        // gives a negative value, which is then rejected.
        long epoch = new BigInteger(epochDateBytes).longValue();

        if (! isValidExpiryDate(epochDateBytes,epoch)) {
            throw raiseLicenseError(LICENSE_EXPIRY_DATE_INVALID);
        }
        LocalDate expiryDate = LocalDate.ofEpochDay(epoch);
        LocalDate today = LocalDate.now();
        // The expiry day itself is still valid. Failure starts the day after, by the default time
        // zone's current date.
        if (today.isAfter(expiryDate)) {
            throw raiseLicenseError(LICENSE_EXPIRED);
        }

    }

    /**
     * The expiry date of the provided license, or null when the license carries none.
     */
    public LocalDate getLicenseExpiryDate() {
        byte[] license = fetchProvidedLicense();
        if (license.length <= LICENSE_BYTE_SIZE) {
            return null;
        }
        byte[] epochDateBytes = Arrays.copyOfRange(license, LICENSE_BYTE_SIZE, license.length);
        long epoch = new BigInteger(epochDateBytes).longValue();
        if (! isValidExpiryDate(epochDateBytes, epoch)) {
            throw raiseLicenseError(LICENSE_EXPIRY_DATE_INVALID);
        }
        return LocalDate.ofEpochDay(epoch);
    }

    /**
     * Epoch day 0 and earlier are rejected, as are more than 8 bytes.
     */
    boolean isValidExpiryDate(byte[] epochDateBytes, long epochDate) {
        // the date has to fit into a long and be positive
        return (    epochDateBytes.length <= 8 && epochDate > 0L );
    }




    //licence loader
    LicenseLoader createLicenseLoader() {
        // Precedence is the loader set on the module, then the system property, then the file
        // loader.
        if (licenseLoader!=null) {
            //an explicitly set loader takes precedence
            return licenseLoader;
        }
        //the loader class can be chosen with a system property
        String licenseLoaderClassName = System.getProperty(LicenseLoader.LICENSE_LOADER_SYSTEM_PROPERTY);
        log.debug("{} -> {}", LicenseLoader.LICENSE_LOADER_SYSTEM_PROPERTY,licenseLoaderClassName);

        if (MapperUtils.isNullOrEmpty(licenseLoaderClassName)) {
            log.debug("Using default license loader");
            return new FileLicenseLoader();
        }
        log.debug("Instantiating custom license loader");
        // Only a missing class is mapped to LICENSE_LOADER_NOT_FOUND here.
        try {
            Class<LicenseLoader> licenseLoaderClass = (Class<LicenseLoader>) Class.forName(licenseLoaderClassName);
            return (LicenseLoader) instantiate(licenseLoaderClass);

        } catch (ClassNotFoundException e) {
            log.error("Error loading/instantiating {}", licenseLoaderClassName);
            throw raiseLicenseError(LICENSE_LOADER_NOT_FOUND, e);
        }
    }


}
