package com.ixsatix.host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's media scanner. Robolectric's shadow only records the paths; this one puts each file
 * into the media provider stand-in ({@link PhoneMediaStore}) and then, on a thread of its own as
 * the scanner service does, tells the caller's listener. Give it to a test with
 * {@code @Config(shadows = PhoneMediaScanner.class)}.
 */
@Implements(MediaScannerConnection.class)
public class PhoneMediaScanner {

    @Implementation
    protected static void scanFile(Context context, final String[] paths, String[] mimeTypes,
            final MediaScannerConnection.OnScanCompletedListener callback) {
        new Thread("media scanner") {
            @Override
            public void run() {
                for (String path : paths) {
                    Uri uri = PhoneMediaStore.scan(new File(path));
                    if (callback != null) {
                        callback.onScanCompleted(path, uri);
                    }
                }
            }
        }.start();
    }
}
