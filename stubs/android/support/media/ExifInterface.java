// Stand-in for android.support.media.ExifInterface (the support library's exifinterface, which no
// registry serves any more): Picasso 2.71828's FileRequestHandler reads a local image's EXIF
// orientation with it. The members Picasso calls, over the platform's android.media.ExifInterface.
package android.support.media;

import java.io.IOException;

public class ExifInterface {
    public static final String TAG_ORIENTATION = android.media.ExifInterface.TAG_ORIENTATION;
    public static final int ORIENTATION_NORMAL = android.media.ExifInterface.ORIENTATION_NORMAL;

    private final android.media.ExifInterface exif;

    /**
     * Reads through the platform parser; the support library class ships its own.
     */
    public ExifInterface(String filename) throws IOException {
        exif = new android.media.ExifInterface(filename);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }
}
