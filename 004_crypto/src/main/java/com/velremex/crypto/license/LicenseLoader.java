package com.velremex.crypto.license;

/**
 * Implement this if you have a custom way of loading the <b>license bytes</b>.
 *
 *
 * IMPORTANT: THE IMPLEMENTATION CLASS SHOULD BE PRESENT ON CLASSPATH<br>
 * <h2>Selecting a custom loader</h2>
 *
 *   To use a custom loading mechanism, set
 *   {@link LicenseLoader#LICENSE_LOADER_SYSTEM_PROPERTY} to the fully qualified class name using
 *   <pre><code>
 *       //in some startup script, use option -D
 *       //or set it in code before calling app initialization code
 *       System.setProperty(LicenseLoader.LICENSE_LOADER_SYSTEM_PROPERTY, 'com.foo.bar.CustomLoader');
 *   </code></pre>
 *
 * Note on comparison of the license:<br>
 * {@link LicenseModule} calculates the digest of the loaded bytes and compares it with the expected digest
 * obtained from {@code AppConstants}.
 * @see FileLicenseLoader The implementation which is used by default.
 */
public interface LicenseLoader {

    /**
     * Holds the fully qualified name of a custom loader class. It is read only when no loader was
     * set on the module directly.
     */
    String LICENSE_LOADER_SYSTEM_PROPERTY="com.titaniam.LicenseLoader";

    /**
     * Must not return null: the module treats null as empty contents and fails.
     */
    byte[] loadLicense();

    /**
     * The expected digest of the license bytes, for loaders that supply one.
     */
    default byte[] expectedDigest() {
        // Loaders that supply a digest must override this method.
        throw new UnsupportedOperationException();
    }
}
