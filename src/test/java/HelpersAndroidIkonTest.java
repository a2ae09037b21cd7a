/*
 * Runs the helpers under Robolectric with shadowed codecs and bitmap decoding. The first test
 * registers fake codecs and checks that the video codec report lists only video decoders with
 * their size limits. The second loads a texture from a missing file, waits for its loader thread,
 * and checks that nothing was thrown on that thread and that the texture stays unloaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersAndroidIkonTest {

    /**
     * Builds a shadow codec. Video MIME types get a 1280x720 format, flexible YUV colour and a
     * High profile at level 5.1; audio types get only their MIME type.
     */
    private static MediaCodecInfo codec(String name, String mime, boolean encoder) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        if (mime.startsWith("video/")) {
            format.setInteger(MediaFormat.KEY_WIDTH, 1280);
            format.setInteger(MediaFormat.KEY_HEIGHT, 720);
        }
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(encoder);
        if (mime.startsWith("video/")) {
            MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
            level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
            capabilities.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                    .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level});
        }
        return MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(encoder)
                .setCapabilities(capabilities.build())
                .build();
    }

    @Test
    public void listsOnlyVideoDecoders() {
        // One video decoder, one video encoder and one audio decoder, so a filter that drops only
        // encoders or only audio would not pass.
        ShadowMediaCodecList.addCodec(codec("test.h264.decoder", "video/avc", false));
        ShadowMediaCodecList.addCodec(codec("test.h264.encoder", "video/avc", true));
        ShadowMediaCodecList.addCodec(codec("test.aac.decoder", "audio/mp4a-latm", false));

        JsonArray codecs = JsonParser.parseString(HelpersAndroidIkon.Factory().GetVideoCodecsInfo()).getAsJsonArray();

        assertEquals(1, codecs.size());
        JsonObject info = codecs.get(0).getAsJsonObject();
        assertEquals("test.h264.decoder", info.get("Name").getAsString());
        assertEquals("video/avc", info.get("Mime").getAsString());
        // The maxima come from the width and height of the format set in codec.
        assertEquals(1280, info.get("WidthMax").getAsInt());
        assertEquals(720, info.get("HeightMax").getAsInt());
    }

    @Test
    public void aMissingImageLeavesItsTextureUnloadedWithoutKillingTheApp() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap for a missing file
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Catches anything thrown on the loader thread, which would otherwise reach the default
        // handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        HelpersAndroidIkon helpers = HelpersAndroidIkon.Factory();
        try {
            int texture = helpers.LoadTextureAsync("/no/such/image.png", false, false);
            Object info = helpers.TexturesDictionary.get(texture);
            // The loader thread is reached through a private field by reflection.
            Field loaderThread = info.getClass().getDeclaredField("loaderThread");
            loaderThread.setAccessible(true);
            Thread loader = (Thread) loaderThread.get(info);
            // Joined so both asserts run after loading has ended; a null field skips the wait.
            if (loader != null) loader.join();
            // Compared with an empty list so that a failure prints the exceptions caught.
            assertEquals(new ArrayList<Throwable>(), uncaught);
            assertFalse(helpers.IsTextureLoaded(texture));
        } finally {
            // Restores the previous handler so later tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
