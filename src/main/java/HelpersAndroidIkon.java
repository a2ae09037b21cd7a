/*
 * Loads image files into OpenGL ES textures in two phases, and reports the device's video decoders
 * as a JSON string. A load call gets a GL texture name on the calling thread, stores a
 * TextureAsyncInfo under that name in TexturesDictionary, and starts a thread that decodes and
 * flips the bitmap, downsampling it in the V2 variant. The caller polls IsTextureLoaded, then
 * calls ApplyTextureAsync to upload the bitmap and set filtering and wrapping; DestroyTextureAsync
 * removes the entry and deletes the GL texture. The GL calls need a current GL context on the
 * calling thread, so load, apply and destroy belong on the render thread.
 */
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class HelpersAndroidIkon {

    /**
     * Creates an instance with its own empty dictionary; handles are known only to the instance
     * that loaded them.
     */
    public static HelpersAndroidIkon Factory() {
        return new HelpersAndroidIkon();
    }

    public HelpersAndroidIkon() {
        // Created here, so every lookup below can assume the dictionary is non-null.
        TexturesDictionary = new Hashtable<Integer, TextureAsyncInfo>();
    }

    public static String GetSerial() {
        return Build.SERIAL;
    }

    public static String GetExternalStorageDirectory() {
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        return externalStorageDirectory.getAbsolutePath();
    }

    public static String GetExternalStoragePublicDirectory() {
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory("");
        return externalStoragePublicDirectory.getAbsolutePath();
    }

    /**
     * Per-texture state shared between the caller's thread and its loader thread. The loader
     * writes bitmap, width and height before setting loaded. Because loaded is volatile, a thread
     * that reads loaded as true also sees those writes.
     */
    private class TextureAsyncInfo {
        /**
         * Array filled by glGenTextures and passed again to glDeleteTextures on destroy.
         */
        public int[] internalTextureHandles;
        public String path;
        public int width;
        public int height;
        public Bitmap bitmap;
        public boolean mipmapped;
        public boolean repeat;
        public int textureHandle;
        /**
         * Boxed copy of textureHandle, used as the dictionary key.
         */
        public Integer textureHandleKey;
        public volatile boolean loaded;
        public boolean applied;
        /**
         * Cleared by the loader itself when it finishes, so non-null means decoding may still be
         * running.
         */
        public Thread loaderThread;
    }

    /**
     * Maps each GL texture name returned by a load call to its state; entries stay until
     * DestroyTextureAsync removes them.
     */
    public Hashtable<Integer, TextureAsyncInfo> TexturesDictionary;

    /**
     * Returns the GL texture name as the handle, or -1 if GL gives no name. maxSize caps the
     * decoded size through power-of-two subsampling; zero or a negative value means no cap. Any
     * exception is swallowed, and if one happens before the handle is set the result is 0, which
     * the other methods reject.
     */
    public int LoadTextureAsyncV2(final String path,  final int maxSize, final boolean mipmapped, final boolean repeat) {
        Log.i("Unity", "-----> LoadTextureAsync: START");
        final TextureAsyncInfo textureAsyncInfo = new TextureAsyncInfo();
        try {

            textureAsyncInfo.internalTextureHandles = new int[1];
            GLES20.glGenTextures(1, textureAsyncInfo.internalTextureHandles, 0);

            // Zero is never a valid texture name, so it signals that no name was allocated.
            if (textureAsyncInfo.internalTextureHandles[0] == 0)
                return -1;

            textureAsyncInfo.textureHandle = textureAsyncInfo.internalTextureHandles[0];
            textureAsyncInfo.textureHandleKey = textureAsyncInfo.textureHandle;
            textureAsyncInfo.path = path;
            textureAsyncInfo.mipmapped = mipmapped;
            textureAsyncInfo.repeat = repeat;

            Log.i("Unity", "LoadTextureAsync textureHandle= " + textureAsyncInfo.textureHandle);

            // Registered before the thread starts, so polling by this handle works at once.
            TexturesDictionary.put(textureAsyncInfo.textureHandleKey, textureAsyncInfo);

            textureAsyncInfo.loaderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        int TargetSize = maxSize;
                        int inSampleSize = 1;

                        if (TargetSize > 0) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // With inJustDecodeBounds set, only the dimensions are read into
                            // outWidth and outHeight and no pixel memory is allocated.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(textureAsyncInfo.path, options);
                            if ((options.outWidth > TargetSize) || (options.outHeight > TargetSize)) {
                                // Ceiling division, raised to a power of two because the decoder
                                // rounds inSampleSize down to one, so the sampled image never
                                // exceeds maxSize. For example, 4000x3000 with maxSize 1024 gives 4
                                // and 3, and the larger value 4 is used; 3000x3000 gives 3, raised
                                // to 4.
                                int NewWidth = (options.outWidth + TargetSize - 1) / TargetSize;
                                int NewHeight = (options.outHeight + TargetSize - 1) / TargetSize;

                                // Rounds up to the next power of two: 2 gives highestOneBit(1)<<1
                                // = 2, 4 gives highestOneBit(3)<<1 = 4, and 5 gives
                                // highestOneBit(4)<<1 = 8. The enclosing test guarantees at least
                                // 2 here, so the result is never below 2.
                                inSampleSize = Integer.highestOneBit(Math.max(NewWidth, NewHeight) - 1) << 1;
                            }
                        }

                        Log.i("Unity", "LoadTextureAsyncV2 sampleSize= " + inSampleSize);

                        BitmapFactory.Options options2 = new BitmapFactory.Options();
                        if (inSampleSize > 1) {
                            options2.inSampleSize = inSampleSize;
                        } else {
                            options2.inScaled = false; // to load image in natural size
                        }
                        // If the file cannot be decoded this is null, the next lines throw, the
                        // catch below swallows the exception and loaded stays false.
                        Bitmap bitmap = BitmapFactory.decodeFile(textureAsyncInfo.path, options2);

                        Matrix m = new Matrix();
                        m.postScale(1, -1); // to flip vertically
                        // The flipped copy is kept for upload and the original is recycled below;
                        // width and height come from the copy, so they reflect any subsampling.
                        textureAsyncInfo.bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
                        textureAsyncInfo.width = textureAsyncInfo.bitmap.getWidth();
                        textureAsyncInfo.height = textureAsyncInfo.bitmap.getHeight();
                        // Set last, after bitmap, width and height, so a poller never sees loaded
                        // without them.
                        textureAsyncInfo.loaded = true;

                        bitmap.recycle();
                    } catch (Exception ex) {

                    }
                    // Reached on success and on failure alike, so DestroyTextureAsync does not
                    // interrupt a finished loader.
                    textureAsyncInfo.loaderThread = null;
                }
            });

            textureAsyncInfo.loaderThread.start();

        } catch (Exception ex) {

        }
        return textureAsyncInfo.textureHandle;
    }

    /**
     * Same as LoadTextureAsyncV2, but with no size cap and no exception handling around the GL
     * call or the decode; a file that gives no bitmap leaves the texture unloaded.
     */
    public int LoadTextureAsync(final String path, final boolean mipmapped, final boolean repeat) {
        Log.i("Unity", "-----> LoadTextureAsync: START");
        final TextureAsyncInfo textureAsyncInfo = new TextureAsyncInfo();

        textureAsyncInfo.internalTextureHandles = new int[1];
        GLES20.glGenTextures(1, textureAsyncInfo.internalTextureHandles, 0);

        if (textureAsyncInfo.internalTextureHandles[0] == 0)
            return -1;

        textureAsyncInfo.textureHandle = textureAsyncInfo.internalTextureHandles[0];
        textureAsyncInfo.textureHandleKey = textureAsyncInfo.textureHandle;
        textureAsyncInfo.path = path;
        textureAsyncInfo.mipmapped = mipmapped;
        textureAsyncInfo.repeat = repeat;

        Log.i("Unity", "LoadTextureAsync textureHandle= " + textureAsyncInfo.textureHandle);

        TexturesDictionary.put(textureAsyncInfo.textureHandleKey, textureAsyncInfo);

        textureAsyncInfo.loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false; // to load image in natural size
                Bitmap bitmap = BitmapFactory.decodeFile(textureAsyncInfo.path, options);
                // A missing or undecodable file gives no bitmap: loaded stays false.
                if (bitmap == null) {
                    textureAsyncInfo.loaderThread = null;
                    return;
                }

                Matrix m = new Matrix();
                m.postScale(1, -1); // to flip vertically
                textureAsyncInfo.bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
                textureAsyncInfo.width = textureAsyncInfo.bitmap.getWidth();
                textureAsyncInfo.height = textureAsyncInfo.bitmap.getHeight();
                // As in LoadTextureAsyncV2, loaded is written after the fields it guards.
                textureAsyncInfo.loaded = true;

                bitmap.recycle();

                textureAsyncInfo.loaderThread = null;
            }
        });

        textureAsyncInfo.loaderThread.start();

        return textureAsyncInfo.textureHandle;
    }

    /**
     * Uploads a loaded bitmap to its texture; call it after IsTextureLoaded returns true, on the
     * thread holding the GL context. Returns false for a non-positive or unknown handle, for a
     * bitmap not yet decoded, for one already applied (the bitmap is released after upload), and
     * on any exception.
     */
    public boolean ApplyTextureAsync(int textureHandle) {
        try {

            if (textureHandle <= 0)
                return false;

            Integer key = textureHandle;

            if (!TexturesDictionary.containsKey(key))
                return false;

            TextureAsyncInfo textureAsyncInfo = TexturesDictionary.get(key);

            if (textureAsyncInfo == null)
                return false;

            if (!textureAsyncInfo.loaded || textureAsyncInfo.bitmap == null)
                return false;

            // Filtering and wrapping are set on the bound texture before upload; a mipmapped
            // texture uses a mipmap minification filter, which relies on the mip chain generated
            // below.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureAsyncInfo.textureHandle);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

            if (textureAsyncInfo.mipmapped) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
            } else {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            }

            if (textureAsyncInfo.repeat) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            } else {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }

            // Uploads level 0; GLUtils takes the GL format and type from the bitmap's own config.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textureAsyncInfo.bitmap, 0);

            if (textureAsyncInfo.mipmapped) {
                GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            }

            textureAsyncInfo.applied = true;

            // The pixels now live in GL, so the Java copy is freed; a second apply on the same
            // handle then returns false at the bitmap check.
            textureAsyncInfo.bitmap.recycle();
            textureAsyncInfo.bitmap = null;

            return true;

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Forgets the handle, asks a running loader to stop, frees any bitmap not yet uploaded and
     * deletes the GL texture. Returns false for a non-positive or unknown handle, or on an
     * exception.
     */
    public boolean DestroyTextureAsync(int textureHandle) {
        try {

            if (textureHandle <= 0)
                return false;

            Integer key = textureHandle;

            if (!TexturesDictionary.containsKey(key))
                return false;

            TextureAsyncInfo textureAsyncInfo = TexturesDictionary.get(key);

            if (textureAsyncInfo == null)
                return false;

            // Removed first, so every later lookup by this handle fails, whatever the loader
            // thread still does.
            TexturesDictionary.remove(key);

            if (textureAsyncInfo.loaderThread != null && !textureAsyncInfo.loaderThread.isInterrupted())
                textureAsyncInfo.loaderThread.interrupt();

            if (textureAsyncInfo.bitmap != null) {
                textureAsyncInfo.bitmap.recycle();
                textureAsyncInfo.bitmap = null;
            }

            // Uses the array filled by glGenTextures, so the name deleted is the one that was
            // allocated.
            GLES20.glDeleteTextures(1, textureAsyncInfo.internalTextureHandles, 0);

            return true;

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * True once the loader has decoded the bitmap, and still true after apply; a failed decode
     * never sets it.
     */
    public boolean IsTextureLoaded(int textureHandle) {
        try {

            if (textureHandle <= 0)
                return false;

            Integer key = textureHandle;

            if (!TexturesDictionary.containsKey(key))
                return false;

            TextureAsyncInfo textureAsyncInfo = TexturesDictionary.get(key);

            if (textureAsyncInfo == null)
                return false;

            return textureAsyncInfo.loaded;

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * True only after ApplyTextureAsync has uploaded the pixels.
     */
    public boolean IsTextureApplied(int textureHandle) {
        try {

            if (textureHandle <= 0)
                return false;

            Integer key = textureHandle;

            if (!TexturesDictionary.containsKey(key))
                return false;

            TextureAsyncInfo textureAsyncInfo = TexturesDictionary.get(key);

            if (textureAsyncInfo == null)
                return false;

            return textureAsyncInfo.applied;

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Size of the decoded, flipped bitmap after any subsampling; 0 for an unknown handle or before
     * loading finishes, since int fields start at 0.
     */
    public int getTextureWidth(int textureHandle) {
        try {
            if (textureHandle > 0) {

                Integer key = textureHandle;

                if (TexturesDictionary.containsKey(key)) {
                    TextureAsyncInfo textureAsyncInfo = TexturesDictionary.get(key);

                    if (textureAsyncInfo != null)
                        return textureAsyncInfo.width;
                }
            }
        }catch(Exception ex){}
        return 0;
    }

    /**
     * Same lookup as getTextureWidth, returning the decoded height or 0.
     */
    public int getTextureHeight(int textureHandle) {
        try {
            if (textureHandle > 0) {

                Integer key = textureHandle;

                if (TexturesDictionary.containsKey(key)) {
                    TextureAsyncInfo textureAsyncInfo = TexturesDictionary.get(key);

                    if (textureAsyncInfo != null)
                        return textureAsyncInfo.height;
                }
            }
        }catch(Exception ex){}
        return 0;
    }


    /**
     * Lists video decoders as a JSON array string, with one entry for each supported video type of
     * a codec. An empty or failed scan gives "[]".
     */
    public String GetVideoCodecsInfo() {

        List<IkonCodecInfo> codecsList = new ArrayList<IkonCodecInfo>();

        try {
            int codecsCount = MediaCodecList.getCodecCount();

            for (int i = 0; i < codecsCount; i++) {
                try {
                    MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);

                    // Encoders are skipped; only decoders are reported.
                    Boolean isEncoder = mediaCodecInfo.isEncoder();


                    if (!isEncoder) {

                        String[] types = mediaCodecInfo.getSupportedTypes();

                        for (int j = 0; j < types.length; j++) {

                            // A substring test, so any type containing "video/" counts.
                            if (types[j].contains("video/")) {
                                MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(types[j]);

                                MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();

                                IkonCodecInfo ikonCodecInfo = new IkonCodecInfo();

                                ikonCodecInfo.Name = mediaCodecInfo.getName();
                                ikonCodecInfo.Mime = capabilities.getMimeType();
                                // These are the upper bounds of the supported ranges;
                                // FramerateAtMaxRes is always reported as 0.
                                ikonCodecInfo.WidthMax = videoCapabilities.getSupportedWidths().getUpper();
                                ikonCodecInfo.HeightMax = videoCapabilities.getSupportedHeights().getUpper();
                                ikonCodecInfo.BitrateMax = videoCapabilities.getBitrateRange().getUpper();
                                ikonCodecInfo.FramerateAtMaxRes = (double) 0;

                                // The largest width and the largest height are each supported, but
                                // they may not be allowed together; the entry is kept only when
                                // that combined size is supported.
                                if (videoCapabilities.isSizeSupported(ikonCodecInfo.WidthMax, ikonCodecInfo.HeightMax)) {

                                    codecsList.add(ikonCodecInfo);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure on one codec is logged, and the loop continues with the next.
                    Log.i("Unity", "GetVideoCodecsInfo Exception= " + e.getMessage());
                }
            }
        } catch (Exception ex) {
        }

        String jsonList = "";
        for (int i = 0; i < codecsList.size(); i++) {
            try {
                // Joins entries with commas; for two codecs the result after wrapping is
                // "[{...},{...}]".
                jsonList = jsonList + ((i > 0) ? "," : "") + codecsList.get(i).toString();
            } catch (Exception ex) {

            }
        }

        jsonList = "[" + jsonList + "]";

        return jsonList;
    }

    /**
     * One report entry; toString writes it as a JSON object with Name and Mime as strings and the
     * four numbers unquoted.
     */
    private class IkonCodecInfo {

        public String Name;
        public String Mime;
        public Integer WidthMax;
        public Integer HeightMax;
        public Integer BitrateMax;
        public Double FramerateAtMaxRes;

        public String toString() {
            String str = "{\"Name\":\"" + Name + "\"";
            str += ",\"Mime\":\"" + Mime + "\"";
            str += ",\"WidthMax\":" + WidthMax.toString();
            str += ",\"HeightMax\":" + HeightMax.toString();
            str += ",\"BitrateMax\":" + BitrateMax.toString();
            str += ",\"FramerateAtMaxRes\":" + FramerateAtMaxRes.toString();
            str += "}";
            return str;
        }
    }

}
