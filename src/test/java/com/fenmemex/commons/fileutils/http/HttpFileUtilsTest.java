/*
 * Runs one upload scenario against a local HttpServer through both postFileToServer overloads,
 * once with the org.apache.http client and once with Commons HttpClient. The server's handlers
 * record the token header and the body they receive, and the test thread then checks those values.
 * The contexts cover a plain 200, a 307 redirect, an empty 204, and a failing 507. The proxy step
 * comes last because it sets system properties that would reroute any later post; stopServer
 * clears them after each test.
 */
package com.fenmemex.commons.fileutils.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.httpclient.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpFileUtilsTest {
    /**
     * Lets checkUploads run the same steps whichever client library posts the file.
     */
    interface Upload {
        FileUploadResponse post(String url, File file) throws IOException;
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /**
     * These fields are volatile because the handlers write them on the server's thread and the
     * test thread reads them.
     */
    private volatile String token;
    private volatile byte[] received;

    @Before
    public void startServer() throws IOException {
        // Port 0 takes any free port, and backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            token = exchange.getRequestHeaders().getFirst("X-Token");
            received = readAll(exchange.getRequestBody());
            respond(exchange, 200, "stored");
        });
        server.createContext("/moved", exchange -> {
            readAll(exchange.getRequestBody());
            // A 307 keeps the method and body, so the upload is expected to arrive again at
            // /upload and fill received.
            exchange.getResponseHeaders().add("Location", base + "/upload");
            respond(exchange, 307, "");
        });
        server.createContext("/empty", exchange -> {
            readAll(exchange.getRequestBody());
            respond(exchange, 204, "");
        });
        server.createContext("/full", exchange -> {
            readAll(exchange.getRequestBody());
            respond(exchange, 507, "disk full");
        });
        server.start();
        // base is built after start from the real port. The /moved handler reads it per request,
        // so it is set before any redirect is sent.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // The proxy properties are cleared here as well, so a failed assertion in the proxy step
        // can't route later tests through a proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Test
    public void uploadsWithHttpClient4() throws Exception {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            checkUploads(
                (url, file) -> HttpFileUtils.postFileToServer(client, url, "X-Token", "secret", file, "report"),
                (url, file) -> HttpFileUtils.postFileToServer(client, url, file, "report"));
        }
    }

    @Test
    public void uploadsWithCommonsHttpClient3() throws Exception {
        HttpClient client = new HttpClient();
        checkUploads(
            (url, file) -> HttpFileUtils.postFileToServer(client, url, "X-Token", "secret", file, "report"),
            (url, file) -> HttpFileUtils.postFileToServer(client, url, file, "report"));
    }

    private void checkUploads(Upload withToken, Upload plain) throws IOException {
        File file = tmp.newFile("report.bin");
        byte[] bytes = "report body".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), bytes);

        FileUploadResponse response = withToken.post(base + "/upload", file);
        assertTrue(response.isUploaded());
        assertEquals(Integer.valueOf(200), response.getStatus());
        assertEquals("secret", token);
        assertArrayEquals(bytes, received);

        // Reset so the next assertion proves that the redirected request itself delivered the
        // bytes.
        received = null;
        response = plain.post(base + "/moved", file);
        assertTrue(response.getMessage(), response.isUploaded());
        assertArrayEquals(bytes, received);

        // A 204 with no body must still count as uploaded.
        response = plain.post(base + "/empty", file);
        assertTrue(response.getMessage(), response.isUploaded());
        assertEquals(Integer.valueOf(204), response.getStatus());

        response = plain.post(base + "/full", file);
        assertFalse(response.isUploaded());
        assertEquals(Integer.valueOf(507), response.getStatus());
        // The message is expected to end with the server's body followed by a period and a space.
        assertTrue(response.getMessage(), response.getMessage().endsWith("disk full. "));

        // through a proxy: the server on this machine takes the request for an unknown host
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The proxy is this same local server, whose /upload context answers the request meant for
        // a host name that can't resolve.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        received = null;
        response = plain.post("http://uploads.invalid/upload", file);
        assertTrue(response.getMessage(), response.isUploaded());
        assertArrayEquals(bytes, received);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For HttpServer, -1 means no response body, while 0 would mean a chunked body of unknown
        // length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
