package com.ixsatix.utilities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Class to load images from remote URLs, keeping thumbnails in a cache on disk.
 */
public class ImageLoader extends Object {

    /**
     * Weak keys let views the UI has let go of drop out of the map. The value is the last URL
     * asked for each view, and a finished download is shown only if it still matches.
     */
    private Map<ImageView, String> imageViews = Collections
            .synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * A stack, so the most recently requested thumbnail is started first.
     */
    private PhotosQueue photosQueue = new PhotosQueue();
    private ThreadGroup mThreadGroup;
    /**
     * Read each time a download is about to start. Lowering it does not stop threads already
     * running.
     */
    public int maxThreadsNumber = DEFAULT_MAX_THREADS;
    private static final String thumbsDirectory = HCUtils.getThumbsCacheDirectory();
    public static final int DEFAULT_MAX_THREADS = 5;
    private int currentThreadId = 0;
    private Handler mHandler;

    public int getMaxThreadsNumber() {
        return maxThreadsNumber;
    }

    public void setMaxThreadsNumber(final int maxThreadsNumber) {
        this.maxThreadsNumber = maxThreadsNumber;
    }

    public ImageLoader() {
        mThreadGroup = new ThreadGroup("ImageLoaderThreads");
        // Threads in the group are capped at MIN_PRIORITY + 3 (1 + 3 = 4) so they stay below
        // normal UI work.
        mThreadGroup.setMaxPriority(Thread.MIN_PRIORITY + 3);
        // The Handler binds to the Looper of the constructing thread, so the loader must be built
        // on a Looper thread, normally the UI thread. Follow-up downloads are started on that
        // thread.
        mHandler = new Handler();
    }

    /**
     * Starts at most one thread per call, taking the newest entry. Does nothing on an empty queue
     * or when the group already has maxThreadsNumber live threads.
     */
    private void startNewImageDownloadingIfNeeded() {
        if (photosQueue.photosToLoad.size() == 0) {
            return;
        }

        if (mThreadGroup.activeCount() < maxThreadsNumber) {
            PhotoToLoad p;
            synchronized (photosQueue.photosToLoad) {
                p = photosQueue.photosToLoad.pop();
            }
            if (p != null) {
                Thread newThread = new Thread(mThreadGroup, new PhotoLoader(p),
                        "" + ++currentThreadId);
                newThread.start();
            }
        }
    }

    /**
     * Method to download an image from a URL.
     * 
     * @param url
     * @param imageView
     */
    public void downloadImage(final String url, final ImageView imageView) {
        // Angle 0 reads and writes the cache file without an angle suffix.
        downloadImage(url, imageView, 0);
    }

    /**
     * Method to download an image from a URL.
     * 
     * @param url
     * @param imageView
     * @param rotationAngle
     */
    public void downloadImage(final String url, final ImageView imageView, final int rotationAngle) {

        /**
         * Store the URL in the ImageView so it will be used to determine whether the View is about
         * to be recycled.
         */
        imageViews.put(imageView, url);

        /**
         * Check the cache to see if the Bitmap has already been downloaded. If it has, load it from
         * the cache.
         */
        Bitmap bitmap = getBitmapFromCache(url, rotationAngle);

        // A cache hit is decoded from disk on the calling thread and shown at once.
        if (bitmap != null) {

            /** If it's already been downloaded, load it right away. */
            imageView.setImageBitmap(bitmap);
        } else {

            /**
             * Otherwise, add it to the queue so it will be downloaded at some point and clear the
             * ImageView so we don't get a stale picture.
             */
            queuePhoto(url, imageView, rotationAngle);

            /** Also, clear the ImageView so we don't get a stale picture. */
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Older pending entries for the same view are dropped first, so each view has at most one
     * pending request: the newest.
     */
    private void queuePhoto(final String url, final ImageView imageView, final int rotationAngle) {

        if (photosQueue.photosToLoad.size() > 0) {
            synchronized (photosQueue.photosToLoad) {
                // This ensures that the newest thumbnails are loaded, not the oldest ones.
                photosQueue.Clean(imageView);
            }
        }

        /** The image is not in the cache, we will have to download it */
        synchronized (photosQueue.photosToLoad) {
            PhotoToLoad p = new PhotoToLoad(url, imageView, rotationAngle);
            photosQueue.photosToLoad.push(p);
            photosQueue.photosToLoad.notifyAll();
        }

        /** Start a new thread if needed. */
        startNewImageDownloadingIfNeeded();
    }

    private class PhotoToLoad {
        public ImageView imageView;
        public String url;
        public int angle;

        public PhotoToLoad(final String u, final ImageView i, final int rotationAngle) {
            url = u;
            imageView = i;
            angle = rotationAngle;
        }
    }

    /**
     * Class representing a photo queue - a synchronized stack with possibility of cleaning for a
     * certain view.
     */
    class PhotosQueue {
        private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

        /**
         * Caller must hold the photosToLoad lock. Views are compared by identity. The index
         * advances only when nothing is removed, because remove shifts later entries left.
         */
        public void Clean(final ImageView view) {

            /** Cleans the queue for the specified view. */
            for (int j = 0; j < photosToLoad.size();) {
                if (photosToLoad.get(j).imageView == view) {
                    photosToLoad.remove(j);
                }
                else {
                    ++j;
                }
            }
        }
    }

    /**
     * Finally, one Runnable used to display the bitmap in the UI thread.
     */
    class BitmapDisplayer implements Runnable {
        /**
         * Runs on the UI thread. A null bitmap clears the view.
         */
        Bitmap bitmap = null;
        ImageView imageView;
        String url;

        public BitmapDisplayer(final Bitmap b, final ImageView i) {
            bitmap = b;
            imageView = i;
        }

        @Override
        public void run() {

            /**
             * Show the image associated to the ImageView.
             */
            if (url != null && !url.equals(imageViews.get(imageView))) {
                return;
            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
            else {
                imageView.setImageDrawable(null);
            }
        }
    }

    /**
     * One thread per photo. When it finishes, it schedules the next queued download, which keeps
     * the queue draining.
     */
    class PhotoLoader implements Runnable {
        private PhotoToLoad photoToLoad;

        public PhotoLoader(final PhotoToLoad photoToLoad) {
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run() {
            Bitmap bmp = null;

            try {

                /**
                 * Download the image.
                 */
                bmp = downloadBitmap(photoToLoad.url, photoToLoad.angle);

                /**
                 * Add it to the cache.
                 */
                addBitmapToCache(photoToLoad.url, bmp, photoToLoad.angle);
            } catch (final Throwable e) {
            }

            /**
             * Do the following if the ImageView hasn't been recycled by being reused as another
             * View.
             */
            final String tag = imageViews.get(photoToLoad.imageView);
            // Skipped when the view now maps to another URL or has been collected. The bitmap is
            // then dropped, though it may already be cached.
            if ((tag != null) && tag.equals(photoToLoad.url) && bmp != null) {
                BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView);
                bd.url = photoToLoad.url;

                // runOnUiThread needs an Activity. Other contexts are only logged and the view
                // stays empty.
                if (photoToLoad.imageView.getContext() instanceof Activity) {
                    Activity a = (Activity) photoToLoad.imageView.getContext();

                    a.runOnUiThread(bd);
                }
                else {
                    Log.e("TEST", "image cannot be shown because of non activity context");
                }
            }
            // Posted to the Handler's thread after 50 ms rather than called here. While run() is
            // still executing, this thread would count in activeCount.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    startNewImageDownloadingIfNeeded();
                }
            }, 50);
        }
    }

    /**
     * Method to download a Bitmap from a URL.
     * 
     * @param url
     * @param rotationAngle
     * @return
     */
    Bitmap downloadBitmap(final String url, final int rotationAngle) {
        // A null URL yields null, and nothing is cached.
        if (url == null) {
            return null;
        }
        Bitmap bitmapToCache = null;
        final HttpClient client = new DefaultHttpClient();
        final HttpGet getRequest = new HttpGet(url);
        try {
            final HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();

            // Any status other than 200 yields null without reading the body.
            if (statusCode != HttpStatus.SC_OK) {
                return null;
            }

            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();

                    Log.d("TEST", "SERVER decode bitmap stream " + url);

                    // Wrapped so the decoder's skip() calls do not stop early on a slow network
                    // stream.
                    final Bitmap b = BitmapFactory.decodeStream(new FlushedInputStream(inputStream));

                    // b is recycled right after, so the thumbnail must not share pixels with it.
                    bitmapToCache = HCUtils.getBitmapToFitThumb(b, 80, 80, 10,
                            rotationAngle);

                    if (b != null) {
                        b.recycle();
                    }
                } catch (final Throwable e) {
                    // A decode failure returns whatever was built so far, usually null. The
                    // finally block still closes the stream.
                    return bitmapToCache;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    // Consuming the entity releases the connection.
                    entity.consumeContent();
                }
            }
        } catch (IOException e) {
            // Aborting releases the connection. If only the close in finally fails, the thumbnail
            // already built is still returned.
            getRequest.abort();
        } catch (IllegalStateException e) {
            getRequest.abort();
        } catch (final Exception e) {
            getRequest.abort();
        } catch (final Throwable t) {
            getRequest.abort();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return bitmapToCache;
    }

    /**
     * Input stream whose skip() reads a byte when the wrapped stream skips nothing, so that
     * skipping only stops at the end of the stream.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(final InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(final long n) throws IOException {
            // Returns less than n only at end of stream. Example: n = 100 and in.skip() returns 0,
            // so one byte is read and counted as 1, and the loop asks for the remaining 99.
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    final int b = read();
                    if (b < 0) {
                        break; // we reached EOF
                    }
                    else {
                        bytesSkipped = 1; // we read one byte
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

    /**
     * Interrupts all download threads, but only when the loader is garbage-collected.
     */
    @Override
    protected void finalize() throws Throwable {

        /** Shut down all running threads */
        mThreadGroup.interrupt();
        super.finalize();
    }

    /**
     * Method to add a bitmap to the cache.
     * 
     * @param url
     * @param bitmap
     */

    private void addBitmapToCache(final String url, final Bitmap bitmap) {
        // File name is thumbsDirectory + url.hashCode() + ".png", so thumbsDirectory must end with
        // a separator. A hash of -42 gives "-42.png", and URLs with equal hash codes share a file.
        // PNG is lossless, so 90 has no effect.
        if (bitmap != null) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(
                        new StringBuilder(String.valueOf(thumbsDirectory)).append(url.hashCode()).append(
                                ".png").toString());
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
                out.close();
            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (final IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Method to add a bitmap to the cache.
     * 
     * @param url
     * @param bitmap
     * @param rotationAngle
     */
    private void addBitmapToCache(final String url, final Bitmap bitmap, final int rotationAngle) {
        // Non-zero angles append "_" + angle, e.g. hash 42 and angle 90 give "42_90.png". This
        // must match getBitmapFromCache.
        if (rotationAngle == 0) {
            addBitmapToCache(url, bitmap);
        }
        else {
            if (bitmap != null) {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(new StringBuilder(String.valueOf(thumbsDirectory))
                            .append(url.hashCode()).append("_").append(rotationAngle).append(
                                    ".png").toString());
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                    out.close();
                } catch (final Exception e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (final IOException e) {
                        }
                    }
                }
            }

        }
    }

    /**
     * Method to get a bitmap from the cache.
     * 
     * @param url
     * @return
     */

    private Bitmap getBitmapFromCache(final String url) {
        // Runs on the caller's thread. A missing or unreadable file gives null.
        Log.d("TEST", "SERVER getBitmapFromCache " + url);
        Bitmap b = null;
        try {
            b = BitmapFactory.decodeFile(new StringBuilder(String.valueOf(thumbsDirectory)).append(url.hashCode())
                    .append(".png").toString());
        } catch (Throwable e) {
        }
        return b;
    }

    /**
     * Method to get a bitmap from the cache.
     * 
     * @param url
     * @param rotationAngle
     */
    private Bitmap getBitmapFromCache(final String url, final int rotationAngle) {
        Log.d("TEST", "SERVER getBitmapFromCache " + url + " angle = " + rotationAngle);
        // Naming must mirror addBitmapToCache: no suffix for 0, "_" + angle otherwise.
        if (rotationAngle == 0) {
            return getBitmapFromCache(url);
        }
        else {
            Bitmap b = null;
            try {
                b = BitmapFactory.decodeFile(new StringBuilder(String.valueOf(thumbsDirectory))
                        .append(url.hashCode()).append("_").append(rotationAngle).append(
                                ".png").toString());
            } catch (Throwable e) {
            }
            return b;
        }
    }

}
