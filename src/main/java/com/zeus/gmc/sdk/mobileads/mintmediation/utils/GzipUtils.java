package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip compression of byte arrays held in memory.
 */
public final class GzipUtils {
    private GzipUtils() {
    }

    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        } catch (IOException e) {
            // Writing to memory does not fail.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * @throws IOException when the data is not gzip
     */
    public static byte[] decompress(byte[] data) throws IOException {
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return IoUtils.readFully(gzip);
        }
    }
}
