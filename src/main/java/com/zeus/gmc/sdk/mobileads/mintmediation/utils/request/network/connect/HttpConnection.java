/*
 * Sends one HttpRequest over HttpURLConnection and returns a NetworkResponse whose body is held
 * fully in memory. When the request is encryptable and the app's manifest carries a public key,
 * the request passes through the interceptor before it is sent. The response passes back through
 * the same interceptor before gzip decoding, so both directions use that interceptor's state. An
 * answer still marked gzip is then decompressed. The opened connection stays in a field until
 * close disconnects it, and subclasses may override open to prepare the connection.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.connect;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.ContextProvider;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.GzipUtils;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.IoUtils;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.HeaderMap;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.HttpRequest;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.NetworkResponse;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.RequestBody2;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.StreamResponseBody;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Runs one request over HttpURLConnection. An encryptable request is sent through
 * EncryptionInterceptor when the app's manifest carries the server's public key.
 */
public class HttpConnection implements Connection {
    /**
     * Manifest meta-data: the server's RSA public key, base64 of its X.509 encoding.
     */
    static final String PUBLIC_KEY = "mintmediation.public_key";

    /**
     * One for each connection, so that every encrypted request gets its own key and IV.
     */
    private final EncryptionInterceptor interceptor = new EncryptionInterceptor();

    /**
     * Set by execute and cleared by close, so close releases the connection of the latest execute.
     */
    private HttpURLConnection connection;

    /**
     * The answer's body is read fully, as the connection is closed after this returns. A 404
     * answer throws FileNotFoundException (from HttpURLConnection); other answers are returned.
     */
    @Override
    public NetworkResponse execute(HttpRequest request) throws Exception {
        // The key is looked up only for encryptable requests; without a key the request is sent as
        // it is and the response is not intercepted.
        byte[] publicKey = request.isEncryptable() ? publicKey() : null;
        HttpRequest sent = request;
        if (publicKey != null) {
            // When the interceptor returns null, the original request is sent. The response still
            // goes through interceptResponse, because that step depends only on publicKey being
            // non-null.
            HttpRequest encrypted = interceptor.interceptRequest(request, publicKey);
            if (encrypted != null) {
                sent = encrypted;
            }
        }
        connection = open(new URL(sent.getUrl()));
        connection.setRequestMethod(sent.getMethod().name());
        // A timeout of zero or less keeps HttpURLConnection's default, which matches the Builder's
        // contract.
        if (sent.getConnectTimeout() > 0) {
            connection.setConnectTimeout(sent.getConnectTimeout());
        }
        if (sent.getReadTimeout() > 0) {
            connection.setReadTimeout(sent.getReadTimeout());
        }
        // Each value of a multi-valued header is added separately with addRequestProperty, so no
        // value overwrites another.
        for (Map.Entry<String, List<String>> entry : sent.getHeaders().entries()) {
            for (String value : entry.getValue()) {
                connection.addRequestProperty(entry.getKey(), value);
            }
        }
        RequestBody2 body = sent.getBody();
        // A body is written only for POST; a body set on a GET request is not sent.
        if (body != null && sent.getMethod() == HttpRequest.Method.POST) {
            writeBody(body);
        }

        // This call sends the request and reads the status line, so a network failure throws here,
        // before any body is read.
        int code = connection.getResponseCode();
        HeaderMap headers = new HeaderMap();
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            // The status line comes with a null name.
            if (entry.getKey() != null) {
                headers.addAll(entry.getKey(), entry.getValue());
            }
        }
        // Codes of 400 and above, except 404, carry their body in the error stream, since
        // getInputStream throws for them. For example, 500 reads the error stream and 200 reads
        // the input stream. For 404, getInputStream throws FileNotFoundException.
        InputStream in = code >= HttpURLConnection.HTTP_BAD_REQUEST && code != HttpURLConnection.HTTP_NOT_FOUND
                ? connection.getErrorStream()
                : connection.getInputStream();
        byte[] data;
        try {
            // The body is read completely so that the response stays usable after close
            // disconnects the connection.
            data = IoUtils.readFully(in);
        } finally {
            IoUtils.closeQuietly(in);
        }
        NetworkResponse response = NetworkResponse.builder()
                .statusCode(code)
                .headers(headers)
                .body(new StreamResponseBody(headers.getContentType(), new ByteArrayInputStream(data)))
                .build();
        if (publicKey != null) {
            // The interceptor's result is what decodeGzip then inspects, both its headers and its
            // body.
            response = interceptor.interceptResponse(response);
        }
        return decodeGzip(response);
    }

    @Override
    public void close() throws IOException {
        if (connection != null) {
            // Setting the field to null makes a second close a no-op.
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Opens the connection to the URL; subclasses set up what their scheme needs.
     */
    protected HttpURLConnection open(URL url) throws IOException {
        // The cast assumes an http or https URL; any other scheme makes it throw
        // ClassCastException.
        return (HttpURLConnection) url.openConnection();
    }

    private void writeBody(RequestBody2 body) throws IOException {
        // setDoOutput must be set before getOutputStream, or writing the body is refused.
        connection.setDoOutput(true);
        // A Content-Type header set on the request wins; the body's own type only fills the gap
        // when none is set.
        if (connection.getRequestProperty("Content-Type") == null && body.getContentType() != null) {
            connection.setRequestProperty("Content-Type", body.getContentType());
        }
        if (body.length() >= 0) {
            // Fixed-length mode sends Content-Length and streams the body without buffering it all
            // first; a negative length leaves the connection's default behaviour.
            connection.setFixedLengthStreamingMode(body.length());
        }
        OutputStream out = connection.getOutputStream();
        try {
            body.writeTo(out);
        } finally {
            // Closed in finally, so the stream is released even when writeTo throws.
            out.close();
        }
    }

    /**
     * Answers still marked "Content-Encoding: gzip" (the platform did not decode them) are
     * decompressed here.
     */
    private static NetworkResponse decodeGzip(NetworkResponse response) throws IOException {
        // The encoding is compared case-insensitively; a missing body, or any other encoding,
        // returns the response unchanged.
        if (response == null || response.getBody() == null
                || !"gzip".equalsIgnoreCase(response.getHeaders().getContentEncoding())) {
            return response;
        }
        // The whole body is read and decompressed in memory.
        byte[] data = GzipUtils.decompress(IoUtils.readFully(response.getBody().stream()));
        HeaderMap headers = response.getHeaders();
        // This changes the header map that the incoming response shares with the new one, so
        // neither response is marked gzip any more and the data is not decoded twice.
        headers.removeValues("Content-Encoding");
        return response.newBuilder()
                .body(new StreamResponseBody(headers.getContentType(), new ByteArrayInputStream(data)))
                .build();
    }

    /**
     * The server's public key from the app's manifest, or null when none is set.
     */
    private static byte[] publicKey() {
        // Without a context there is no manifest to read, so the request goes out unencrypted.
        Context context = ContextProvider.INSTANCE.getContext();
        if (context == null) {
            return null;
        }
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String key = metaData != null ? metaData.getString(PUBLIC_KEY) : null;
            // A missing or empty value gives null. A malformed base64 value makes Base64.decode
            // throw IllegalArgumentException, which is caught below.
            return TextUtils.isEmpty(key) ? null : Base64.decode(key, Base64.DEFAULT);
        } catch (Exception e) {
            // Any failure is logged and treated as having no key, so the exchange proceeds without
            // encryption.
            MLog.e("HttpConnection", "cannot read " + PUBLIC_KEY, e);
            return null;
        }
    }
}
