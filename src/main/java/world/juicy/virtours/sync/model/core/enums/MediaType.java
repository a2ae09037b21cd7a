/*
 * Describes panorama media kinds: a mono and a stereo image, plus a mono and four stereo video
 * variants. Each kind converts to a wire name, to an integer code 1 to 7, and back again, and each
 * pair of conversions is an exact inverse. isVideo and isStereoImage classify a constant directly,
 * without going through either encoding. Unmatched input is reported through
 * RuntimeExceptionHandler.
 */
package world.juicy.virtours.sync.model.core.enums;

import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public enum MediaType {
    MediaTypeImageMono,
    MediaTypeImageStereo,
    MediaTypeVideoMono,
    MediaTypeVideoStereoLR,
    MediaTypeVideoStereoRL,
    MediaTypeVideoStereoBT,
    MediaTypeVideoStereoTB;

    /**
     * The two image kinds use EQUIRECTANGULAR_ names and the five video kinds use VIDEO_ names.
     * fromString accepts exactly these strings.
     */
    public String toString ()
    {
        switch (this)
        {
            case MediaTypeImageMono:
                return "EQUIRECTANGULAR_MONO";
            case MediaTypeImageStereo:
                return "EQUIRECTANGULAR_STEREO";
            case MediaTypeVideoMono:
                return "VIDEO_MONO";
            case MediaTypeVideoStereoLR:
                return "VIDEO_STEREO_LR";
            case MediaTypeVideoStereoRL:
                return "VIDEO_STEREO_RL";
            case MediaTypeVideoStereoBT:
                return "VIDEO_STEREO_BT";
            case MediaTypeVideoStereoTB:
                return "VIDEO_STEREO_TB";
        }

        RuntimeExceptionHandler.Instance().mThrow("MediaType::toString: unknown value (" + this + ")");
        return null;
    }

    public static MediaType fromString (String s)
    {
        // Case-sensitive, so "video_mono" is rejected. A null argument throws NullPointerException
        // from the string switch.
        switch (s) {
            case "EQUIRECTANGULAR_MONO":
                return MediaTypeImageMono;
            case "EQUIRECTANGULAR_STEREO":
                return MediaTypeImageStereo;
            case "VIDEO_MONO":
                return MediaTypeVideoMono;
            case "VIDEO_STEREO_LR":
                return MediaTypeVideoStereoLR;
            case "VIDEO_STEREO_RL":
                return MediaTypeVideoStereoRL;
            case "VIDEO_STEREO_BT":
                return MediaTypeVideoStereoBT;
            case "VIDEO_STEREO_TB":
                return MediaTypeVideoStereoTB;
        }

        RuntimeExceptionHandler.Instance().mThrow("MediaType::fromString: unknown value (" + s + ")");
        return null;
    }

    public int toInt ()
    {
        // Codes follow declaration order from 1, so toInt() equals ordinal() + 1 for every
        // constant. For example, MediaTypeVideoStereoLR has ordinal 3 and encodes as 4.
        switch (this) {

            case MediaTypeImageMono:
                return 1;
            case MediaTypeImageStereo:
                return 2;
            case MediaTypeVideoMono:
                return 3;
            case MediaTypeVideoStereoLR:
                return 4;
            case MediaTypeVideoStereoRL:
                return 5;
            case MediaTypeVideoStereoBT:
                return 6;
            case MediaTypeVideoStereoTB:
                return 7;
        }

        RuntimeExceptionHandler.Instance().mThrow("MediaType::toInt: unknown value (" + this + ")");
        return -1;
    }

    public static MediaType fromInt (int i)
    {
        switch (i) {

            case 1:
                return MediaTypeImageMono;
            case 2:
                return MediaTypeImageStereo;
            case 3:
                return MediaTypeVideoMono;
            case 4:
                return MediaTypeVideoStereoLR;
            case 5:
                return MediaTypeVideoStereoRL;
            case 6:
                return MediaTypeVideoStereoBT;
            case 7:
                return MediaTypeVideoStereoTB;
        }
        // Codes outside 1 to 7 reach here. null is the result if mThrow returns.
        RuntimeExceptionHandler.Instance().mThrow("MediaType::fromInt: unknown value (" + i + ")");
        return null;
    }

    /**
     * True for the five video kinds. The default branch returns false for both image kinds, and
     * also for any constant later added without a case here.
     */
    public boolean isVideo ()
    {
        switch (this) {
            case MediaTypeVideoMono:
            case MediaTypeVideoStereoLR:
            case MediaTypeVideoStereoRL:
            case MediaTypeVideoStereoBT:
            case MediaTypeVideoStereoTB:
                return true;

            default:
                return false;
        }
    }

    /**
     * Only the stereo image matches. Stereo video kinds return false here, and isVideo is the
     * method that covers them.
     */
    public boolean isStereoImage ()
    {
        return this == MediaTypeImageStereo;
    }

}
