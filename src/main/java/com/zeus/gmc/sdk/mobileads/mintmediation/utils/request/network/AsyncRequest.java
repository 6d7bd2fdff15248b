/*
 * Runs one HttpRequest through a Connection chosen by URL scheme and maps each outcome to a
 * listener callback. The constructor picks HttpConnection or HttpsConnection. run executes on the
 * calling thread and either delivers the response through onSuccess or turns each kind of failure
 * into a numbered error. It closes the connection afterwards. No retry support is offered.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.crash.CrashReporter;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.ErrorBuilder;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.connect.Connection;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.connect.HttpConnection;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.connect.HttpsConnection;

import java.io.FileNotFoundException;
import java.net.URL;

import javax.net.ssl.SSLHandshakeException;

class AsyncRequest extends AbstractRequest {

    private Connection conn;
    private ResultListener listener;

    AsyncRequest(HttpRequest request, ResultListener listener) {
        super(request);
        try {
            // The scheme check ignores case; any scheme other than http or https leaves conn null,
            // which run reports as error 530. A parsing failure goes to the crash reporter instead
            // of being thrown.
            URL url = new URL(request.getUrl());
            String protocol = url.getProtocol();
            if ("http".equalsIgnoreCase(protocol)) {
                conn = new HttpConnection();
            } else if ("https".equalsIgnoreCase(protocol)) {
                conn = new HttpsConnection();
            }
            this.listener = listener;
        } catch (Exception e) {
            CrashReporter.getInstance().report(e);
        }
    }

    /**
     * An exception whose message is exactly "500" becomes error 500 with no message; any other
     * becomes 511 carrying its message. A null exception is ignored.
     */
    private void handleError(Exception e) {
        if (e != null) {
            if ("500".equals(e.getMessage())) {
                listener.onError(ErrorBuilder.build(500));
            } else {
                listener.onError(ErrorBuilder.build(511, e.getMessage()));
            }
        }
    }

    @Override
    Retrier getRetrier() {
        return null;
    }

    @Override
    public void run() {
        try {
            if (conn == null) {
                if (listener != null) {
                    listener.onError(ErrorBuilder.build(530));
                }
                return;
            }
            NetworkResponse response = conn.execute(request);
            if (response == null) {
                if (listener != null) {
                    listener.onError(ErrorBuilder.build(501));
                }
            } else {
                if (listener != null) {
                    listener.onSuccess(response);
                }
            }
        } catch (SSLHandshakeException e) {
            if (listener != null) {
                listener.onError(ErrorBuilder.build(512));
            }
        } catch (FileNotFoundException e) {
            if (listener != null) {
                listener.onError(ErrorBuilder.build(513));
            }
        } catch (Exception e) {
            if (listener != null) {
                handleError(e);
            }
        } finally {
            // Runs on every path once a connection exists, including after an early error; a
            // failure to close is only logged.
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    MLog.d("AsyncReq", "AsyncReq", e);
                }
            }
        }
    }
}
