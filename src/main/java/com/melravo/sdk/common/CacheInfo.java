package com.melravo.sdk.common;

import java.io.IOException;

/**
 * Metadata of a cached response, kept in its own file: the expiry time (epoch millis) on the
 * first line and the ETag, if any, on the second.
 */
public class CacheInfo {
    private final String path;
    private long expirationTime;
    private String etag;

    public CacheInfo(String path) {
        this.path = path;
    }

    public void save() throws IOException {
        FileUtil.writeStringToFile(path, expirationTime + "\n" + (etag == null ? "" : etag));
    }

    /**
     * Throws IOException when the file is missing or not in the format save writes.
     */
    public void load() throws IOException {
        String[] lines = FileUtil.readFileToString(path).split("\n", -1);
        if (lines.length != 2) {
            throw new IOException("Invalid cache info: " + path);
        }
        try {
            expirationTime = Long.parseLong(lines[0].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Invalid cache info: " + path, e);
        }
        etag = lines[1].isEmpty() ? null : lines[1];
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expirationTime;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public boolean hasEtag() {
        return !StringUtils.isNullOrEmpty(etag);
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    @Override
    public String toString() {
        return "CacheInfo{expirationTime=" + expirationTime + ", etag='" + etag + "'}";
    }
}
