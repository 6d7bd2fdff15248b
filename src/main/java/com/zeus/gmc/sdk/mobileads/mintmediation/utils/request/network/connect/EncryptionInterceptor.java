/*
 * Turns an outgoing HTTP request into an encrypted envelope and decrypts flagged responses. For a
 * request, encodeRequest builds a JSON envelope (method, raw query, allowlisted headers, Base64
 * body), encrypts it with a session AES key and IV, and rewrites the request as a POST.
 * applyEncryptionHeaders then adds the session id and the master key, encrypted with the caller's
 * public key, as X-MI headers. KeyManager creates these keys lazily and holds them for this
 * interceptor's lifetime, so requests and responses share them. encodeRequest must run before the
 * headers are applied, because it is what creates the keys.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.connect;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.CryptoUtils;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.GzipUtils;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.IoUtils;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.crash.CrashReporter;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.ByteArrayBody;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.HeaderMap;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.HttpRequest;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.NetworkResponse;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.RequestBody2;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.ResponseBody2;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.StreamResponseBody;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class EncryptionInterceptor implements RequestInterceptor {
    /**
     * Allowlists for the envelope's headers and the rebuilt URL's query; both are empty, so the
     * envelope's headers object is empty and filterQuery keeps no query parameter (the raw query
     * still travels inside the envelope).
     */
    private final String[] headerNames = new String[]{};
    private final String[] queryNames = new String[]{};
    private final EnvelopeEncoder envelopeEncoder = new EnvelopeEncoder(headerNames, queryNames);
    private final KeyManager keyManager = new KeyManager();
    /**
     * "1" marks encryption, both in the request's X-MI-XFLAG header and in the response's.
     */
    private static final String encryptedFlag = String.valueOf(1);
    
    @Override
    public HttpRequest interceptRequest(HttpRequest request, byte[] publicKey) {
        if (!request.isEncryptable()) {
            return null;
        }
        final HttpRequest encodedRequest = encodeRequest(request);
        if (encodedRequest != null) {
            if (!applyEncryptionHeaders(encodedRequest, publicKey)) {
                return null;
            }
        }
        return encodedRequest;
    }
    
    @Override
    public NetworkResponse interceptResponse(NetworkResponse response) {
        if (response == null || response.getBody() == null || response.getHeaders() == null) {
            return response;
        }
        final String flag = response.getHeaders().getFirst("X-MI-XFLAG");
        if (flag == null || flag.isEmpty()) {
            return response;
        }
        if (encryptedFlag.equals(flag)) {
            return decryptResponse(response);
        }
        return response;
    }
    
    /**
     * The header value is cached per public key, so repeated calls with the same key encrypt only
     * once; on any failure all four X-MI headers are stripped and false is returned.
     */
    private boolean applyEncryptionHeaders(HttpRequest request, byte[] publicKey) {
        if (request == null || publicKey == null) return false;
        final HeaderMap headers = request.getHeaders();
        boolean applied = false;
        try {
            final String keyHeader = keyManager.encryptToHeader(publicKey);
            if (keyHeader != null) {
                headers.set("X-MI-XKEY", keyHeader);
                headers.set("X-MI-XFLAG", encryptedFlag);
                headers.set("X-MI-XPROTOCOL", "2");
                headers.set("X-MI-XVERSION", "2.4");
                applied = true;
            }
        } catch (Exception e) {
            CrashReporter.getInstance().report(e);
        } finally {
            // Leave no partial encryption headers behind on failure.
            if (!applied) {
                headers.removeValues("X-MI-XKEY");
                headers.removeValues("X-MI-XFLAG");
                headers.removeValues("X-MI-XPROTOCOL");
                headers.removeValues("X-MI-XVERSION");
            }
        }
        return applied;
    }
    
    private HttpRequest encodeRequest(HttpRequest request) {
        // Generates the session keys on first use; if generation fails the fields stay null, and
        // null is returned until a later call succeeds.
        keyManager.ensureKeys();
        if (keyManager.isIncomplete()) {
            return null;
        }
        try {
            return envelopeEncoder.encode(request, keyManager.aesKey, keyManager.iv);
        } catch (Exception e) {
            CrashReporter.getInstance().report(e);
        }
        return null;
    }
    
    private NetworkResponse decryptResponse(NetworkResponse response) {
        // Reads the whole body into memory, decrypts it with the session key and IV, and rebuilds
        // the response around an in-memory stream of the plain bytes.
        final ResponseBody2 body = response.getBody();
        if (body == null) return response;
        final HeaderMap headers = response.getHeaders();
        BufferedInputStream bis = null;
        boolean success = false;
        byte[] encrypted = null;
        try {
            bis = body.stream();
            encrypted = IoUtils.readFully(bis);
            // Set once the body is fully read, so the fallback below can still return the raw
            // bytes if decryption or gunzip throws.
            success = true;
            byte[] decrypted = CryptoUtils.decrypt(encrypted, keyManager.aesKey, keyManager.iv);
            final String encoding = headers.getContentEncoding();
            if ("gzip".equalsIgnoreCase(encoding)) {
                decrypted = GzipUtils.decompress(decrypted);
                // The body is now decompressed, so the header no longer describes it.
                headers.removeValues("Content-Encoding");
            }
            final BufferedInputStream decryptedStream = new BufferedInputStream(new ByteArrayInputStream(decrypted));
            return response.newBuilder().body(new StreamResponseBody(headers.getContentType(), decryptedStream)).build();
        } catch (Exception e) {
            CrashReporter.getInstance().report(e);
        } finally {
            // The original stream is closed on every path; its bytes are already copied into
            // memory.
            IoUtils.closeQuietly(bis);
        }
        // The body was read but could not be decoded: pass the raw bytes on.
        if (success && encrypted != null) {
            return response.newBuilder().body(new StreamResponseBody(headers.getContentType(), new BufferedInputStream(new ByteArrayInputStream(encrypted)))).build();
        }
        // Reached only when reading the body failed.
        return null;
    }
    
    /**
     * Holds one master key per interceptor; the first 16 bytes become the AES key and the rest the
     * IV, e.g. a 32-byte master key gives bytes 0–15 and 16–31.
     */
    private static class KeyManager {
        private volatile byte[] masterKey;
        private volatile String sessionId;
        private volatile byte[] aesKey;
        private volatile byte[] iv;
        
        /**
         * Maps sessionId plus Base64(publicKey) to the finished header value and keeps at most 3
         * entries. The sessionId is fixed once generated, so entries differ only by public key.
         */
        private final LruCache<String, String> cache = new LruCache<>(3);
        
        /**
         * Serialises key generation; the fields are volatile so that readers outside the lock see
         * each write.
         */
        private final Object lock = new Object();
        
        private void ensureKeys() {
            // The unlocked check is cheap; generateKeys repeats it inside the lock, so two racing
            // threads generate keys only once.
            if (isIncomplete()) {
                generateKeys();
            }
        }
        
        private boolean isIncomplete() {
            return masterKey == null
                    || sessionId == null
                    || aesKey == null
                    || iv == null;
        }
        
        private String buildCacheKey(byte[] publicKey) {
            // Without keys there is no session id to build the key from, so encryptToHeader
            // returns null.
            if (isIncomplete()) return null;
            return sessionId + Base64.encodeToString(publicKey, Base64.NO_WRAP);
        }
        
        private String encryptToHeader(byte[] publicKey) throws Exception {
            final String cacheKey = buildCacheKey(publicKey);
            if (cacheKey == null) return null;
            String result = cache.get(cacheKey);
            if (result == null) {
                byte[] encrypted = CryptoUtils.encrypt(masterKey, publicKey);
                // The header is the session id (a 32-character hex string) followed by the
                // encrypted master key in Base64, with NO_WRAP so that no line breaks end up in
                // the header.
                String encoded = sessionId + Base64.encodeToString(encrypted, Base64.NO_WRAP);
                cache.put(cacheKey, encoded);
                result = encoded;
            }
            return result;
        }
        
        private void generateKeys() {
            synchronized (lock) {
                try {
                    if (isIncomplete()) {
                        masterKey = CryptoUtils.generateMasterKey();
                        // A random UUID without its four dashes, leaving 32 hex characters.
                        sessionId = UUID.randomUUID().toString().replace("-", "");
                        aesKey = Arrays.copyOfRange(masterKey, 0, 16);
                        iv = Arrays.copyOfRange(masterKey, 16, masterKey.length);
                    }
                } catch (Exception e) {
                    // Any failure resets all four fields, so isIncomplete stays true and the next
                    // ensureKeys retries.
                    masterKey = null;
                    sessionId = null;
                    aesKey = null;
                    iv = null;
                }
            }
        }
    }
    
    private static class EnvelopeEncoder {
        private final String[] headerNames;
        private final String[] queryNames;
        
        private EnvelopeEncoder(String[] headerNames, String[] queryNames) {
            this.headerNames = headerNames;
            this.queryNames = queryNames;
        }
        
        private String extractQuery(String url) {
            if (TextUtils.isEmpty(url)) return null;
            int start = url.indexOf('?') + 1;
            // indexOf returns -1 when there is no '?', so start is 0 only in that case.
            if (start == 0) return null;
            int end = url.length();
            for (int i = start; i < url.length(); i++) {
                char c = url.charAt(i);
                if (c == '#') {
                    end = i;
                    break;
                }
            }
            return url.substring(start, end);
        }
        
        HttpRequest encode(HttpRequest request, byte[] aesKey, byte[] iv) throws Exception {
            final String method = request.getMethod().toString();
            String query = extractQuery(request.getUrl());
            // With no query, the envelope gets "" rather than a JSON null.
            if (query == null) query = "";
            final String url = filterQuery(request.getUrl());
            final RequestBody2 requestBody = request.getBody();
            byte[] body;
            if (requestBody != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The whole body is buffered in memory; a missing body becomes an empty array and
                // so an empty Base64 string.
                requestBody.writeTo(bos);
                body = bos.toByteArray();
                bos.close();
            } else {
                body = new byte[0];
            }
            final String base64Body = Base64.encodeToString(body, Base64.NO_WRAP);
            final HeaderMap headers = new HeaderMap();
            // A new map, so the set calls below change only the encoded request's headers.
            headers.addAll(request.getHeaders());
            final JSONObject jsonHeaders = collectHeaders(headers);
            
            final JSONObject envelope = new JSONObject();
            envelope.put("method", method);
            envelope.put("query", query);
            envelope.put("headers", jsonHeaders);
            envelope.put("body", base64Body);
            
            byte[] data = envelope.toString().getBytes("UTF-8");
            byte[] encrypted = CryptoUtils.encrypt(data, aesKey, iv);
            
            // The original body's content type is kept; a request without a body gets
            // application/octet-stream.
            final String requestContentType = (requestBody == null) ? "application/octet-stream" : requestBody.getContentType();
            final ByteArrayBody encodedBody = new ByteArrayBody(encrypted, requestContentType);
            // Content-Length must be the length of the encrypted bytes, not the original body, and
            // Host is taken from the rebuilt URL.
            headers.set("Content-Length", String.valueOf(encodedBody.length()));
            headers.set("Content-Type", requestContentType);
            headers.set("Host", Uri.parse(url).getHost());
    
            // Every encoded request is sent as POST; the original method survives only inside the
            // envelope.
            return request.newBuilder()
                    .url(url)
                    .method(HttpRequest.Method.POST)
                    .headers(headers)
                    .body(encodedBody)
                    .build();
        }
        
        /**
         * Rebuilds the URL from scheme, encoded authority (keeping any port) and path, and drops
         * the fragment. Only allowlisted parameters are re-added, and each keeps only its first
         * value because getQueryParameter returns one.
         */
        private String filterQuery(String url) {
            Uri uri = Uri.parse(url);
            Uri.Builder builder = new Uri.Builder()
                    .scheme(uri.getScheme())
                    .encodedAuthority(uri.getEncodedAuthority())
                    .path(uri.getPath());
            final Set<String> names = uri.getQueryParameterNames();
            if (names != null && !names.isEmpty()) {
                final Set<String> filters = new HashSet<String>(Arrays.asList(queryNames));
                for (String item : names) {
                    if (filters.contains(item)) {
                        builder.appendQueryParameter(item, uri.getQueryParameter(item));
                    }
                }
            }
            return builder.build().toString();
        }
        
        /**
         * Builds one JSON array of all values for each allowlisted header. Names are matched with
         * List.contains, so the match is case-sensitive.
         */
        private JSONObject collectHeaders(HeaderMap headers) throws Exception {
            final JSONObject jsonObject = new JSONObject();
            if (headerNames != null) {
                List<String> filters = Arrays.asList(headerNames);
                if (headers != null) {
                    for (String name : headers.names()) {
                        if (filters.contains(name)) {
                            List<String> values = headers.getValues(name);
                            JSONArray jsonValues = new JSONArray();
                            if (values != null) {
                                for (String v : values) {
                                    jsonValues.put(v);
                                }
                            }
                            jsonObject.put(name, jsonValues);
                        }
                    }
                }
            }
            return jsonObject;
        }
    }
}
