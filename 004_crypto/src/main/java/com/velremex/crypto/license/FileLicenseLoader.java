/*
 * Supplies license bytes from a text file holding Base64, and is used when no other loader is
 * chosen. loadLicense resolves the file on first use if none was given, then reads it, strips
 * comments and whitespace, and decodes it. A missing file, empty content and undecodable content
 * each raise a license error with its own code.
 */
package com.velremex.crypto.license;

import com.velremex.log.Log;
import com.velremex.util.FileLocation;
import com.velremex.util.MapperUtils;

import java.io.File;

/**
 * Reads the Base64 encoded license from the file
 * {@link FileLicenseLoader#LOCATION}
 * resolved through {@link FileLocation}
 */
public class FileLicenseLoader implements LicenseLoader {

    private static final Log log = Log.getLogger(FileLicenseLoader.class);

    private static final String LOCATION = "license";

    private File file;

    public FileLicenseLoader() {
        // A null file makes loadLicense fall back to the default location on its first call.
        this(null);
    }

    public FileLicenseLoader(File file) {
        this.file = file;
    }

    @Override
    public byte[] loadLicense() {
        if (file == null) {
            // The resolved default is stored in the field, so later calls reuse that path.
            file = getLocation();
        }
        if (!MapperUtils.exists(file)) {
            throw LicenseModule.raiseLicenseError(LicenseModule.LICENSE_FILE_NOT_FOUND);
        }
        String base64Encoded = MapperUtils.readContents(file);
        base64Encoded = MapperUtils.skipComments(base64Encoded);
        base64Encoded = base64Encoded.trim();
        if (MapperUtils.isNullOrEmpty(base64Encoded)) {
            throw LicenseModule.raiseLicenseError(LicenseModule.FILE_HAS_EMPTY_CONTENTS);
        }
        try {
            return MapperUtils.base64Decode(base64Encoded);
        } catch (Exception e) {
            throw LicenseModule.raiseLicenseError(LicenseModule.LICENSE_CONTENTS_NOT_BASE64, e);
        }
    }

    private File getLocation() {
        return FileLocation.getInstance().absolutePath(LOCATION);
    }
}
