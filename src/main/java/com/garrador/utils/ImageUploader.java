/*
 * Registers itself as the client of its own MediaScannerConnection, so the scanner's connect and
 * scan-complete callbacks come back to this object and drive a single scan of path.
 */
package com.garrador.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Hands a saved picture to the media scanner once scannerConnection is connected.
 */
public class ImageUploader implements MediaScannerConnection.MediaScannerConnectionClient {
    public String path;
    public String mimeType;
    public MediaScannerConnection scannerConnection;

    public ImageUploader(Context context) {
        scannerConnection = new MediaScannerConnection(context, this);
    }

    @Override
    public void onMediaScannerConnected() {
        // path and mimeType are read only at this point, so they have to be set before the
        // connection comes up.
        scannerConnection.scanFile(path, mimeType);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // One scan per connection: the link is dropped as soon as the scanner reports the scan
        // finished.
        scannerConnection.disconnect();
    }
}
