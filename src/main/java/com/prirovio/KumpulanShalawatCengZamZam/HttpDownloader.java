/*
 * Downloads over HTTP. openConnection sends the GET request and returns only after a 2xx status.
 * hasContentType can then check the media type. saveToFile streams the body into a ".part" file,
 * reports progress to the callback and renames the file over the destination only when it is
 * complete. The callback's onProgress return value is the only way to stop a running download.
 * saveToFile always disconnects the connection it is given.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP/HTTPS downloads for FileDownloader.
 */
public final class HttpDownloader {

  /**
   * Added to the destination's path for the file written while the download runs. It is renamed
   * to the destination only once complete, so a cancelled or failed download never leaves a
   * partial file under the destination's name.
   */
  public static final String PARTIAL_SUFFIX = ".part";

  /** Progress is reported each time this many more bytes have arrived, and at the end. */
  private static final int PROGRESS_STEP = 64 * 1024;

  /**
   * Told how a download goes.
   */
  public interface DownloadProgressCallback {
    /**
     * Called with the bytes received so far. Returning true stops the download.
     */
    boolean onProgress(long receivedBytes);

    /**
     * Called with the number of bytes the download will add, when the server gives a length.
     */
    void addBytes(long bytes);
  }

  /**
   * Static methods only; never instantiated.
   */
  private HttpDownloader() {
  }

  /**
   * Sends a GET request and returns the connection once the response headers are in. An answer
   * other than 2xx is thrown as an IOException naming the status.
   *
   * @param acceptHeader value of the Accept header, or null for none
   * @param userAgent value of the User-Agent header, or null for the default
   */
  public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                 int connectTimeout, int readTimeout)
    throws IOException {
    URLConnection urlConnection = new URL(url).openConnection();
    // A file: or other non-HTTP URL opens a different connection type and is refused here.
    if (!(urlConnection instanceof HttpURLConnection)) {
      throw new IOException("Not an HTTP URL: " + url);
    }
    HttpURLConnection connection = (HttpURLConnection) urlConnection;
    connection.setConnectTimeout(connectTimeout);
    connection.setReadTimeout(readTimeout);
    if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
    if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
    // getResponseCode sends the request and blocks until the status line arrives, bounded by the
    // two timeouts.
    int code = connection.getResponseCode();
    if (code < 200 || code >= 300) {
      // The message is read before disconnect, which releases the connection.
      String message = connection.getResponseMessage();
      connection.disconnect();
      throw new IOException("HTTP " + code + (message != null ? " " + message : ""));
    }
    return connection;
  }

  /**
   * True when the response's media type (without parameters such as charset) is one of types,
   * compared without regard to case.
   */
  public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
    String contentType = connection.getContentType();
    if (contentType == null) return false;
    int semicolon = contentType.indexOf(';');
    // "audio/mpeg; charset=binary" is cut to "audio/mpeg" before the comparison.
    if (semicolon >= 0) contentType = contentType.substring(0, semicolon);
    contentType = contentType.trim().toLowerCase(Locale.US);
    for (String type : types) {
      // Null entries in types are skipped rather than failing the comparison.
      if (type != null && contentType.equals(type.trim().toLowerCase(Locale.US))) return true;
    }
    return false;
  }

  /**
   * Writes the response body to file, replacing it. The body goes to file + PARTIAL_SUFFIX first
   * and is renamed once complete; if callback stops the download, or it fails, the partial file
   * is deleted and file is left as it was. The connection is closed in every case.
   */
  public static void saveToFile(HttpURLConnection connection, File file,
                                DownloadProgressCallback callback) throws IOException {
    // The partial file sits next to the destination, e.g. episode.mp3.part, so the rename stays in
    // one directory.
    File partial = new File(file.getPath() + PARTIAL_SUFFIX);
    boolean complete = false;
    try {
      // getContentLength gives -1 when the length header is missing or too large for an int. Then
      // addBytes is never called.
      int length = connection.getContentLength();
      if (callback != null && length > 0) callback.addBytes(length);
      InputStream in = connection.getInputStream();
      try {
        OutputStream out = new FileOutputStream(partial);
        boolean stopped = false;
        try {
          byte[] buffer = new byte[8192];
          long received = 0;
          // reported holds the byte count at the last report, so a report fires after at least
          // PROGRESS_STEP more bytes.
          long reported = 0;
          int count;
          while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            received += count;
            // With full 8192-byte reads, this fires every 8 reads, at 65536, 131072 and so on.
            if (callback != null && received - reported >= PROGRESS_STEP) {
              reported = received;
              if (callback.onProgress(received)) {
                stopped = true;
                break;
              }
            }
          }
          // A final report of the exact total, even when the last step was short. Returning true
          // here still stops the download, and the complete partial file is deleted.
          if (!stopped && callback != null) stopped = callback.onProgress(received);
        } finally {
          // The output is closed before the rename, so every byte is on disk when the file takes
          // the destination's name.
          out.close();
        }
        if (!stopped) {
          // If the rename fails, complete stays false, so the finally below deletes the partial
          // file.
          if (!partial.renameTo(file)) throw new IOException("Unable to write " + file);
          complete = true;
        }
      } finally {
        in.close();
      }
    } finally {
      connection.disconnect();
      // Runs for a stop, an exception and a failed rename alike, so only a finished download
      // leaves a file behind.
      if (!complete) partial.delete();
    }
  }
}
