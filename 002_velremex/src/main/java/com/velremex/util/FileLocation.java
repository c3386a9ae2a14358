package com.velremex.util;

import com.velremex.log.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

public class FileLocation {

    private static final Log log = Log.getLogger(FileLocation.class);

    public static final String USR_LOCAL_TITANIAM = "/usr/local/titaniam";
    public static final String USR_SHARE_TITANIAM = "/usr/share/titaniam";

    /**
     * Set by the constructor to the first match and never null after a successful construction.
     */
    private File locationDir;

    FileLocation(String... searchPaths) throws FileNotFoundException {
        // Checked only with assertions enabled; an empty array skips the loop and ends in
        // FileNotFoundException.
        assert searchPaths != null;

        for (String searchPath : searchPaths) {
            File path = new File(searchPath);
            // The first directory found wins; later entries are ignored even if they exist.
            if (MapperUtils.isDirectory(path)) {
                locationDir = path;
                break;
            }
        }
        if (locationDir == null) {
            throw new FileNotFoundException("Invalid directories: " + Arrays.asList(searchPaths));
        }
    }

    public File absolutePath(String relativePath) {
        if (relativePath == null) {
            // Null in gives null out, so callers must handle a null result.
            return null;
        }
        File file;
        if (relativePath.startsWith("file://")) {
            // Prefixed names are passed through MapperUtils.trimFileProtocol and not joined with
            // locationDir.
            file = new File(MapperUtils.trimFileProtocol(relativePath));
        } else {
            // Example: with /usr/local/titaniam chosen, "conf/a.yml" gives
            // /usr/local/titaniam/conf/a.yml.
            file = new File(locationDir, relativePath);
        }
        log.debug("[FL] {} -> {}", relativePath, file);
        return file;
    }

    /**
     * Stays null when construction fails, so a later getInstance call retries the search.
     */
    private static FileLocation fileLocation;

    public static FileLocation getInstance() {
        if (fileLocation == null) {
            try {
                fileLocation = new FileLocation(USR_LOCAL_TITANIAM, USR_SHARE_TITANIAM);
            } catch (FileNotFoundException e) {
                // OK, lets try from CONFIG dir
                String configuredDir = AppConstants.value(AppConstants.Key.CONFIG_DIR, null);
                // AppConstants.value throws rather than returning null when nothing is configured,
                // so this check sees only a value that a provider or property actually supplied.
                if (MapperUtils.isNullOrEmpty(configuredDir)) {
                    // The FileNotFoundException from the fixed-path search, listing both paths, is
                    // wrapped; false keeps its warn entry.
                    throw new AppArgumentException(e, false);
                }
                try {
                    fileLocation = new FileLocation(configuredDir);
                } catch (FileNotFoundException fileNotFoundException) {
                    throw new AppArgumentException(fileNotFoundException, false);
                }
            }
        }
        return fileLocation;
    }
}
