/*
 * Runs one HttpRequest synchronously through OkHttp on the calling thread and hands the result to
 * a ResultListener. run optionally gzips and replaces the body, builds the OkHttp Request and a
 * new client, then either executes once (execute) or executes with delayed retries
 * (executeWithRetry). If a first attempt with retry timeouts fails, a RetryCallback takes over and
 * schedules clones of the call after each timeout. The RetryHandle returned by getRetrier can
 * force a pending retry to run at once. writeResponse turns every OkHttp response into a
 * NetworkResponse, undoing the gzip that GzipDecodeInterceptor flags.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network;

import android.os.Build;

import com.mi.encrypt.okhttp.EncryptInterceptorV2;
import com.zeus.gmc.sdk.mobileads.columbus.remote.module.network.TLSSocketFactory;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.ExecutorType;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.GzipUtils;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.IoUtils;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.TaskExecutor;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.ErrorBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpRequest extends AbstractRequest {

    /**
     * Shared by every client built here and added as the first network interceptor, so it sees
     * each response after the gzip rewrite below.
     */
    private static final Interceptor encryptInterceptor = new EncryptInterceptorV2.Builder().setDefaultEncrypt(true).build();

    /**
     * Shared and stateless; see GzipDecodeInterceptor.
     */
    private static final Interceptor decodeInterceptor = new GzipDecodeInterceptor();

    /**
     * Non-null only when the request carries retry timeouts; its link to a RetryCallback is filled
     * in only after the first attempt fails.
     */
    private final RetryHandle retrier;

    /**
     * May be null; writeResponse and the error paths check it before calling.
     */
    private final ResultListener listener;

    OkHttpRequest(HttpRequest request, ResultListener listener) {
        super(request);
        this.listener = listener;
        if (request != null && request.getRetryTimeouts() != null) {
            retrier = new RetryHandle();
        } else {
            retrier = null;
        }
    }

    /**
     * One delayed or forced re-execution of a call. It runs a clone because an OkHttp Call can
     * execute only once. The outcome is fed back into the RetryCallback so that a further failure
     * can schedule the next retry. cancelled lets retry() void a scheduled task that it has
     * overtaken.
     */
    private static class RetryTask implements Runnable {

        private final ResultListener listener;

        private final Call call;

        private final Callback callback;

        private final int retryCount;

        private volatile boolean cancelled = false;

        protected RetryTask(Call call, int retryCount, ResultListener listener, Callback callback) {
            this.call = call;
            this.listener = listener;
            this.callback = callback;
            this.retryCount = retryCount;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            MLog.v("HTTP", "retry start, times " + retryCount);
            try {
                Call c = call.clone();
                Response response = null;
                try {
                    // An IOException thrown by onResponse, when reading the body fails, also lands
                    // in onFailure; onResponse has already reset its responded flag, so that path
                    // can still report.
                    response = c.execute();
                    callback.onResponse(c, response);
                } catch (IOException e) {
                    callback.onFailure(c, e);
                } finally {
                    IoUtils.close(response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onError(ErrorBuilder.build(511, e.getMessage()));
                }
            }
        }
    }

    /**
     * Retry state for one request whose first attempt failed. It counts retries against the
     * timeouts array. The responded flag guards the success path and the final-error path, so
     * duplicate completions are dropped.
     */
    static class RetryCallback implements Callback, RetryableRequest {

        /**
         * Set by the first delivered outcome; onResponse clears it again if reading the body
         * fails.
         */
        private final AtomicBoolean responded = new AtomicBoolean(false);

        private final ResultListener listener;

        private RetryTask retryTask;

        /**
         * Delay in seconds before each retry, indexed by retryCount.
         */
        private final int[] timeouts;

        private final Call call;

        /**
         * Index of the next timeout, which also counts the retries scheduled so far; it is
         * incremented under the object's lock.
         */
        private int retryCount = 0;

        /**
         * True from scheduling a delayed retry until it starts; retry() acts only while this is
         * set.
         */
        private volatile boolean retrying = false;

        RetryCallback(int[] retryTimeouts, Call call, ResultListener listener) {
            this.listener = listener;
            this.call = call;
            this.timeouts = retryTimeouts;
        }

        /**
         * Example with timeouts {1, 3}: the first failure waits 1 second, the second waits 3
         * seconds, and the third finds retryCount equal to the length and reports error 511. A
         * RetryListener can veto any retry. A timeout of 0 or less also ends retrying, though it
         * still uses up a slot.
         */
        @Override
        public void onFailure(final Call call, final IOException e) {
            String message = "unknown error";
            if (e != null && e.getMessage() != null) {
                message = e.getMessage();
            }
            MLog.e("HTTP", "request failed " + message);
            boolean handled = false;
            if (timeouts != null && retryCount < timeouts.length) {
                if (shouldRetry(retryCount, e)) {
                    long timeout = 0;
                    // Rechecked under the lock because two failures can pass the outer check
                    // together; only one of them takes each slot.
                    synchronized (this) {
                        if (retryCount < timeouts.length) {
                            timeout = timeouts[retryCount];
                            retryCount++;
                        }
                    }
                    if (timeout > 0 && call != null) {
                        MLog.v("HTTP", "failure retry, times " + retryCount);
                        final RetryTask task = new RetryTask(this.call, retryCount, listener, this);
                        retryTask = task;
                        // enqueue in timeout
                        retrying = true;
                        // Delay is in seconds. retrying is cleared before the task runs so a later
                        // retry() does not start a second copy; a cancelled task returns at once.
                        TaskExecutor.schedule(new Runnable() {
                            @Override
                            public void run() {
                                retrying = false;
                                task.run();
                            }
                        }, timeout, TimeUnit.SECONDS);
                        handled = true;
                    }
                }
            }
            // compareAndSet lets only the first terminal outcome reach the listener.
            if (!handled) {
                if (responded.compareAndSet(false, true)) {
                    if (listener != null) {
                        listener.onError(ErrorBuilder.build(511, e.getMessage()));
                    }
                }
            }
        }

        @Override
        public void onResponse(final Call call, final Response response) throws IOException {
            if (!responded.compareAndSet(false, true)) {
                // ensure repeat requests will not handle duplicated.
                return;
            }
            try {
                writeResponse(response, listener);
            } catch (IOException e) {
                // Unread, so the failure that follows can still reach the listener.
                responded.set(false);
                throw e;
            }
        }

        /**
         * Retries unless the listener is a RetryListener that declines.
         */
        boolean shouldRetry(int currentRetryCount, IOException exception) {
            if (listener instanceof RetryListener) {
                return ((RetryListener) listener).shouldRetry(currentRetryCount, exception);
            }
            return true;
        }

        /**
         * Skips the wait of a pending delayed retry. It marks the scheduled task cancelled, so its
         * timer still fires but returns early. It then runs a new task at once on the work
         * executor with the same retry count. It does nothing when no retry is waiting.
         */
        @Override
        public void retry() {
            if (retrying) {
                retrying = false;
                if (retryTask != null) {
                    retryTask.cancelled = true;
                    retryTask = null;
                }
                MLog.v("HTTP", "load retry, times " + retryCount);
                RetryTask task = new RetryTask(call, retryCount, listener, this);
                TaskExecutor.execute(ExecutorType.WorkExecutor, task);
            }
        }
    }

    /**
     * What getRetrier hands out. It holds the RetryCallback only weakly, so it does not keep the
     * retry state alive on its own; once that state is gone, retry() does nothing.
     */
    static class RetryHandle implements RetryableRequest {

        private WeakReference<RetryCallback> handle;

        @Override
        public void retry() {
            if (handle == null) {
                return;
            }
            RetryCallback retry = handle.get();
            if (retry != null) {
                retry.retry();
            }
        }
    }

    /**
     * Reads the whole body into memory, so the OkHttp response can be closed right after. Any HTTP
     * status, 4xx and 5xx included, is delivered through onSuccess with its code. A body flagged
     * with Custom-Content-Encoding: gzip is decompressed first. With a null listener the body is
     * never read. A failure while reading propagates as IOException.
     */
    private static void writeResponse(Response response, ResultListener listener) throws IOException {
        if (listener == null) {
            return;
        }
        Headers headers = response.headers();
        String contentType = headers.get("Content-Type");
        ResponseBody body = response.body();
        StreamResponseBody responseBody = null;
        // With no body the NetworkResponse carries a null body.
        if (body != null) {
            byte[] input = body.bytes();
            byte[] data = input;
            if ("gzip".equalsIgnoreCase(headers.get("Custom-Content-Encoding"))) {
                data = GzipUtils.decompress(input);
            }
            InputStream stream = new BufferedInputStream(new ByteArrayInputStream(data));
            responseBody = new StreamResponseBody(contentType, stream);
        }

        NetworkResponse result = NetworkResponse.builder()
                .statusCode(response.code())
                .headers(toHeaderMap(headers))
                .body(responseBody)
                .build();
        listener.onSuccess(result);
    }

    @Override
    public void run() {
        // request is null only if the constructor received null; that is reported as error 530.
        if (request == null) {
            if (listener != null) {
                listener.onError(ErrorBuilder.build(530));
            }
            return;
        }
        RequestBody2 originalBody = request.getBody();
        // For encrypt requests the body is serialized, gzipped and swapped for a ByteArrayBody,
        // which defaults to application/json. The request field is replaced by the rebuilt copy,
        // so every later step uses the compressed body.
        if (request.isEncrypt() && originalBody != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                originalBody.writeTo(out);
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte[] compressed = GzipUtils.compress(out.toByteArray());
            request = request.toBuilder().body(new ByteArrayBody(compressed)).build();
            // set replaces any existing Accept-Encoding value instead of adding a second one.
            request.getHeaders().set("Accept-Encoding", "gzip");
        }

        if (request.isXFlag()) {
            request.getHeaders().add("X-MI-XFLAG", "1");
        }

        // Only a ByteArrayBody becomes an OkHttp body; any other RequestBody2, or none, sends a
        // null body.
        RequestBody body = null;
        RequestBody2 requestBody = request.getBody();
        if (requestBody instanceof ByteArrayBody) {
            ByteArrayBody byteArrayBody = (ByteArrayBody) requestBody;
            body = RequestBody.create(MediaType.parse(byteArrayBody.getContentType()), byteArrayBody.getBytes());
        }
        Request req = new Request.Builder()
                .method(request.getMethod().toString(), body)
                .headers(toHeaders(request.getHeaders()))
                .url(request.getUrl()).build();
        OkHttpClient client = buildClient();
        // A null client means OkHttp classes could not be loaded, and run stops here.
        if (client == null) {
            return;
        }
        int[] timeouts = request.getRetryTimeouts();
        // A non-null array, even an empty one, selects the retry path; with an empty array the
        // first failure is reported at once as error 511.
        if (timeouts != null) {
            executeWithRetry(client, req, timeouts);
        } else {
            execute(client, req);
        }
    }

    /**
     * The first attempt runs synchronously on the calling thread. Only if it throws IOException,
     * including one from writeResponse, is a RetryCallback created and linked to the RetryHandle.
     * The failure is then fed into that callback to start the retry schedule. A success creates no
     * retry state.
     */
    private void executeWithRetry(OkHttpClient client, Request request, int[] timeouts) {
        if (client == null || request == null) {
            return;
        }
        Call call = client.newCall(request);
        Response response = null;
        try {
            response = call.execute();
            writeResponse(response, listener);
        } catch (IOException e) {
            // register retry
            RetryCallback callback = new RetryCallback(timeouts, call, listener);
            if (retrier != null) {
                retrier.handle = new WeakReference<>(callback);
            }
            callback.onFailure(call, e);
        } finally {
            IoUtils.close(response);
        }
    }

    /**
     * A new client is built for each request, so the per-request connect and read timeouts can be
     * applied; they are in milliseconds and used only when positive, otherwise OkHttp's defaults
     * stay. A NoClassDefFoundError yields null.
     */
    private OkHttpClient buildClient() {
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            if (request.getConnectTimeout() > 0) {
                builder.connectTimeout(request.getConnectTimeout(), TimeUnit.MILLISECONDS);
            }
            if (request.getReadTimeout() > 0) {
                builder.readTimeout(request.getReadTimeout(), TimeUnit.MILLISECONDS);
            }
            // enable TLSv1.2 below API 22
            configureTls(builder);
            // Network interceptors see requests in the order added and responses in reverse, so
            // the decode interceptor rewrites the response before the encryption interceptor sees
            // it.
            builder.addNetworkInterceptor(encryptInterceptor);
            builder.addNetworkInterceptor(decodeInterceptor);
            return builder.build();
        } catch (NoClassDefFoundError ncdfe) {
            ncdfe.printStackTrace();
        }
        return null;
    }

    /**
     * Single attempt with no retry state; an IOException becomes error 511 carrying the exception
     * message.
     */
    private void execute(OkHttpClient client, Request request) {
        if (client == null || request == null) {
            return;
        }
        Response response = null;
        try {
            response = client.newCall(request).execute();
            writeResponse(response, listener);
        } catch (IOException e) {
            String message = "unknown error";
            if (e.getMessage() != null) {
                message = e.getMessage();
            }
            MLog.e("HTTP", "request failed " + message);
            if (listener != null) {
                listener.onError(ErrorBuilder.build(511, e.getMessage()));
            }
        } finally {
            IoUtils.close(response);
        }
    }

    /**
     * Names are copied as OkHttp reports them; HeaderMap.add drops empty values.
     */
    private static HeaderMap toHeaderMap(Headers headers) {
        HeaderMap map = new HeaderMap();
        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.toMultimap().entrySet()) {
                String name = entry.getKey();
                List<String> values = entry.getValue();
                if (name != null) {
                    map.addAll(name, values);
                }
            }
        }
        return map;
    }

    /**
     * Keeps each value of a repeated name as its own header line, unlike toSingleValueMap, which
     * joins them. A null map gives empty headers.
     */
    private Headers toHeaders(HeaderMap headerMap) {
        if (headerMap == null) {
            return Headers.of();
        }
        Headers.Builder headerBuilder = new Headers.Builder();
        for (Map.Entry<String, List<String>> entry : headerMap.entries()) {
            String name = entry.getKey();
            List<String> values = entry.getValue();
            if (name == null || values == null) {
                continue;
            }
            for (String value : values) {
                headerBuilder.add(name, value);
            }
        }
        return headerBuilder.build();
    }

    @Override
    Retrier getRetrier() {
        return retrier;
    }

    /**
     * For a gzip response the body bytes stay compressed. Content-Encoding is replaced with
     * identity and Custom-Content-Encoding: gzip is added, and writeResponse later spots that
     * marker and decompresses. Responses with no body or another encoding pass through unchanged;
     * the check ignores case.
     */
    private static class GzipDecodeInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);
            if (response.body() == null) {
                return response;
            }
            String contentEncoding = response.header("Content-Encoding");
            if (contentEncoding == null || !"gzip".equalsIgnoreCase(contentEncoding)) {
                return response;
            }
            return response.newBuilder()
                    .removeHeader("Content-Encoding")
                    .addHeader("Content-Encoding", "identity")
                    .addHeader("Custom-Content-Encoding", "gzip")
                    .build();
        }
    }

    /**
     * Acts only below API level 22, pairing the TLS socket factory with the platform's default
     * X509 trust manager from the default key store, which init with null selects. If several X509
     * managers exist, each call replaces the previous one, so the last wins. If the factory cannot
     * be created or setup throws, the builder keeps its defaults.
     */
    private static void configureTls(OkHttpClient.Builder client) {
        if (Build.VERSION.SDK_INT < 22) {
            TLSSocketFactory tlsSocketFactory = TLSSocketFactory.create();
            if (tlsSocketFactory == null) {
                return;
            }
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                if (trustManagers != null) {
                    for (TrustManager tm : trustManagers) {
                        if (tm instanceof X509TrustManager) {
                            X509TrustManager trustManager = (X509TrustManager) tm;
                            client.sslSocketFactory(tlsSocketFactory, trustManager);
                        }
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                MLog.e("HTTP", "Failed to enable TLS 1.2", e);
            } catch (KeyStoreException e) {
                MLog.e("HTTP", "Failed to enable TLS 1.2", e);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
