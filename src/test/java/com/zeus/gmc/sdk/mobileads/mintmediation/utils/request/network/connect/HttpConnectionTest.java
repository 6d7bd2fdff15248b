/*
 * Checks that HttpConnection sends an encryptable request as an encrypted envelope and decrypts
 * the answer. The request goes out as POST. Its X-MI-XKEY header holds, after its first 32
 * characters, a Base64, RSA-encrypted master key, and the body is AES/CBC-encrypted with that key.
 * The test registers the application and publishes a freshly generated RSA public key as metadata.
 * The dispatcher decrypts the master key, stores it in a shared one-element array and answers
 * "pong" encrypted under it. send then decrypts the recorded body to expose the envelope.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import com.zeus.gmc.sdk.mobileads.mintmediation.TestAdServer;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.ContextProvider;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.IoUtils;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.ByteArrayBody;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.HttpRequests;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.NetworkResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {

    /** AES/CBC with the master key's halves as key and IV, as the server does. */
    private static byte[] aes(int mode, byte[] masterKey, byte[] data) throws Exception {
        // The first 16 bytes of the master key are the AES key and bytes 16 to 31 are the IV, so
        // the master key must be at least 32 bytes.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(masterKey, 16), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(masterKey, 16, 32)));
        return cipher.doFinal(data);
    }

    @Test
    public void encryptableRequestTravelsInEnvelope() throws Exception {
        // A new RSA pair is made on each run and only its public half is published, so the
        // client's key header can be decrypted only with this run's private key.
        final KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        ContextProvider.INSTANCE.registerAppCallback(RuntimeEnvironment.getApplication());
        TestAdServer.setMetaData("mintmediation.public_key",
                Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));

        // A one-element array lets the dispatcher, running on a server thread, hand the decrypted
        // key to the test's assertions, because the anonymous class can only capture effectively
        // final locals.
        final byte[][] masterKey = new byte[1][];
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    String header = request.getHeader("X-MI-XKEY");
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
                    // The part of the header after its first 32 characters is Base64-decoded and
                    // RSA-decrypted into the master key.
                    masterKey[0] = rsa.doFinal(Base64.getDecoder().decode(header.substring(32)));
                    byte[] answer = aes(Cipher.ENCRYPT_MODE, masterKey[0], "pong".getBytes("UTF-8"));
                    // The X-MI-XFLAG header marks the answer as encrypted. The "pong" check in
                    // send shows the client decrypted it with the same master key.
                    return new MockResponse().addHeader("X-MI-XFLAG", "1").setBody(new Buffer().write(answer));
                } catch (Exception e) {
                    // Any failure in decrypting the key or encrypting the answer turns into a 400,
                    // which send's status assertion reports.
                    return new MockResponse().setResponseCode(400);
                }
            }
        });
        try {
            JSONObject envelope = send(server, "/load?a=1&b=2", masterKey);
            assertEquals("GET", envelope.getString("method"));
            assertEquals("a=1&b=2", envelope.getString("query"));
            // The envelope keeps the original method GET and the URL's query apart from the path.
            // The request body is carried in Base64.
            assertEquals("{\"pid\":\"1\"}", new String(Base64.getDecoder().decode(envelope.getString("body")), "UTF-8"));

            // the next request has a key and IV of its own, and a URL without a query sends none
            byte[] firstKey = masterKey[0];
            assertEquals("", send(server, "/load", masterKey).getString("query"));
            // The second request's master key differs from the first, as the two recorded keys
            // show.
            assertFalse(Arrays.equals(firstKey, masterKey[0]));
        } finally {
            server.shutdown();
        }
    }

    /** Sends an encryptable request for the path; returns the envelope that the server decrypted. */
    private static JSONObject send(MockWebServer server, String path, byte[][] masterKey) throws Exception {
        HttpConnection connection = new HttpConnection();
        try {
            NetworkResponse response = connection.execute(HttpRequests.getRequestBuilder()
                    .url(server.url(path).toString())
                    .body(new ByteArrayBody("{\"pid\":\"1\"}".getBytes("UTF-8")))
                    .encryptable(true)
                    .build());
            assertEquals(200, response.getCode());
            assertEquals("pong", new String(IoUtils.readFully(response.getBody().stream()), "UTF-8"));
        } finally {
            // The connection is closed even when an assertion on the response fails.
            connection.close();
        }
        // The request is taken only after the response was read, so the dispatcher has already
        // stored this request's master key.
        RecordedRequest recorded = server.takeRequest();
        // On the wire, every encryptable request is a POST to the bare path, whatever its method
        // and query.
        assertEquals("POST /load HTTP/1.1", recorded.getRequestLine());
        return new JSONObject(new String(
                aes(Cipher.DECRYPT_MODE, masterKey[0], recorded.getBody().readByteArray()), "UTF-8"));
    }
}
