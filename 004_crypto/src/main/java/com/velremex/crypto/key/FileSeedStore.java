/*
 * Reads seed or keyring text from the local file system for a seed store. The Builder overrides
 * the base builder's fetchContentsFor hook. A name with a protocol prefix has the prefix trimmed
 * and is used as an absolute path, and any other name is resolved through FileLocation. The file
 * is then read, stripped of line feeds and rejected if nothing remains. build() creates the key
 * ring through the base builder, wraps it and validates the store before returning it.
 */
package com.velremex.crypto.key;

import com.velremex.log.Log;
import com.velremex.util.AppArgumentException;
import com.velremex.util.AppStateException;
import com.velremex.util.ErrorCode;
import com.velremex.util.FileLocation;
import com.velremex.util.MapperUtils;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Utility class for loading the contents
 * from file.
 *
 */
public class FileSeedStore extends BaseSeedStore {
    private static final Log log = Log.getLogger(FileSeedStore.class);

    public FileSeedStore(KeyRing keyRing) {
        super(keyRing);
    }

    /**
     * Builder class for FileSeedStore
     */
    public static class Builder extends BaseSeedStore.Builder {

        @Override
        public FileSeedStore.Builder setKeyringFileName(String keyringFileName) {
            super.setKeyringFileName(keyringFileName);
            return this;
        }

        @Override
        public FileSeedStore.Builder setMasterSeedFileName(String masterSeedFileName) {
            super.setMasterSeedFileName(masterSeedFileName);
            return this;
        }

        public FileSeedStore build() {
            KeyRing keyRing = super.buildKeyRing();
            FileSeedStore seedStore = new FileSeedStore(keyRing);
            // validate() is called on every store this builder creates, before the store is
            // returned.
            seedStore.validate();
            return seedStore;
        }

        @Override
        String fetchContentsFor(String resourceName) {
            File resourceLocation = null;
            log.debug("fetchContentsFor - {}", resourceName);
            // Names with a protocol prefix bypass FileLocation entirely, and the comment below
            // takes the prefix to be file with an absolute path.
            if (MapperUtils.isPathWithProtocol(resourceName)) {
                // must be file protocol of absolute path
                resourceLocation = new File(MapperUtils.trimFileProtocol(resourceName));
                log.debug("absolute path - {}", resourceLocation);
            } else {
                log.debug("relative path");
                resourceLocation = FileLocation.getInstance().absolutePath(resourceName);
                log.debug("{} -> {}", resourceName, resourceLocation);
            }
            return loadContents(resourceLocation);
        }

        /**
         * Load the content from file
         *
         * @param resource the input resource name.
         * @return contents
         */
        private String loadContents(File resource) {
            if (resource == null) {
                throw new AppArgumentException(ErrorCode.NULL_VALUE, "Null resource");
            }
            // The read runs inside doPrivileged, so under a security manager it uses this code's
            // own permissions rather than those of its callers.
            return AccessController.doPrivileged((PrivilegedAction<String>) () -> {
                String contents = MapperUtils.readContents(resource);
                // Only line feeds are removed, so a file holding abc, newline, def, newline yields
                // abcdef, while carriage returns and other whitespace remain. A file of nothing
                // but line feeds fails the empty check.
                contents = contents.replaceAll("\n", "");
                if (contents.length() == 0) {
                    throw new AppStateException(ErrorCode.VAULT_SEED_INVALID, "Empty seed data");
                }
                log.debug("resource:{}, size:{}", resource.getName(), contents.length());
                return contents;
            });
        }
    }
}
