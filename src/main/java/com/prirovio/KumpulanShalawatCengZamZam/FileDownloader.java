package com.prirovio.KumpulanShalawatCengZamZam;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a file over HTTP/HTTPS. A download is started by an {@code Intent} sent to this
 * service; an {@code Intent} with the {@code ACTION_CANCEL} action cancels the download.
 *
 * <p>An {@code Intent}, used for starting the download, must contain the following extra
 * attributes:</p>
 * <ul>
 *     <li>{@code EXTRA_FROM_URI} specifies the HTTP/HTTPS URI of the file.</li>
 *     <li>{@code EXTRA_TO_PATH} specifies the full path of the file.</li>
 *     <li>{@code EXTRA_OVERWRITE} specifies whether an existing file should be overwritten or not.
 *     The default is {@code true}.</li>
 * </ul>
 *
 * <p>{@code FileDownloader} broadcasts an event during the download process, which can be used to
 * track the progress. Intents for these broadcast events contain, as extras, the URI of the file
 * specified by {@code EXTRA_FROM_URI}:</p>
 * <ul>
 *     <li>{@code ACTION_DOWNLOADING} broadcast when downloading starts.</li>
 *     <li>{@code ACTION_PROGRESS} broadcast during the download process. It has the following extra
 *     attributes:
 *     <ul>
 *         <li>{@code EXTRA_PROGRESS_BYTES} contains the number of bytes downloaded so far.</li>
 *         <li>{@code EXTRA_TOTAL_BYTES} contains the total number of bytes to be downloaded.</li>
 *     </ul>
 *     </li>
 *     <li>{@code ACTION_DOWNLOADED} broadcast once downloading is completed. It has the following
 *     extra attributes:
 *     <ul>
 *         <li>{@code EXTRA_TO_PATH} also provided for {@code ACTION_DOWNLOADING}, contains the
 *         full path of the successfully downloaded file.</li>
 *         <li>{@code EXTRA_AUTOPLAY} with the value of {@code EXTRA_AUTOPLAY} in the starting
 *         intent, or {@code false} if it had none.</li>
 *     </ul>
 *     </li>
 *     <li>{@code ACTION_ERROR} broadcast if an error occurs during the download process. It has the
 *     following extra attributes:
 *     <ul>
 *         <li>{@code EXTRA_ERROR_MESSAGE} provides an optional error message.</li>
 *     </ul>
 *     </li>
 *     <li>{@code ACTION_CANCELLED} broadcast if a download is cancelled.</li>
 * </ul>
 */
public class FileDownloader extends IntentService {
  /** Broadcast action: This is one of the broadcast actions that can be fired by downloader. */
  public static final String ACTION_DOWNLOADING =
    "com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.broadcast.DOWNLOADING";

  /** Broadcast action: This is one of the broadcast actions that can be fired by downloader. */
  public static final String ACTION_PROGRESS =
    "com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.broadcast.PROGRESS";

  /** Broadcast action: This is one of the broadcast actions that can be fired by downloader. */
  public static final String ACTION_DOWNLOADED =
    "com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.broadcast.DOWNLOADED";

  /** Broadcast action: This is one of the broadcast actions that can be fired by downloader. */
  public static final String ACTION_ERROR =
    "com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.broadcast.ERROR";

  /** Broadcast action: This is one of the broadcast actions that can be fired by downloader. */
  public static final String ACTION_CANCELLED =
    "com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.broadcast.CANCELLED";

  /**
   * Start action that cancels the running download instead of queuing a new one. It is matched
   * against EXTRA_FROM_URI in onStartCommand.
   */
  public static final String ACTION_CANCEL =
    "com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.action.CANCEL";

  public static final String EXTRA_FROM_URI =
    "com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI";

  public static final String EXTRA_TO_PATH =
    "com.prirovio.KumpulanShalawatCengZamZam.extra.TO_PATH";

  public static final String EXTRA_PROGRESS_BYTES =
    "com.prirovio.KumpulanShalawatCengZamZam.extra.PROGRESS_BYTES";

  public static final String EXTRA_TOTAL_BYTES =
    "com.prirovio.KumpulanShalawatCengZamZam.extra.TOTAL_BYTES";

  public static final String EXTRA_ERROR_MESSAGE =
    "com.prirovio.KumpulanShalawatCengZamZam.extra.ERROR_MESSAGE";

  /**
   * Optional value passed through to HttpDownloader.openConnection.
   */
  public static final String EXTRA_ACCEPT_HEADER =
    "com.prirovio.KumpulanShalawatCengZamZam.extra.ACCEPT_HEADER";

  /**
   * Optional list of MIME types. A response with one of them aborts the download and broadcasts
   * ACTION_ERROR.
   */
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
    "com.prirovio.KumpulanShalawatCengZamZam.extra.UNACCEPTABLE_MIME_TYPES";

  public static final String EXTRA_OVERWRITE =
    "com.prirovio.KumpulanShalawatCengZamZam.extra.OVERWRITE";

  /**
   * Copied unchanged into the ACTION_DOWNLOADED broadcast. Defaults to false.
   */
  public static final String EXTRA_AUTOPLAY =
    "com.prirovio.KumpulanShalawatCengZamZam.extra.AUTOPLAY";

  public FileDownloader() {
    // IntentService uses this name for its worker thread.
    super("FileDownloader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel request was handled in onStartCommand and is no download.
    if (ACTION_CANCEL.equals(intent.getAction())) return;
    // Kept in a volatile field because onStartCommand compares cancel requests against it on the
    // main thread while this method runs on the worker thread.
    sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
    String destPath = intent.getStringExtra(EXTRA_TO_PATH);
    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

    // Without a source URL and a destination there is nothing to download. Only an error broadcast
    // is sent.
    if (sourceUrl == null || destPath == null) {
      notifyError(sourceUrl, getString(R.string.error_invalid_parameters));
      return;
    }

    File file = downloadFile(sourceUrl, destPath, acceptHeader, unacceptable, overwrite);
    // Cancellation takes precedence, so no ACTION_DOWNLOADED is sent even if the file was written.
    // A null file means downloadFile has already broadcast the error.
    if (cancelled) {
      notifyCancelled(sourceUrl);
    } else if (file != null) {
      boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
      notifyDownloaded(sourceUrl, file.getAbsolutePath(), autoplay);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (action != null && action.equals(ACTION_CANCEL)) {
        String downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A cancel request without EXTRA_FROM_URI cancels whatever is running. Otherwise the URI
        // must be non-empty and equal the current source, so an empty string never cancels.
        if (downloadUri == null || downloadUri.length() > 0 && downloadUri.equals(sourceUrl)) {
          // Both flags are set. The service flag decides the result in onHandleIntent, and the
          // listener flag is returned from onProgress to the downloader.
          cancelled = true;
          if (progressListener != null) {
            progressListener.cancelled = true;
          }
          notifyCancelled(sourceUrl);
          this.stopSelf();
        }
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns the destination file on success. An existing file is returned without any broadcast
   * when overwrite is false. Returns null after an I/O error, which has already been broadcast.
   * Throws IllegalArgumentException if the destination is a directory and no file name can be
   * guessed.
   */
  private File downloadFile(String sourceUrl, String destPath, String acceptHeader,
                            Collection<String> unacceptableMimeTypes, boolean overwrite) {
    if (sourceUrl == null || destPath == null) return null;
    File file = new File(destPath);
    if (file.isDirectory()) {  // destination path is a directory...
      String fileName = URLUtil.guessFileName(sourceUrl, null, null);
      if (fileName != null) file = new File(file, fileName);
      else throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
    }

    // If file already downloaded and overwrite is not requested, exit.
    if (!overwrite && file.exists()) return file;

    boolean downloaded = false;
    WifiManager wifiManager =
      (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiManager.WifiLock wifiLock =
      wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
    try {
      if (wifiLock != null) {
        // Not reference counted, so the single release in finally frees the lock however often it
        // was acquired.
        wifiLock.setReferenceCounted(false);
        try {
          wifiLock.acquire();
        } catch (UnsupportedOperationException e) {
          e.printStackTrace();
        }
      }
      Intent intent = new Intent();
      intent.setAction(ACTION_DOWNLOADING);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FROM_URI, sourceUrl);
      // Carries the resolved absolute path, which differs from EXTRA_TO_PATH when that named a
      // directory.
      intent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
      sendBroadcast(intent);
      // Stored in a field so onStartCommand and onDestroy can flag this download as cancelled.
      progressListener = new ProgressListener(sourceUrl);
      ProgressListener listener = progressListener;
      if (sourceUrl == null) {
        throw new IllegalArgumentException("spec cannot be null");
      }
      HttpURLConnection connection =
        HttpDownloader.openConnection(sourceUrl, acceptHeader, null, 30000, 60000);
      if (connection != null) {
        // An unwanted content type is raised as an IOException so it takes the same
        // error-broadcast path as network failures.
        if (unacceptableMimeTypes != null
          && HttpDownloader.hasContentType(connection, unacceptableMimeTypes)) {
          connection.disconnect();
          throw new FileNotFoundException("Unacceptable content-type.");
        }
        HttpDownloader.saveToFile(connection, file, listener);
      }
      downloaded = true;
    } catch (IOException e) {
      e.printStackTrace();
      notifyError(sourceUrl, e.getMessage());
    } finally {
      // Released on every exit path, including exceptions other than IOException.
      if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    }

    return downloaded ? file : null;
  }

  private void notifyDownloaded(String sourceUrl, String destPath, boolean autoplay) {
    Intent intent = new Intent();
    intent.setAction(ACTION_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, sourceUrl);
    intent.putExtra(EXTRA_TO_PATH, destPath);
    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
    sendBroadcast(intent);
  }

  private void notifyError(String sourceUrl, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, sourceUrl);
    intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    sendBroadcast(intent);
  }

  private void notifyCancelled(String sourceUrl) {
    Intent intent = new Intent();
    intent.setAction(ACTION_CANCELLED);
    intent.putExtra(EXTRA_FROM_URI, sourceUrl);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    sendBroadcast(intent);
  }

  /**
   * Stops an in-flight transfer through the listener's flag when the service is destroyed.
   */
  @Override
  public void onDestroy() {
    cancelled = true;
    if (progressListener != null) progressListener.cancelled = true;
    super.onDestroy();
  }

  /**
   * Per-download callback that broadcasts progress and tells the downloader whether to stop.
   */
  private final class ProgressListener implements HttpDownloader.DownloadProgressCallback {
    volatile boolean cancelled;
    private String sourceUrl;
    private long totalBytes;

    ProgressListener(String sourceUrl) {
      this.sourceUrl = sourceUrl;
    }

    @Override
    public final boolean onProgress(long receivedBytes) {
      // No progress broadcasts are sent once cancelled. The returned flag reports the cancellation
      // back to the caller.
      if (!cancelled) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, sourceUrl);
        intent.putExtra(EXTRA_PROGRESS_BYTES, receivedBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(intent);
      }
      return cancelled;
    }

    @Override
    public final void addBytes(long bytes) {
      // Sum of the lengths announced so far, sent as EXTRA_TOTAL_BYTES.
      totalBytes += bytes;
    }
  }

  /**
   * Volatile because they are written on one thread and read on the other.
   */
  private volatile String sourceUrl;
  private volatile boolean cancelled;
  volatile ProgressListener progressListener;
}
