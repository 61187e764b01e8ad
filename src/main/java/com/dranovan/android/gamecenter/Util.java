package com.dranovan.android.gamecenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

public class Util {
  public static final String TAG = "Util";
  
  /**
   * Configures thread/vm policies to alert us to any potential problems.
   */
  @SuppressLint("NewApi")
  public static void enableStrictMode() {
    // Thread violations such as disk or network I/O on the calling thread are only logged. VM
    // violations such as leaked closeables also kill the process through penaltyDeath, so call
    // this in debug builds only.
    StrictMode.setThreadPolicy(
        new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
    StrictMode.setVmPolicy(
        new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().penaltyDeath().build());
  }
  
  /**
   * Dims the system UI (low profile mode) for the given view.
   */
  @SuppressLint("NewApi")
  public static void enableLowProfile(View view) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
  }

  /**
   * Utility method to encapsulate calling executeOnExecutor (if it's available).
   */
  @SuppressLint("NewApi")
  public static  <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        // From API 11 the pool executor runs tasks in parallel rather than serially. A task the
        // pool rejects is logged and dropped, never run.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
      } else {
        task.execute(params);
      }
    } catch (RejectedExecutionException ree) {
      Log.e(TAG, "rejected execution exception: " + ree);
    }
  }
  
  /**
   * Utility method to encapsulate the newer Editor.apply (if available);
   * otherwise, uses Editor.commit.
   */
  @SuppressLint("NewApi")
  public static void applyPrefs(SharedPreferences.Editor prefs) {
    // apply writes to disk asynchronously, while commit blocks until the write finishes. In both
    // cases the in-memory values change at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      prefs.apply();
    } else {
      prefs.commit();
    }
  }
  
  /**
   * Utility method to determine whether the wifi is currently turned on.
   */
  public static boolean isWifiActive(Context context) {
    if (context == null) return false;
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    return ni != null && ni.isConnectedOrConnecting();
  }
  
  /**
   * Simple check of internet connectivity.
   */
  public static boolean isOnline(Context context) {
    // A null context reports offline. Otherwise a network must be both available and connected.
    if (context == null) return false;
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() &&
            cm.getActiveNetworkInfo().isConnected()) {
            return true;
        }
        return false;
  }

  /**
   * Returns the number of density-independant pixels based on the given
   * physical pixels and the density of the hosting Activity's display.
   * @param activity  The hosting Activity
   * @param pixels    A physical pixel value.
   * @return          A value in density-independant pixels based on the input.
   */
  public static int pixelsToDp(Activity activity, int pixels) {
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // The result is truncated, so 301 px at density 2.0 gives 150 dp.
    return (int) (pixels / metrics.density);
  }

  /**
   * Returns the number of physical (non-density-independant) pixels based on the
   * given density-independant pixels and the density of the hosting Activity's
   * display.
   * @param activity  The hosting Activity
   * @param dp        A value in density-independant pixels.
   * @return          A physical pixel value based on the dp input.
   */
  public static int dpToPixels(Activity activity, int dp) {
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // The result is truncated, so 15 dp at density 1.5 gives 22 px, not 23.
    return (int) (dp * metrics.density);
  }

  /**
   * Takes as input a timestamp and the current time, and returns a String
   * representing the age of the timestamp.
   */
  public static String toAge(long now, long timestamp, SimpleDateFormat dateformatter) 
              throws NumberFormatException {
    // A timestamp in the future makes delta negative, which falls into the first branch and reads
    // "1 minute ago".
    long delta = now - timestamp;
    String val = "";
    // A negative timestamp is treated as unknown and yields an empty string.
    if (timestamp < 0) {
      return val;
    }
    // Boundaries: 90 s gives "1 minute ago", exactly 3,600,000 ms gives "60 minutes ago", and 90
    // min gives "1 hour ago". Integer division truncates, so 5.9 hours gives "5 hours". The
    // largest constant, 604,800,000, still fits in an int.
    if (delta < 2 * 60 * 1000) {
      val = "1 minute ago";
    } else if (delta <= 60 * 60 * 1000) {
      val = (delta / (60 * 1000)) + " minutes ago";
    } else if (delta < 2 * 60 * 60 * 1000) {
      val = "1 hour ago";
    } else if (delta <= 24 * 60 * 60 * 1000) {
      val = (delta / (60 * 60 * 1000)) + " hours ago";
    } else if (delta < 2 * 24 * 60 * 60 * 1000) {
      val = "1 day ago";
    } else if (delta <= 7 * 24 * 60 * 60 * 1000) {
      val = (delta / (24 * 60 * 60 * 1000)) + " days ago";
    } else {
      // SimpleDateFormat is not thread-safe, so callers sharing one formatter across threads are
      // serialized on it. Anything older than seven days is shown as a date.
      synchronized (dateformatter) {
        val = dateformatter.format(new Date(timestamp));
      }
    }
    return val;
  }
  
  public static void resizeImageView(ImageView fragmentImageView, int smallerDimension,
      int definitionX, int definitionY) {
    resizeImageView(fragmentImageView, smallerDimension, definitionX, definitionY, -1);
  }
  
  /**
   * Utility method to resize a given ImageView based on the size of the image contained
   * within and the given smallerDimension, which specifies the width and/or height of
   * the ImageView (depending on the aspect ratio of the image within).
   * @param fragmentImageView the given ImageView to be resized
   * @param smallerDimension the dimension to use when resizing (either width or height)
   * @param definitionX the width of the main image
   * @param definitionY the height of the main image
   * @param parentHeight the height of the parent within which this view must fit
   */
  public static void resizeImageView(ImageView fragmentImageView, int smallerDimension,
    int definitionX, int definitionY, int parentHeight) {
    int width = smallerDimension;
    // The height keeps the image's aspect ratio. For example, width 300 with a 400x200 image gives
    // height 150.
    int height = (int) (width / (float) definitionX * definitionY);
    // -1 means there is no parent limit. Otherwise an overflowing height is capped and the width
    // is shrunk to match: 600 capped to 400 on a 400x200 image gives width 800.
    if (parentHeight != -1 && height > parentHeight) {
      height = parentHeight;
      width = (int) (height * (float) definitionX / definitionY);
    }
    fragmentImageView.getLayoutParams().height = height;
    fragmentImageView.getLayoutParams().width = width;
    fragmentImageView.requestLayout();
  }
  
  /**
   * Utility method to download content from the network into a byte array.
   */
  public static byte[] downloadContent(String imageUrl) throws MalformedURLException, IOException {
    return downloadContent(imageUrl, null);
  }
  
  /**
   * Utility method to download content from the network into a byte array.
   * If prefs are given, the ETag of the content is stored and sent on later requests.
   */
  @SuppressLint("CommitPrefEdits")
  public static byte[] downloadContent(String imageUrl, SharedPreferences prefs) 
              throws MalformedURLException, IOException {
    String etagval = null;
    String etagsuffix = null;
    if (prefs != null) {
      // The key is "etag-" plus the URL's hashCode. URLs with equal hash codes therefore share one
      // stored ETag.
      etagsuffix = String.valueOf(imageUrl.hashCode());
      etagval = prefs.getString("etag-" + etagsuffix, null);
    }
    URL url = new URL(imageUrl);
    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
    if (etagval != null) {
      urlConnection.setRequestProperty("If-None-Match", etagval);
    }
    urlConnection.connect();
    int responseCode = urlConnection.getResponseCode();
    if (responseCode != HttpURLConnection.HTTP_OK) {
      urlConnection.disconnect();
      return null;
    }
    String newEtag = urlConnection.getHeaderField("ETag");
    InputStream stream = urlConnection.getInputStream();
    
    stream.available();
    
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int bytesRead = 0;
    try {
      while ((bytesRead = stream.read(buffer, 0, buffer.length)) != -1) {
        byteStream.write(buffer, 0, bytesRead);
      }
    } finally {
      byteStream.close();
      stream.close();
      urlConnection.disconnect();
    }
    // The ETag is saved only after the whole body has been read. A read that throws leaves the
    // previous ETag in place.
    if (prefs != null && newEtag != null) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("etag-" + etagsuffix, newEtag);
      applyPrefs(editor);
    }
    return byteStream.toByteArray();
  }
  
  /**
   * Utility method to download content from the network as a UTF-8 String.
   * If prefs are given, the ETag of the content is stored and sent on later requests.
   */
  @SuppressLint("CommitPrefEdits")
  public static String downloadString(String imageUrl, SharedPreferences prefs) 
      throws MalformedURLException, IOException {
    String etagval = null;
    String etagsuffix = null;
    if (prefs != null) {
      etagsuffix = String.valueOf(imageUrl.hashCode());
      etagval = prefs.getString("etag-" + etagsuffix, null);
    }
    URL url = new URL(imageUrl);
    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
    if (etagval != null) {
      urlConnection.setRequestProperty("If-None-Match", etagval);
    }
    urlConnection.connect();
    int responseCode = urlConnection.getResponseCode();
    if (responseCode != HttpURLConnection.HTTP_OK) {
      urlConnection.disconnect();
      return null;
    }
    String newEtag = urlConnection.getHeaderField("ETag");
    BufferedReader reader = new BufferedReader(new InputStreamReader(
        urlConnection.getInputStream(), Charset.forName(
             "UTF-8")), 4 * 1024);
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[4096];
    int numRead = 0;
    try {
      while ((numRead = reader.read(buf, 0, buf.length)) != -1) {
        sb.append(buf, 0, numRead);
      }
    } finally {
      reader.close();
      urlConnection.disconnect();
    }
    if (prefs != null && newEtag != null) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("etag-" + etagsuffix, newEtag);
      Util.applyPrefs(editor);
    }
    return sb.toString();
  }

  public static long getVMHeapSize() {
    return Runtime.getRuntime().totalMemory();
  }

  public static long getVMHeapAllocated() {
    return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
  }

  public static long getNativeHeapAllocated() {
    return Debug.getNativeHeapAllocatedSize();
  }

  /**
   * The order is heap size, heap allocated, native allocated. calcMemoryStats relies on this
   * order.
   */
  public static long[] getMemoryStats() {
    return new long[] {
      getVMHeapSize(),
      getVMHeapAllocated(),
      getNativeHeapAllocated()
    };
  }

  /**
   * Code for memory footprinting.
   */
  public static String calcMemoryStats(long[] startstats, long[] endstats) {
    // Both arrays need at least three entries laid out as getMemoryStats returns them. Each value
    // is end minus start.
    return "vmsize:" + (endstats[0] - startstats[0]) + " " +
        "vmalloc:" + (endstats[1] - startstats[1]) + " " +
        "nativealloc:" + (endstats[2] - startstats[2]);
  }

  public static int getMemoryClass(Context context) {
    ActivityManager am =
        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    return am.getMemoryClass();
  }

  public static SimpleDateFormat getInputDateFormatter() {
    // Simple formatter to parse ISO8601-style timestamps
    return new SimpleDateFormat("yyyy-MM-dd'T'H:mm:ssz", Locale.US);
  }

  public static SimpleDateFormat getOutputDateFormatter(boolean includeTime) {
    // Simple formatter to produce a display timestamp
    if (includeTime) {
      return new SimpleDateFormat("MMM d 'at' h:mm a", Locale.US);
    } else {
      return new SimpleDateFormat("MMM d 'at' ", Locale.US);
    }
  }

  public static SimpleDateFormat getMultilineOutputDateFormatter(boolean includeTime) {
    // Simple formatter to produce a display timestamp
    if (includeTime) {
      return new SimpleDateFormat("MMM d\nh:mm a", Locale.US);
    } else {
      return new SimpleDateFormat("MMM d", Locale.US);
    }
  }

  public static String convertDate(SimpleDateFormat inputFormatter,
      SimpleDateFormat outputFormatter, String dateString) throws ParseException {
    // Throws ParseException when dateString does not match the input pattern.
    Date date = inputFormatter.parse(dateString);
    return outputFormatter.format(date);
  }
}
