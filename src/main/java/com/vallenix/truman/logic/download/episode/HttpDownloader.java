/*
 * Downloads one URL to a local file by writing into a sibling path ending in .download and
 * renaming it to the destination only when the transfer returns SUCCESS. download() calls
 * executeDownload, which opens the connection and may attach cookies. It then either follows a
 * redirect by calling itself or checks the headers with readResponseHeaders and streams the body
 * with transferData. State shared across these calls lives in fields: mContentLength is set by the
 * header check and read by the transfer loop, plus the redirect counter and flag and the volatile
 * stop flag that stop() sets. On any exception both destination paths are deleted and the
 * exception is rethrown.
 */
package com.vallenix.truman.logic.download.episode;

import com.vallenix.android.common.network.http.FbCookieStore;
import com.vallenix.android.common.util.FileUtils;
import com.vallenix.android.common.util.L;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.cookie.Cookie;

public class HttpDownloader {
    private static final String TAG = "HttpDownloader";
    /**
     * Result codes returned by download(); FAIL is the starting value in executeDownload and is
     * returned when no branch replaces it.
     */
    public static final int SUCCESS = 1;
    public static final int CANCEL = 2;
    public static final int FAIL = 3;

    /**
     * Compared with mRedirectionCount, which is a field shared by nested executeDownload calls and
     * is not reset by download(), so it carries over between calls on the same instance.
     */
    private static final int MAX_REDIRECTS = 3;
    private static final int BUFFER_SIZE = 1024 * 4;
    /**
     * Used for both the connect and read timeouts, in milliseconds as HttpURLConnection expects.
     */
    private static final int DEFAULT_TIMEOUT = 20000;
    /**
     * HTTP 307 Temporary Redirect, which HttpURLConnection has no named constant for.
     */
    private static final int HTTP_TEMP_REDIRECT = 307;

    private int mRedirectionCount = 0;
    private long mContentLength;
    private boolean shouldAllowRedirects = true;
    /**
     * Volatile so that a stop() call from another thread is seen by the transfer loop, which
     * checks it before every read.
     */
    private volatile boolean stop = false;
    /**
     * When false, no Cookie header is sent, even to hosts that match the original URL.
     */
    private boolean cookieEnable = true;

    private String url;
    private String destPath;
    private DownloadListener listener;

    public HttpDownloader(String url, String destPath) {
        this.url = url;
        this.destPath = destPath;
    }

    public HttpDownloader(String url, String destPath, DownloadListener listener) {
        this(url, destPath);
        this.listener = listener;
    }

    public HttpDownloader(String url, String destPath, boolean cookieEnable, DownloadListener listener) {
        this(url, destPath);
        this.cookieEnable = cookieEnable;
        this.listener = listener;
    }

    public int download() throws Exception {
        // Clears an earlier stop() so the same instance can run another download.
        stop = false;
        try {
            int ret = executeDownload(url);
            // download success then rename the file name.
            if (SUCCESS == ret) {
                File outFile = new File(getDownloadPath(destPath));
                // The body was written to the .download path, and the rename moves it to destPath,
                // which transferData deleted beforehand.
                outFile.renameTo(new File(destPath));
            }
            return ret;
        } catch (Exception e) {
            try {
                // Deletes both destPath and the partial .download file; errors here are swallowed
                // so the caller sees the original exception.
                cleanupDestination();
            } catch (Exception ex) {

            }
            throw e;
        }
    }

    public void stop() {
        stop = true;
    }

    /**
     * Recursive on redirects: each Location is fetched by a nested call, and the nested result
     * becomes this call's result.
     */
    private int executeDownload(String downloadUrl) throws Exception {
        L.d(TAG, "Downloaded Url " + url + " start.");
        int ret = FAIL;
        URL url = new URL(downloadUrl);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            // Redirects are followed by hand so each hop is counted and gets its own cookie check.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(DEFAULT_TIMEOUT);
            conn.setReadTimeout(DEFAULT_TIMEOUT);
            // Cookies go only to the host of the original URL, and not over plain HTTP if that URL
            // was HTTPS.
            if (cookieEnable && isCookieTarget(url)) {
                List<Cookie> cookieList = FbCookieStore.getInstance().getCookies();
                String[] strCookies = new String[cookieList.size()];
                int index = 0;
                for (Cookie cookie : cookieList) {
                    strCookies[index++] = String.format("%s=%s", cookie.getName(), cookie.getValue());
                }
                // Builds a header such as "a=1; b=2" from the shared cookie store.
                conn.setRequestProperty("Cookie", StringUtils.join(strCookies, "; "));
            }

            // handle redirect.
            int responseCode = conn.getResponseCode();
            L.d(TAG, "Response code obtained for downloaded Url " + url + " : httpResponse Code " + responseCode);
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    // Set once a 200 arrives, so the redirect loops in the outer calls end as soon
                    // as the nested call returns.
                    shouldAllowRedirects = false;
                    // A -1 means the response gave neither a Content-Length nor chunked encoding.
                    if (-1 == readResponseHeaders(conn)) {
                        throw new IOException("Can't know size of download, giving up");
                    }
                    ret = transferData(conn);
                    break;
                case HttpURLConnection.HTTP_SEE_OTHER:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HTTP_TEMP_REDIRECT:
                    // The count is post-incremented even when the test fails: with MAX_REDIRECTS
                    // 3, a fourth consecutive redirect finds the count at 3, fails the test, still
                    // raises it to 4, and the check below throws.
                    while (shouldAllowRedirects && mRedirectionCount++ < MAX_REDIRECTS) {
                        L.d(TAG, "Redirect for downloaded Url " + url);
                        String location = conn.getHeaderField("Location");
                        // Relative Location values are resolved against the URL that returned the
                        // redirect.
                        ret = executeDownload(new URL(url, location).toString());
                    }
                    if (mRedirectionCount > MAX_REDIRECTS) {
                        throw new Exception("Too many redirects, giving up");
                    }
                    break;
                default:
                    // Any other status, such as 206, 404 or 500, aborts the download; download()
                    // then deletes the destination files.
                    throw new Exception("Unhandled HTTP response:" + responseCode + " message:" + conn.getResponseMessage());
            }
        } finally {
            if (conn != null) {
                // Disconnects on every path, including after a nested redirect call has returned
                // or thrown.
                conn.disconnect();
            }
        }
        return ret;
    }

    private boolean isCookieTarget(URL target) throws IOException {
        URL origin = new URL(this.url);
        if (!origin.getHost().equalsIgnoreCase(target.getHost())) {
            return false;
        }
        return !("https".equalsIgnoreCase(origin.getProtocol())
                && !"https".equalsIgnoreCase(target.getProtocol()));
    }

    private int transferData(HttpURLConnection conn) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        FileDescriptor outFd = null;
        int ret;
        // Removes leftover files first, so opening the .download file in append mode starts from
        // an empty file.
        cleanupDestination();
        
        try {
            in = conn.getInputStream();
            File destinationFile = new File(getDownloadPath(destPath));
            out = new FileOutputStream(destinationFile, true);
            // The descriptor is kept so the finally block can sync the written data to storage
            // before closing.
            outFd = ((FileOutputStream) out).getFD();
            
            byte[] buffer = new byte[BUFFER_SIZE];
            long currentBytes = 0;
            L.d(TAG, "Content Length: " + mContentLength + " for Download Url " + url);
            while (true) {
                // Checked before each read, so a stop takes effect within one buffer of up to 4096
                // bytes; the partial files are deleted and CANCEL is returned.
                if (stop) {
                    L.d(TAG, "Stopping the download as Download Request is cancelled for Downloaded Url " + url);
                    cleanupDestination();
                    ret = CANCEL;
                    break;
                }
                int bytesRead = in.read(buffer);
                if (bytesRead == -1) {
                    ret = SUCCESS;
                    L.d(TAG, "Download Url " + url + " success.");
                    break;
                }
                // Chunked responses leave mContentLength at -1, so no progress is reported for
                // them.
                if (mContentLength != -1) {
                    // Reports before counting this chunk: a 10000-byte body read in full 4096-byte
                    // buffers gives calls (4096, 0), (4096, 4096) and (1808, 8192).
                    updateDownloadProgress(bytesRead, currentBytes, mContentLength);
                }
                out.write(buffer, 0, bytesRead);
                currentBytes += bytesRead;
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException E) {
                }
            }

            // Flush and sync errors are ignored; the stream is still closed in the inner finally.
            try {
                if (out != null) {
                    out.flush();
                }
                if (outFd != null) {
                    outFd.sync();
                }
            } catch (IOException e) {

            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException E) {
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Any Transfer-Encoding makes Content-Length ignored, so "chunked" gives a length of -1 but
     * returns 1, while a missing length without chunking returns -1.
     */
    private int readResponseHeaders(HttpURLConnection conn) {
        final String transferEncoding = conn.getHeaderField("Transfer-Encoding");
        if (null == transferEncoding) {
            mContentLength = getHeaderFieldLong(conn, "Content-Length", -1);
        } else {
            L.d(TAG, "Ignoring Content-Length since Transfer-Encoding is also defined for Downloaded Url " + url);
            mContentLength = -1;
        }

        if ((mContentLength == -1) && ((null == transferEncoding) || !transferEncoding.equalsIgnoreCase("chunked"))) {
            return -1;
        } else {
            return 1;
        }
    }

    private long getHeaderFieldLong(URLConnection conn, String field, long defaultValue) {
        try {
            // A missing header gives null, which Long.parseLong rejects with
            // NumberFormatException, so absent and malformed values both yield the default.
            return Long.parseLong(conn.getHeaderField(field));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Deletes the final file as well as the .download file, so a failed or cancelled run also
     * removes an earlier completed download at destPath.
     */
    private void cleanupDestination() { 
        L.d(TAG, "cleanupDestination() deleting " + getDownloadPath(destPath));
        FileUtils.delete(new File(destPath));
        FileUtils.delete(new File(getDownloadPath(destPath)));
    }

    /**
     * Static, so no instance is needed; for example "/x/ep.mp4" becomes "/x/ep.mp4.download".
     */
    public static String getDownloadPath(String path) {
        return path + ".download";
    }

    /**
     * downloadedBytes excludes readBytes, and totalBytes is the Content-Length; without a listener
     * the progress is dropped.
     */
    private void updateDownloadProgress(long readBytes, long downloadedBytes, long totalBytes) {
        if (null != listener) {
            listener.onProgress(readBytes, downloadedBytes, totalBytes);
        }
    }

    public interface DownloadListener {
        public void onProgress(long readBytes, long downloadedBytes, long totalBytes);
    }
}
