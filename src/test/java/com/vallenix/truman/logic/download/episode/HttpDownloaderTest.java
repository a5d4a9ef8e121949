/*
 * Tests HttpDownloader against a bare HTTP server on a loopback socket. serve answers each request
 * path with a canned raw response from responses and records the request's Cookie header in
 * cookies. The test covers a sized download with progress reports, absolute and relative
 * redirects, a redirect to another host name, a redirect loop, and a response without
 * Content-Length. While a download runs it writes to the destination name with .download appended.
 * It must end with only the final file, or with neither file after a failure.
 */
package com.vallenix.truman.logic.download.episode;

import com.vallenix.truman.TestUtils;
import com.vallenix.truman.TrumanApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {
    /**
     * Canned raw HTTP responses by request path. The test fills this before any request, and the
     * server thread only reads it.
     */
    private final Map<String, String> responses = new HashMap<String, String>();
    /**
     * The Cookie header by request path, written by the server thread and read by the test, hence
     * the concurrent map. An empty string means the request carried no cookie.
     */
    private final Map<String, String> cookies = new ConcurrentHashMap<String, String>();
    private final File dir = TrumanApplication.getInstance().getCacheDir();
    private String host;

    @Test
    public void lengthRedirectsCookiesAndTheTemporaryFile() throws Exception {
        TestUtils.login();   // the session cookie
        serve();
        final StringBuilder body = new StringBuilder();
        // 'chunk data ' is 11 characters, so the loop stops after 910 repeats at 10010 characters,
        // the first length not below 10000.
        while (body.length() < 10000) {
            body.append("chunk data ");
        }
        responses.put("/file", "HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
        responses.put("/moved", "HTTP/1.1 302 Found\r\nLocation: http://" + host + "/file\r\n\r\n");
        responses.put("/twice", "HTTP/1.1 302 Found\r\nLocation: /moved\r\n\r\n");   // relative, then /moved
        // The same server under the name localhost, so the redirect leads the downloader to a
        // different host.
        responses.put("/away", "HTTP/1.1 302 Found\r\nLocation: http://" + host.replace("127.0.0.1", "localhost") + "/file\r\n\r\n");
        // Redirects to itself forever, so the downloader must give up with an exception.
        responses.put("/loop", "HTTP/1.1 302 Found\r\nLocation: http://" + host + "/loop\r\n\r\n");
        // A body with no Content-Length, which the test expects the downloader to reject by
        // throwing.
        responses.put("/unsized", "HTTP/1.1 200 OK\r\n\r\n" + body);

        final File dest = new File(dir, "file");
        final long[] sum = {0};
        HttpDownloader downloader = new HttpDownloader("http://" + host + "/file", dest.getPath(),
                new HttpDownloader.DownloadListener() {
                    // Every report must carry new bytes and the full length from Content-Length.
                    // While bytes arrive, only the .download file may exist. The readBytes values
                    // must add up to the body length.
                    public void onProgress(long readBytes, long downloadedBytes, long totalBytes) {
                        assertTrue(readBytes > 0);
                        assertEquals(body.length(), totalBytes);
                        assertTrue(new File(dest.getPath() + ".download").exists() && !dest.exists());
                        sum[0] += readBytes;
                    }
                });
        assertEquals(HttpDownloader.SUCCESS, downloader.download());
        assertEquals(body.length(), sum[0]);
        assertEquals(body.length(), dest.length());
        assertFalse(new File(dest.getPath() + ".download").exists());
        // The session cookie from login is sent to the download's own host.
        assertTrue(cookies.get("/file").contains("sess="));

        cookies.clear();
        assertEquals(HttpDownloader.SUCCESS, new HttpDownloader("http://" + host + "/moved", new File(dir, "moved").getPath()).download());
        assertTrue(cookies.get("/file").contains("sess="));
        File twice = new File(dir, "twice");
        assertEquals(HttpDownloader.SUCCESS, new HttpDownloader("http://" + host + "/twice", twice.getPath()).download());
        assertEquals(body.length(), twice.length());
        cookies.clear();
        // Going through the redirect to localhost, the first request carries the session cookie
        // but the request after the redirect carries none.
        assertEquals(HttpDownloader.SUCCESS, new HttpDownloader("http://" + host + "/away", new File(dir, "away").getPath()).download());
        assertTrue(cookies.get("/away").contains("sess="));
        assertEquals("", cookies.get("/file"));   // another host gets no cookie

        // Both paths must throw, and must leave neither the final file nor the .download file
        // behind.
        for (String path : new String[]{"/loop", "/unsized"}) {
            File failed = new File(dir, path.substring(1));
            try {
                new HttpDownloader("http://" + host + path, failed.getPath()).download();
                fail(path);
            } catch (Exception expected) {
                assertFalse(failed.exists() || new File(failed.getPath() + ".download").exists());
            }
        }
    }

    /** A bare HTTP server: each path gets its canned response, then the connection closes. */
    private void serve() throws IOException {
        // Port 0 lets the system pick a free port. The backlog is 50, and the socket listens on
        // loopback only.
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        host = "127.0.0.1:" + server.getLocalPort();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    // One request per connection: read the request line and headers, write the
                    // answer, and close, so every request or redirect opens a new connection.
                    try (Socket socket = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                        // The path is the second word of the request line; for example, GET /file
                        // HTTP/1.1 gives /file.
                        String path = in.readLine().split(" ")[1];
                        String cookie = "";
                        // Headers end at the first blank line. If several Cookie headers come, the
                        // last one wins, and substring(7) skips the 'cookie:' prefix.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                            if (line.toLowerCase().startsWith("cookie:")) {
                                cookie = line.substring(7).trim();
                            }
                        }
                        cookies.put(path, cookie);
                        socket.getOutputStream().write(responses.get(path).getBytes("ISO-8859-1"));
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        // A daemon thread, so the endless accept loop never keeps the JVM alive after the tests.
        // An IOException ends the loop.
        thread.setDaemon(true);
        thread.start();
    }
}
