/*
 * Sends JSON over HttpURLConnection to the URL parsed by start(). The setters must run before
 * start, since start fixes the target and each call reads the timeouts. After stop(), execute
 * throws until start runs again. Each execute opens and disconnects its own connection, so calls
 * share only target, the settings and status.
 */
package org.talend.metrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts JSON bodies to one URL for CBPClient. An answer outside 2xx, or no answer, throws an
 * IOException; the HTTP status of the last call stays readable, -1 when no answer came.
 */
class HttpSender {

    /**
     * Both timeouts are in milliseconds as HttpURLConnection takes them; left at 0, they mean no
     * timeout.
     */
    private int connectTimeout;
    private int readTimeout;
    private String url;
    /**
     * Null until start() and again after stop(); execute refuses to run while it is null.
     */
    private URL target;
    private int status = -1;

    void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    void setUrl(String url) {
        this.url = url;
    }

    /**
     * A null or malformed url throws MalformedURLException here, not in execute.
     */
    void start() throws MalformedURLException {
        target = new URL(url);
    }

    void stop() {
        target = null;
    }

    int getStatus() {
        return status;
    }

    /**
     * Returns the answer's body.
     */
    String execute(String body) throws IOException {
        // Reset first, so a failure before any answer, such as a refused connection, leaves status
        // at -1.
        status = -1;
        // Read once into a local, so a stop() in another thread cannot null it between the check
        // and openConnection.
        URL current = target;
        if (current == null) {
            throw new IOException("sender for " + url + " is not started");
        }
        HttpURLConnection connection = (HttpURLConnection) current.openConnection();
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // If no answer arrives, getResponseCode throws and status keeps -1; otherwise even a
            // non-2xx code is stored before the throw below.
            status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                // read returns -1 at end of stream, and never 0 for a non-empty buffer, so > 0
                // ends the loop only at the end.
                while ((n = in.read(buffer)) > 0) {
                    answer.write(buffer, 0, n);
                }
            }
            return new String(answer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs on every outcome, including the non-2xx throw, so no connection is left open.
            connection.disconnect();
        }
    }
}
