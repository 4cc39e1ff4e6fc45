/*
 * Copies an HTTP response body into a file and throws an IOException naming the status and address
 * for any status outside the 2xx range.
 */
package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class FileDownloader {

    /**
     * Fetches the address and writes the body into the file; throws when it fails.
     */
    public static void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 204 gives 2 and passes, 404 gives 4
            // and throws before the file is opened.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + url);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            // Runs on success and on any throw, so the connection is released either way.
            connection.disconnect();
        }
    }
}
