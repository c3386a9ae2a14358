package com.velremex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLocationTest {

    @TempDir
    Path dir;

    @Test
    void fileUrlResolvesToTheFileItNames() throws Exception {
        FileLocation location = new FileLocation(dir.toString());
        File file = dir.resolve("keyring.json").toFile();

        assertEquals(new File(dir.toFile(), "keyring.json"), location.absolutePath("keyring.json"));
        // The base directory plays no part here; the path in the URL alone names the file.
        assertEquals(file, location.absolutePath("file://" + file.getPath()));
    }
}
