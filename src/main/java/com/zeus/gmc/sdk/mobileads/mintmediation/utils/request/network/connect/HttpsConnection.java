/*
 * Opens connections through the parent HttpConnection and casts the result to HttpsURLConnection;
 * if the parent hands back a plain HttpURLConnection, that cast throws ClassCastException. Only on
 * API levels before 22 does it put in a factory from TLSSocketFactory.create(), and when that
 * returns null the connection keeps its default socket factory.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.connect;

import android.os.Build;

import com.zeus.gmc.sdk.mobileads.columbus.remote.module.network.TLSSocketFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * HttpConnection over HttpsURLConnection, with TLS 1.2 enabled below API 22.
 */
public class HttpsConnection extends HttpConnection {
    @Override
    protected HttpURLConnection open(URL url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) super.open(url);
        if (Build.VERSION.SDK_INT < 22) {
            TLSSocketFactory factory = TLSSocketFactory.create();
            if (factory != null) {
                connection.setSSLSocketFactory(factory);
            }
        }
        return connection;
    }
}
