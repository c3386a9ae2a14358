package com.velremex.util;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Static helpers for strings, bytes, files and HTTP reads shared by the modules.
 */
public final class MapperUtils {

    private static final String FILE_PROTOCOL = "file://";
    private static final Pattern PROTOCOL = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://");
    private static final Pattern JSON_STRING_PAIR =
            Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private MapperUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrEmpty(byte[] value) {
        return value == null || value.length == 0;
    }

    public static boolean isNullOrEmpty(ArrayNode value) {
        return value == null || value.isEmpty();
    }

    /** Null gives null. */
    public static byte[] base64Decode(String value) {
        return value == null ? null : Base64.getDecoder().decode(value);
    }

    public static String base64Encode(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    /** Reads len (at most 4) bytes from off as a big-endian int. */
    public static int bytes2Int(byte[] bytes, int off, int len) {
        int value = 0;
        for (int i = off; i < off + len; i++) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    /** The 4 big-endian bytes of value. */
    public static byte[] int2Bytes(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static byte[] merge(byte[] first, byte[] second) {
        byte[] merged = new byte[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    public static boolean isDirectory(File file) {
        return file != null && file.isDirectory();
    }

    /** The file as UTF-8 text; a missing file raises AppStateException caused by FileNotFoundException. */
    public static String readContents(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            throw new AppStateException(new FileNotFoundException(file.getPath()), true);
        } catch (IOException e) {
            throw new AppStateException("Unable to read " + file, e);
        }
    }

    /** Drops the lines that start with '#'. */
    public static String skipComments(String contents) {
        return contents.lines()
                .filter(line -> !line.trim().startsWith("#"))
                .collect(Collectors.joining("\n"));
    }

    public static boolean isPathWithProtocol(String path) {
        return path != null && PROTOCOL.matcher(path).find();
    }

    public static String trimFileProtocol(String path) {
        return path.startsWith(FILE_PROTOCOL) ? path.substring(FILE_PROTOCOL.length()) : path;
    }

    /** GETs the url with the given headers (may be null) and returns the body; a non-2xx answer raises, a 404 as a missing file. */
    public static String fetchContents(String url, Map<String, String> headers) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                headers.forEach(connection::setRequestProperty);
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                // raised as readContents raises a missing file
                throw new AppStateException(new FileNotFoundException(url), true);
            }
            if (status < 200 || status >= 300) {
                throw new AppStateException(ErrorCode.NOT_FOUND, "GET " + url + " answered " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return toString(in.readAllBytes());
            }
        } catch (IOException e) {
            throw new AppStateException("Unable to fetch " + url, e);
        }
    }

    /** A matcher over the string pairs of a JSON text: group 1 the key, group 2 the value. */
    public static Matcher parseJsonResponse(String response) {
        return JSON_STRING_PAIR.matcher(response);
    }

    public static String toString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
