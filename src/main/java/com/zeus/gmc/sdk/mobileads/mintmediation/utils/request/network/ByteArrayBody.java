/*
 * Request body held fully in memory as a byte array, with UTF-8 and application/json as the
 * default charset and content type.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.IoUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class ByteArrayBody implements RequestBody2 {
    private final String contentType;

    private final byte[] bytes;

    private final Charset charset;

    public ByteArrayBody(final byte[] bytes) {
        this(bytes, Charset.forName("UTF-8"));
    }

    public ByteArrayBody(final byte[] bytes, final Charset charset) {
        this(bytes, charset, "application/json");
    }

    public ByteArrayBody(final byte[] bytes, final String mime) {
        this(bytes, Charset.forName("UTF-8"), mime);
    }

    public ByteArrayBody(final byte[] bytes, final Charset charset, final String mime) {
        this.bytes = bytes;
        this.charset = charset;
        this.contentType = mime;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    /**
     * Hands out the array it holds, not a copy; OkHttpRequest builds its OkHttp body directly from
     * it.
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Exact size in bytes, known up front because the whole body is in memory.
     */
    @Override
    public long length() {
        return bytes.length;
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        IoUtils.write(out, bytes);
    }
}
