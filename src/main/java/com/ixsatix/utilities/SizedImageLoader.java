package com.ixsatix.utilities;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads a remote image into a large ImageView at the view's size. Like ImageLoader it keeps a file
 * cache in the thumbs directory, but it stores the downloaded file as is ("sized_" + hash) and
 * decodes it sampled to the view, instead of cutting an 80x80 thumbnail.
 */
public class SizedImageLoader {

  private static final int TIMEOUT_MS = 30000;
  private static final String cacheDirectory = HCUtils.getThumbsCacheDirectory();

  /**
   * The last URL asked for each view. A finished load is shown only if it still matches, so a
   * quick change of theme never shows the older picture.
   */
  private final Map<ImageView, String> imageViews = Collections
      .synchronizedMap(new WeakHashMap<ImageView, String>());

  /** Clears the view at once and shows the image when it is loaded. A null URL only clears. */
  public void download(String url, ImageView imageView) {
    imageViews.put(imageView, url);
    imageView.setImageDrawable(null);
    if (url != null) {
      DisplayMetrics metrics = imageView.getResources().getDisplayMetrics();
      int width = imageView.getWidth() > 0 ? imageView.getWidth() : metrics.widthPixels;
      int height = imageView.getHeight() > 0 ? imageView.getHeight() : metrics.heightPixels;
      new LoadTask(imageView, url, width, height).execute();
    }
  }

  private static File cacheFileFor(String url) {
    return new File(cacheDirectory + "sized_" + url.hashCode());
  }

  /** Downloads url into file; a broken download is deleted, so it is never cached. */
  private static boolean fetch(String url, File file) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return false;
      }
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
      } finally {
        out.close();
        in.close();
      }
      return true;
    } catch (IOException e) {
      file.delete();
      return false;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
    private final ImageView imageView;
    private final String url;
    private final int width;
    private final int height;

    LoadTask(ImageView imageView, String url, int width, int height) {
      this.imageView = imageView;
      this.url = url;
      this.width = width;
      this.height = height;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
      File file = cacheFileFor(url);
      if (!file.exists() && !fetch(url, file)) {
        return null;
      }
      return HCUtils.getBitmapFromFile(file, width, height, 0);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      if (bitmap != null && url.equals(imageViews.get(imageView))) {
        imageView.setImageBitmap(bitmap);
      }
    }
  }
}
