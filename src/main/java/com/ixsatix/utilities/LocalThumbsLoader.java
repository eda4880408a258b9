package com.ixsatix.utilities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.MediaType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.WeakHashMap;

/**
 * Class to load thumbs from local storage. It takes care of adding the thumb to the cache (if it
 * has been downloaded properly), and displaying it in the ImageView.
 */
public class LocalThumbsLoader extends Object {

    /**
     * View to requested file. A finished thumbnail is shown only if HCLocalMediaFile.equals
     * matches the current entry.
     */
    private Map<ImageView, HCLocalMediaFile> imageViews = Collections
            .synchronizedMap(new WeakHashMap<ImageView, HCLocalMediaFile>());
    PhotosQueue photosQueue = new PhotosQueue();
    /**
     * A single worker, created here but started only by the first queued request.
     */
    PhotosLoader photoLoaderThread = new PhotosLoader();
    private static final String thumbsDirectory = HCUtils.getThumbsCacheDirectory();

    public LocalThumbsLoader() {
        // Priority MIN_PRIORITY + 3 = 4 keeps loading below UI work.
        photoLoaderThread.setPriority(Thread.MIN_PRIORITY + 3);
    }

    /**
     * Method to download an image from local storage.
     * 
     * @param mediaFile
     * @param imageView
     */
    public void downloadImage(final HCLocalMediaFile mediaFile, final ImageView imageView) {

        /**
         * Store the HCLocalMediaFile in the ImageView so it will be used to determine whether the
         * View is about to be recycled.
         */
        imageViews.put(imageView, mediaFile);

        /**
         * Check the cache to see if the Bitmap has already been downloaded. If it has, load it from
         * the cache.
         */
        Bitmap bitmap = getBitmapFromCache(mediaFile);

        // A cache hit is decoded on the calling thread.
        if (bitmap != null) {

            /** If it's already been downloaded, load it right away. */
            imageView.setImageBitmap(bitmap);
        } else {

            /**
             * Otherwise, add it to the queue so it will be downloaded at some point and clear the
             * ImageView so we don't get a stale picture.
             */
            queuePhoto(mediaFile, imageView);

            /** Also, clear the ImageView so we don't get a stale picture. */
            imageView.setImageDrawable(null);
        }
    }

    private void queuePhoto(final HCLocalMediaFile mediaFile, final ImageView imageView) {

        // Each view keeps only its newest pending request.
        if (photosQueue.photosToLoad.size() > 0) {
            synchronized (photosQueue.photosToLoad) {
                // This ensures that the newest thumbnails are loaded, not the oldest ones.
                photosQueue.Clean(imageView);
            }
        }

        /** The image is not in the cache, we will have to download it */
        synchronized (photosQueue.photosToLoad) {
            PhotoToLoad p = new PhotoToLoad(mediaFile, imageView);
            photosQueue.photosToLoad.push(p);
            // Wakes the worker waiting on this stack.
            photosQueue.photosToLoad.notifyAll();
        }

        // Defaults to WAITING so that, if getState() fails, no start is attempted. A Thread can
        // start only once, hence the NEW check. After stopThread() the worker ends and later
        // requests stay queued.
        Thread.State state = Thread.State.WAITING;
        try {
            state = photoLoaderThread.getState();
        } catch (Exception e) {
        }
        if (state == Thread.State.NEW) {
            photoLoaderThread.start();
        }
    }

    private class PhotoToLoad {
        public ImageView imageView;
        public HCLocalMediaFile file;

        public PhotoToLoad(final HCLocalMediaFile f, final ImageView i) {
            file = f;
            imageView = i;
        }
    }

    /**
     * Class representing a photo queue - a synchronized stack with possibility of cleaning for a
     * certain view.
     */
    class PhotosQueue {
        private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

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
     * Main loader thread that downloads and displays images.
     */
    class PhotosLoader extends Thread {
        /**
         * Sleeps while the queue is empty. With several entries it picks one at random, so order
         * is not newest-first. Interruption ends the loop, either inside wait() or at the end of
         * an iteration.
         */
        @Override
        public void run() {
            try {
                do {

                    /** Thread waits until there are images in the queue to be loaded */
                    synchronized (photosQueue.photosToLoad) {
                        if (photosQueue.photosToLoad.size() == 0) {
                            photosQueue.photosToLoad.wait();
                        }
                    }
                    if (photosQueue.photosToLoad.size() != 0) {
                        PhotoToLoad photoToLoad;
                        synchronized (photosQueue.photosToLoad) {
                            if (photosQueue.photosToLoad.size() == 1) {

                                /** Take the only element from the queue */
                                photoToLoad = photosQueue.photosToLoad.pop();
                            } else {

                                /** Take a random element from the queue */
                                photoToLoad = photosQueue.photosToLoad
                                        .get(new Random().nextInt(photosQueue.photosToLoad.size()));
                                // PhotoToLoad has no equals(), so this removes exactly the chosen
                                // entry.
                                photosQueue.photosToLoad.remove(photoToLoad);
                            }
                        }

                        Bitmap bmp = null;
                        try {

                            /** Download the image. */
                            bmp = downloadBitmap(photoToLoad.file);

                            /** Add it to the cache. */
                            addBitmapToCache(photoToLoad.file, bmp);
                        } catch (final Throwable e) {
                        }

                        /**
                         * Do the following if the ImageView hasn't been recycled by being reused as
                         * another View.
                         */
                        final HCLocalMediaFile tag = imageViews.get(photoToLoad.imageView);
                        if ((tag != null) && tag.equals(photoToLoad.file) && bmp != null) {
                            final BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView);

                            // Non-Activity contexts drop the bitmap without logging.
                            if (photoToLoad.imageView.getContext() instanceof Activity) {
                                Activity a = (Activity) photoToLoad.imageView.getContext();

                                a.runOnUiThread(bd);
                                System.gc();
                            }
                        }

                    }
                    // Clears the interrupt flag while checking it.
                    if (Thread.interrupted()) {
                        break;
                    }
                } while (true);
            } catch (final InterruptedException e) {
            }
        }
    }

    /**
     * Method to create a thumbnail Bitmap for a local media file. Not thread-safe. To be called
     * only from within a new thread.
     * 
     * @param mediaFile
     * @return
     */
    private Bitmap downloadBitmap(final HCLocalMediaFile mediaFile) {
        // Images are decoded at 100 by 100 and videos use a MINI_KIND frame. Other media types
        // pass a null bitmap on. Any failure is logged and returns null, so nothing is cached.
        Bitmap result = null;
        try {
            Bitmap bitmap = null;
            if (mediaFile.getMediaType().equals(MediaType.Image)) {
                bitmap = HCUtils.getBitmapFromFile(new File(mediaFile.getFilePath()), 100, 100, 0);
            } else if (mediaFile.getMediaType().equals(MediaType.Video)) {
                bitmap = ThumbnailUtils.createVideoThumbnail(mediaFile.getFilePath(),
                        MediaStore.Images.Thumbnails.MINI_KIND);
                if (bitmap != null) {
                    // Records the video thumbnail's dimensions on the media file, from the worker
                    // thread.
                    mediaFile.setActualSize(new Point(bitmap.getWidth(), bitmap.getHeight()));
                }
            }

            final int rotationAngle;
            if (mediaFile.getMediaType().equals(MediaType.Video)) {
                rotationAngle = HCUtils.getVideoRotationAngle(mediaFile);
            }
            else if (mediaFile.getMediaType().equals(MediaType.Image)) {
                rotationAngle = mediaFile.getImageAngle();
            }
            else {
                rotationAngle = 0;
            }

            final Bitmap bitmapToCache = HCUtils.getBitmapToFitThumb(bitmap, 80, 80, 10,
                    rotationAngle);
            
            result = bitmapToCache;

            // The source is recycled, so the thumbnail must not share pixels with it.
            if (bitmap != null) {
                bitmap.recycle();
            }
        } catch (Exception ex) {
            Log.w("LocalThumbsLoader", "downloadBitmap exception: " + ex.toString() + " " + ex.getMessage());
        } catch (Throwable ex) {
            Log.w("LocalThumbsLoader", "downloadBitmap throwable: " + ex.toString() + " " + ex.getMessage());
        }
        
        return result;
    }

    /**
     * Input stream whose skip() reads a byte when the wrapped stream skips nothing, so that
     * skipping only stops at the end of the stream.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(final InputStream inputStream) {
            super(inputStream);
        }

        /**
         * Returns less than n only at end of stream. When in.skip() returns 0, one byte is read
         * and counted.
         */
        @Override
        public long skip(final long n) throws IOException {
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
     * The worker cannot be restarted afterwards.
     */
    public void stopThread() {
        photoLoaderThread.interrupt();
    }

    /**
     * Method to add a bitmap to the cache.
     * 
     * @param mediaFile
     * @param bitmap
     */

    private void addBitmapToCache(final HCLocalMediaFile mediaFile, final Bitmap bitmap) {
        // Written under getThumbFileName, the same name getBitmapFromCache reads.
        if (bitmap != null) {
            try {
                FileOutputStream out = new FileOutputStream(new StringBuilder(String.valueOf(thumbsDirectory))
                        .append(getThumbFileName(mediaFile)).toString());
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes only "<hash>.png". A video cut's "_" + angle file is left. Returns false when the
     * file is absent or deletion fails.
     */
    public static boolean removeThumbCacheForFile(final HCLocalMediaFile mediaFile) {
        final String thumbPath = new StringBuilder(String.valueOf(thumbsDirectory)).append(
                HCUtils.getHashIDFromMediaFile(mediaFile)).append(".png")
                .toString();
        final File thumbFile = new File(thumbPath);
        boolean result = false;

        if (thumbFile.exists()) {
            result = thumbFile.delete();
        }

        return result;
    }

    /**
     * Static, so callers can check the cache without a loader. Naming must match getThumbFileName.
     * Returns null when the file is missing.
     */
    public static Bitmap getCachedBitmapForLocalFile(final HCLocalMediaFile file) {
        Log.d("TEST", "LOCAL getCachedBitmapForLocalFile " + file.getFilePath());
        String bitmapFileName = "" + HCUtils.getHashIDFromMediaFile(file);
        if (file.isVideoCut()) {
            bitmapFileName = new StringBuilder(bitmapFileName).append("_").append(
                    file.getTranscodingRotationAngle()).toString();
        }
        Bitmap b = null;
        try {
            b = BitmapFactory.decodeFile(new StringBuilder(String.valueOf(thumbsDirectory)).append(bitmapFileName)
                    .append(".png").toString());
        } catch (Throwable e) {
        }
        return b;
    }

    private Bitmap getBitmapFromCache(final HCLocalMediaFile file) {
        Log.d("TEST", "LOCAL getBitmapFromCache " + file.getFilePath());
        Bitmap b = null;
        try {
            b = BitmapFactory.decodeFile(new StringBuilder(String.valueOf(thumbsDirectory)).append(
                    getThumbFileName(file)).toString());
        } catch (Throwable e) {
        }
        return b;
    }

    /**
     * Hash 123 gives "123.png". For a video cut with transcoding angle 90 it gives "123_90.png".
     */
    private String getThumbFileName(final HCLocalMediaFile file) {
        String bitmapFileName = "" + HCUtils.getHashIDFromMediaFile(file);
        if (file.isVideoCut()) {
            bitmapFileName = new StringBuilder(bitmapFileName).append("_").append(
                    file.getTranscodingRotationAngle()).toString();
        }
        bitmapFileName = new StringBuilder(bitmapFileName).append(".png")
                .toString();
        return bitmapFileName;
    }

    /**
     * Runs on the UI thread. A null bitmap clears the view.
     */
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap = null;
        ImageView imageView;

        public BitmapDisplayer(final Bitmap b, final ImageView i) {
            bitmap = b;
            imageView = i;
        }

        @Override
        public void run() {

            /**
             * Show the image associated to the ImageView.
             */
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
            else {
                imageView.setImageDrawable(null);
            }
        }
    }
}
