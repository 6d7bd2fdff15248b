/*
 * Runs HttpRequest's asynchronous path against a MockWebServer: retries on dropped connections, a
 * retry forced early through the Retrier, gzip decoding and error codes, plus
 * HeaderMap.getParameter. perform turns the callbacks into one string on a one-slot queue: "CODE
 * BODY" for a response and "error CODE" for a failure. It waits up to 10 s, so a missing callback
 * yields null and the assertion fails.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network;

import static org.junit.Assert.assertEquals;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.GzipUtils;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.IoUtils;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Runs the request and returns the body text of its answer, or "error CODE". */
    private static String perform(HttpRequest request) throws Exception {
        return perform(request, null);
    }

    /** As above; until retryUntil has had two requests, the request's retrier is asked to retry at once. */
    private static String perform(HttpRequest request, MockWebServer retryUntil) throws Exception {
        final BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        // performRequest returns the Retrier that the loop below uses to force a retry.
        Retrier retrier = request.performRequest(new HttpRequest.RequestCallback() {
            @Override
            public void onResponse(NetworkResponse response) {
                try {
                    // The body is read inside the callback. If reading fails, the exception's text
                    // is stored instead, so a broken body shows up as a mismatch rather than a
                    // hang.
                    result.add(response.getCode() + " " + new String(IoUtils.readFully(response.getBody().stream()), "UTF-8"));
                } catch (Exception e) {
                    result.add(e.toString());
                }
            }

            @Override
            public void onRequestFailed(Error error) {
                result.add("error " + error.getErrorCode());
            }
        });
        // Until the server has seen two requests, the loop calls retry at most 80 times, 10 ms
        // apart (about 0.8 s), so the retry does not wait out its scheduled delay. The cast
        // requires the returned Retrier to be a RetryableRequest.
        for (int i = 0; retryUntil != null && retryUntil.getRequestCount() < 2 && i < 80; i++) {
            ((RetryableRequest) retrier).retry();
            Thread.sleep(10);
        }
        return result.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void postWithRetriesSucceedsOnSecondTry() throws Exception {
        // The first attempt is dropped before any answer, and retryTimeouts(1, 3) lets a second
        // attempt get "ok".
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse().setBody("ok"));
        HttpRequest request = HttpRequests.postRequestBuilder()
                .url(server.url("/event").toString())
                .body(new ByteArrayBody("{\"a\":1}".getBytes("UTF-8")))
                .retryTimeouts(1, 3)
                .build();

        assertEquals("200 ok", perform(request));
        assertEquals(2, server.getRequestCount());
        // The first recorded request is discarded, and the second is checked to carry the same
        // body as the first.
        server.takeRequest();
        assertEquals("{\"a\":1}", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void retryNowTakesThePendingRetrysPlaceAndABrokenBodyIsRetried() throws Exception {
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        // A body cut off mid-transfer counts as a failed attempt and leads to the third,
        // successful request.
        server.enqueue(new MockResponse().setBody("cut short").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        server.enqueue(new MockResponse().setBody("ok"));
        HttpRequest request = HttpRequests.postRequestBuilder()
                .url(server.url("/event").toString())
                .body(new ByteArrayBody("{\"a\":1}".getBytes("UTF-8")))
                .retryTimeouts(1, 2)
                .build();

        // the retry asked for at once stands for the first one, so the second one still follows
        assertEquals("200 ok", perform(request, server));
        // the first retry's own run, cancelled, sends nothing when its delay ends
        Thread.sleep(1200);
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void asyncRequestDecodesGzipAnswer() throws Exception {
        // The answer is gzip-compressed on the wire, and the callback receives the decompressed
        // text "plain".
        server.enqueue(new MockResponse().addHeader("Content-Encoding", "gzip")
                .setBody(new Buffer().write(GzipUtils.compress("plain".getBytes("UTF-8")))));
        HttpRequest request = HttpRequests.getRequestBuilder().url(server.url("/config?k=1").toString()).build();

        assertEquals("200 plain", perform(request));
        // The GET keeps its query string in the request line.
        assertEquals("GET /config?k=1 HTTP/1.1", server.takeRequest().getRequestLine());
    }

    @Test
    public void asyncRequestErrorCodes() throws Exception {
        // An ftp URL, a 404 answer and a server that is no longer running each give a different
        // error code: 530, 513 and 511.
        assertEquals("error 530", perform(HttpRequests.getRequestBuilder().url("ftp://localhost/x").build()));
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals("error 513", perform(HttpRequests.getRequestBuilder().url(server.url("/none").toString()).build()));
        String url = server.url("/x").toString();
        server.shutdown();
        assertEquals("error 511", perform(HttpRequests.getRequestBuilder().url(url).build()));
    }

    @Test
    public void headerMapGetParameter() {
        // The parameter name matches case-insensitively: Charset finds charset. Neither a nameless
        // "=x" segment nor a bare "charset" without a value counts, so the default "d" is
        // returned.
        assertEquals("utf-8", HeaderMap.getParameter("text/html; Charset=utf-8", "charset", null));
        assertEquals("d", HeaderMap.getParameter("text/html; =x; charset", "charset", "d"));
    }
}
