/*
 * Wraps java.io for path strings: building and probing paths, creating and deleting files and
 * directories, renaming, and writing or reading whole files as UTF-8 text. Reads funnel through
 * readStreamToString, which copies the stream into memory in buffer-sized chunks and decodes once
 * at the end.
 */
package com.melravo.sdk.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers taking paths as Strings; text is UTF-8.
 */
public class FileUtil {

    /**
     * Joins two path parts with exactly one separator between them.
     */
    public static String joinPath(String first, String second) {
        return new File(first, second).getPath();
    }

    public static boolean createDirectory(String path, boolean withParents) {
        File dir = new File(path);
        // An existing directory counts as success, so a repeat call is not a failure. Otherwise
        // mkdirs also creates missing parents, while mkdir needs them present.
        return dir.isDirectory() || (withParents ? dir.mkdirs() : dir.mkdir());
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * Each path is tried in turn and the results of deleteFile are ignored, so a missing file does
     * not stop the rest.
     */
    public static void deleteFiles(String... paths) {
        for (String path : paths) {
            deleteFile(path);
        }
    }

    public static void renameFile(File from, File to) throws IOException {
        if (!from.renameTo(to)) {
            throw new IOException("Could not rename " + from + " to " + to);
        }
    }

    public static void writeStringToFile(String path, String content) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String readFileToString(String path) throws IOException {
        return readFile(path, new byte[4096]);
    }

    /**
     * Reads the whole file, using the buffer for the chunks.
     */
    public static String readFile(String path, byte[] buffer) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return readStreamToString(in, buffer);
        }
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static String readStreamToString(InputStream in, byte[] buffer) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // Decoding only after the whole content is in memory keeps a multi-byte UTF-8 character
        // from being split across two chunks.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
