/*
 * Produces thumbnails for local images and videos, caches them as PNG files in a shared thumbs
 * directory, and shows them in ImageViews. download first tries the cached PNG; on a miss,
 * forceDownload either decodes inline or starts a BitmapDownloaderTask, depending on the mode. In
 * the default mode, pending view-to-file requests sit in filesMap and a single task runs at a
 * time; when a task finishes or is cancelled, onFinishProcess removes its entry and starts the
 * next one. A transparent DownloadedDrawable placed on the view points back to its task, so a
 * later request can find that task and cancel it. Calls that touch views or start tasks belong on
 * the UI thread, as AsyncTask requires.
 */
package com.ixsatix.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore.Video;
import android.util.Log;
import android.widget.ImageView;

import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.MediaType;
import com.sylelix.ffmpeg.EncoderFFMPEG;
import com.sylelix.ffmpeg.VideoAffineTransform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class HCMediaImageDownloader {
    /**
     * NO_ASYNC_TASK decodes on the calling thread, NO_DOWNLOADED_DRAWABLE starts one task per
     * request with no placeholder or queue, and CORRECT (the default) uses the placeholder and the
     * one-at-a-time queue.
     */
    public enum Mode {NO_ASYNC_TASK, NO_DOWNLOADED_DRAWABLE, CORRECT}

    /**
     * Read once at class load; names are appended to it with no separator, so the path must
     * already end with one.
     */
    private final static String thumbsDirectory = HCUtils.getThumbsCacheDirectory();

    /**
     * Requests waiting in CORRECT mode, keyed by view, so a second request for the same view
     * replaces the first; entries hold the views strongly until removed.
     */
    private HashMap<ImageView, HCLocalMediaFile> filesMap = new HashMap<ImageView, HCLocalMediaFile>();
    private Mode mode = Mode.CORRECT;
    static class DecodeLock {
    }

    /**
     * Static, so decoding and cache writes are serialized across every instance and task in the
     * process.
     */
    public static DecodeLock lockObject = new DecodeLock();

    private final String[] projection = new String[]{"thumb_data"};

    BitmapFactory.Options opt = new BitmapFactory.Options();

    /**
     * The context argument is not kept.
     */
    public HCMediaImageDownloader(Context context) {
        opt.inSampleSize = 1;
    }

    /**
     * A file with a null path is ignored, and the view keeps whatever it showed before.
     */
    public void download(HCLocalMediaFile file, ImageView imageView) {
        if (file.getFilePath() != null) {
            cancelPotentialDownload(file, imageView);

            Bitmap bitmap = getBitmapFromCache(file);
            if (bitmap == null) {
                forceDownload(file, imageView);
            } else {
                // Dropping a queued entry stops onFinishProcess from later starting a task that
                // would overwrite this cached bitmap.
                if (filesMap.containsKey(imageView)) {
                    filesMap.remove(imageView);
                }
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    private void forceDownload(HCLocalMediaFile file, ImageView imageView) {
        if (file.getFilePath() == null) {
            imageView.setImageDrawable(null);
            return;
        }

        try {
            // Continues only when the view carries no task, or when its task was for another file
            // and has just been cancelled.
            if (cancelPotentialDownload(file, imageView)) {
                switch (mode) {
                    case NO_ASYNC_TASK:
                        // Decoding and the PNG write both block the caller here.
                        Bitmap bitmap = downloadBitmap(file);
                        addBitmapToCache(file, bitmap);
                        imageView.setImageBitmap(bitmap);
                        break;

                    case NO_DOWNLOADED_DRAWABLE:
                        BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
                        task.execute(file);
                        break;

                    case CORRECT:
                        // Only one task runs at a time; queued views are picked up in onFinishProcess
                        filesMap.put(imageView, file);
                        // A size of one means the entry just added is the only pending one, so it
                        // starts now; with more entries, the view is blanked and waits its turn.
                        if(filesMap.size() == 1)
                        {
                            BitmapDownloaderTask taskCorrect = new BitmapDownloaderTask(imageView);
                            // The placeholder lets cancelPotentialDownload find this task through
                            // the view later.
                            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(taskCorrect);
                            imageView.setImageDrawable(downloadedDrawable);
                            taskCorrect.execute(file);
                        }
                        else
                        {
                            imageView.setImageDrawable(null);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Returns true when the caller should start a load, and false only when the view's task
     * already targets an equal file.
     */
    private static boolean cancelPotentialDownload(HCLocalMediaFile file, ImageView imageView) {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            HCLocalMediaFile bitmapFile = bitmapDownloaderTask.file;
            // A task whose file is still null has not reached doInBackground and is always
            // cancelled.
            if ((bitmapFile == null) || (!bitmapFile.equals(file))) {
                // The cancelled task's onCancelled still runs, which advances the queue.
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same file is already being downloaded.
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for a null view, for a drawable that is not the placeholder, or when the weakly
     * held task has been collected.
     */
    private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }

    /**
     * Images are decoded within 100x100; videos get a MINI_KIND thumbnail, whose size is stored on
     * the file. Other media types leave the source null. The source is then rotated and fitted to
     * 80x80. Any exception yields null.
     */
    Bitmap downloadBitmap(HCLocalMediaFile file) {
        Bitmap result = null;
        Bitmap bitmap = null;

        try {
            if(file.getMediaType().equals(MediaType.Image))
            {
                bitmap = HCUtils.getBitmapFromFile(new File(file.getFilePath()), 100, 100, 0);
            }
            else if(file.getMediaType().equals(MediaType.Video))
            {
                bitmap = ThumbnailUtils.createVideoThumbnail(file.getFilePath(), Video.Thumbnails.MINI_KIND);
                if(bitmap != null)
                {
                    // getVideoAffineTransform reads this size later, so a file decoded once does
                    // not need decoding again for it.
                    file.setActualSize(new Point(bitmap.getWidth(), bitmap.getHeight()));
                }
            }

            int angle = 0;
            if(file.getMediaType().equals(MediaType.Video))
            {
                angle = HCUtils.getVideoRotationAngle(file);
            }
            else if(file.getMediaType().equals(MediaType.Image))
            {
                angle = file.getImageAngle();
            }

            result = HCUtils.getBitmapToFitThumb(bitmap, 80, 80, 10, angle);
            if(bitmap != null)
            {
                bitmap.recycle();
            }
            System.gc();
        } catch (Exception e) {}

        return result;
    }

    /**
     * The skip method loops until n bytes are skipped or the stream ends. When the wrapped stream
     * skips nothing, it reads one byte to make progress. Example: with n=10, underlying skips of 4
     * then 0, and then a successful read, the total is 5 and the loop goes on.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int b = read();
                    if (b < 0) {
                        break;
                    } else {
                        bytesSkipped = 1;
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

    /**
     * Also changes how onPostExecute decides, for tasks already running.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Overwrites any existing thumbnail. For PNG the quality value 90 has no effect. A failed
     * write is only printed, so the next request misses the cache and decodes again.
     */
    private void addBitmapToCache(HCLocalMediaFile file, Bitmap bitmap) {
        if (bitmap != null) {
            try {
                FileOutputStream fos = new FileOutputStream(thumbsDirectory + getThumbFileName(file));
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the thumbnail existed and was deleted.
     */
    public static boolean removeThumbCacheForFile(HCLocalMediaFile file)
    {
        boolean result = false;

        String filePath = thumbsDirectory + getThumbFileName(file);
        File thumbnailFile = new File(filePath);
        if(thumbnailFile.exists())
        {
            result = thumbnailFile.delete();
        }

        return result;
    }

    /**
     * Builds the same name as getThumbFileName and must stay in step with it. For example, an
     * image whose type string is Image, with id 12 and mini-thumb id 5, reads Image_12_5.png.
     * BitmapFactory returns null when the file is missing.
     */
    public static Bitmap getCachedBitmapForLocalFile(HCLocalMediaFile file)
    {
        String fileName = file.getMediaType().toString() + "_" + file.getId() + "_" + file.getMiniThumbId();

        if(file.isVideoCut())
        {
            fileName += "_" + file.getTranscodingRotationAngle();
        }

        return BitmapFactory.decodeFile(thumbsDirectory + fileName + ".png");
    }

    private Bitmap getBitmapFromCache(HCLocalMediaFile file) {
        return BitmapFactory.decodeFile(thumbsDirectory + getThumbFileName(file));
    }

    /**
     * The rotation suffix is added only for cut videos, so each rotation of a cut gets its own
     * cache file.
     */
    private static String getThumbFileName(HCLocalMediaFile file)
    {
        String fileName = file.getMediaType().toString() + "_" + file.getId() + "_" + file.getMiniThumbId();

        if(file.isVideoCut())
        {
            fileName += "_" + file.getTranscodingRotationAngle();
        }

        return fileName + ".png";
    }

    /**
     * A non-static inner class, so it uses the outer filesMap, mode and downloadBitmap. It holds
     * its view weakly so it does not keep a discarded view alive.
     */
    class BitmapDownloaderTask extends AsyncTask<HCLocalMediaFile, Void, Bitmap> {
        private HCLocalMediaFile file;
        private final WeakReference<ImageView> imageViewReference;

        public BitmapDownloaderTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        /**
         * If the size is unknown, it decodes a thumbnail to learn it. Height greater than width
         * gives the transform (0, 1, -1, 0, width, 0); for example, 720x1280 gives (0, 1, -1, 0,
         * 720, 0). Other shapes get the default transform. The result is null if the size is still
         * unknown.
         */
        public VideoAffineTransform getVideoAffineTransform(HCLocalMediaFile item)
        {
            VideoAffineTransform transformMatrix = null;
            Point videoSize = item.getActualSize();
            if(videoSize == null)
            {
                downloadBitmap(item);
                videoSize = item.getActualSize();
            }

            if(videoSize != null)
            {
                if(videoSize.y > videoSize.x)
                {
                    transformMatrix = new VideoAffineTransform(0, 1, -1, 0, videoSize.x, 0);
                }
                else
                {
                    transformMatrix = new VideoAffineTransform();
                }
            }
            else
            {
                downloadBitmap(item);
            }

            return transformMatrix;
        }

        /**
         * Catches Throwable, so errors from the native encoder are logged and swallowed as well as
         * exceptions.
         */
        public void setVideoAffineTransform(HCLocalMediaFile file, VideoAffineTransform transformMatrix)
        {
            try
            {
                EncoderFFMPEG.setTransformMatrix(file.getFilePath(), transformMatrix);
            }
            catch (Throwable t)
            {
                Log.i("TEST", "setTransformMatrix failed for file: " + file.getFilePath());
            }
        }

        @Override
        protected Bitmap doInBackground(HCLocalMediaFile... params) {
            synchronized (lockObject) {

                Bitmap bitmap = null;

                // A task cancelled while waiting for the lock does no work and returns null.
                if (!isCancelled()) {
                    // file is set only here, which is why cancelPotentialDownload sees null before
                    // this runs.
                    file = params[0];
                    bitmap = downloadBitmap(file);
                    addBitmapToCache(file, bitmap);
                }

                return bitmap;
            }
        }

        /**
         * Removes this task's entry only if its view still maps to the same file, so a newer
         * request for that view stays queued. It then starts the first key in HashMap order, which
         * is unspecified, so views are not served in request order.
         */
        private void onFinishProcess() {
            if (filesMap != null)
            {
                if(filesMap.values().contains(file))
                {
                    ImageView ownView = imageViewReference.get();
                    if(ownView != null && filesMap.get(ownView) != null && filesMap.get(ownView).equals(file))
                    {
                        filesMap.remove(ownView);
                    }
                }

                // Start the next queued download, if any
                if (filesMap.size() > 0)
                {
                    ImageView imageView = filesMap.keySet().iterator().next();
                    BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
                    DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
                    // The placeholder is set before execute so a request arriving meanwhile can
                    // see and cancel this task.
                    imageView.setImageDrawable(downloadedDrawable);
                    try {
                        task.execute(filesMap.get(imageView));
                    }
                    catch (Exception ex)
                    {

                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task gets onCancelled instead of this method, so the queue advances
            // there.
            if (!isCancelled()) {
                if (imageViewReference != null) {
                    ImageView imageView = imageViewReference.get();
                    BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
                    // In CORRECT mode the bitmap goes only to a view still showing this task's
                    // placeholder. Other modes set no such placeholder, so any live view is
                    // accepted.
                    if (imageView != null && (this == bitmapDownloaderTask || mode != Mode.CORRECT)) {
                        // A view now queued for a different file is left alone, so that request's
                        // result is not overwritten.
                        if(filesMap.get(imageView) != null && !filesMap.get(imageView).equals(file))
                        {
                            Log.e("TEST", "filesMap.get(imageView) != url oO");
                        }
                        else
                        {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                } else {
                    Log.e("TEST", "imageViewReference == null");
                }

                onFinishProcess();
            }
        }

        /**
         * Advancing the queue here keeps a cancelled task from stalling the views still waiting.
         */
        @Override
        protected void onCancelled() {
            Log.e("TEST", "TASK IS CANCELLED");
            super.onCancelled();
            onFinishProcess();
        }
    }

    /**
     * A transparent placeholder whose weak reference does not keep a finished task alive.
     */
    static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
            super(Color.TRANSPARENT);
            bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }
}
